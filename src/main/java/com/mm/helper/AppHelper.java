/*
 * Static helpers for movie-update reminders, for reading and writing a movie's CLICK_NUM in the
 * Movie table, and for showing common dialogs. checkMvUpdate turns the last completed update date
 * kept by SharedPreferencesHelper into whole days, then either opens UpdateDialog or warns with a
 * dialog whose negative button opens it. Each database method opens its own database from the
 * DatabaseHelper and closes it in a finally block. showInstDialog stores its "don't show again"
 * choice under the calling context's simple class name, so each screen is switched off on its own.
 */
package com.mm.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mm.FunctionActivity;
import com.mm.R;
import com.mm.UpdateDialog;

import java.util.Date;

public class AppHelper implements DBConstants {
	public static String TAG = "TEST";
	
	/**
	 * -1 means no update was ever completed, so UpdateDialog opens at once; 0 (under 24 hours)
	 * shows nothing; any other count, such as 3, shows the warning with that number.
	 */
	public static void checkMvUpdate(SharedPreferencesHelper spHelper, Context context) {
		int days = getDaysBeforeLastUpdate(spHelper);
		if(days == -1) {
			startUpdateDialog(context);
		} else if(days != 0) {
			showNeedUpdateDialog(context, "小心！您已經 " + days + " 天沒更新電影了！");
		}
	}
	
	/**
	 * Returns CLICK_NUM from the first row whose id matches, or -1 when no row matches.
	 */
	public static int getMvClickNum(DatabaseHelper helper, String mvId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			String[] columns = new String[]{"CLICK_NUM"};
			String selection = "id = ?";
			String[] selectionArgs = new String[] { mvId };
			
			Cursor c = db.query("Movie", columns, selection, selectionArgs, null, null, null);
			
			try {
				if(c.moveToFirst()){
					// Returning here still runs both finally blocks, closing the cursor first and
					// then the database.
					return c.getInt(0);
				}
	        } finally {
	                c.close();
	        }
			
		} finally {
			db.close();
		}
		
		return -1;
	}
	
	/**
	 * Returns the number of rows changed by db.update, which is 0 when no movie has this id; no
	 * row is inserted in that case.
	 */
	public static int setMvClickNum(DatabaseHelper helper, String mvId, int num) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			String whereClause = "id = ?";
			String[] whereArgs = new String[] { mvId };
			
			ContentValues values = new ContentValues();
			values.put("CLICK_NUM", num);		
			
			return db.update("Movie", values, whereClause, whereArgs);
			
		} finally {
			db.close();
		}
	}
	
	public static int getDaysBeforeLastUpdate(SharedPreferencesHelper spHelper) {
		Date lastUpdateDate = spHelper.getCompleteUpdateDate();
		
		if(lastUpdateDate == null) {
			return -1;
		}
		
		Date nowDate = new Date();
		long diff = nowDate.getTime() - lastUpdateDate.getTime();
		
		// Integer division drops any part of a day: 36 hours is 129600000 ms, and 129600000 /
		// 86400000 gives 1.
		return (int)(diff / 1000 / 60 / 60 / 24);
	}
	
	/**
	 * The dialog has an empty title and the loading text; the caller must dismiss the returned
	 * dialog.
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		return ProgressDialog.show(context, "", context.getString(R.string.loading));
	}
	
	public static void startMainActivity(Context c) {
		Intent intent = new Intent(c, FunctionActivity.class);
		// Any activities above an existing FunctionActivity in the task are cleared, so going home
		// does not pile up more screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}
	
	public static void startUpdateDialog(Context c) {
		Intent intent = new Intent(c, UpdateDialog.class);
		c.startActivity(intent);
	}
	
	public static void showInstDialog(final Context context, String message) {
		final SharedPreferencesHelper s = new SharedPreferencesHelper(context);
		
		// Shown only while the flag for this context's runtime class name is set, so the key
		// depends on which class calls this.
		if (s.isInstruction(context.getClass().getSimpleName())) {

			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The positive button only logs; the dialog closes on its own.
						Log.i(TAG, "showInstDialog click ok");
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Clears the flag, so later calls from the same class return without
						// showing anything.
						s.setInstruction(context.getClass().getSimpleName(),  false);
						break;
					}
				}
			};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.btn_star);
			builder.setTitle(context.getString(R.string.instruction));
			builder.setMessage(message);
	
			builder.setPositiveButton(context.getString(R.string.confirm), ocl);
			builder.setNegativeButton(context.getString(R.string.no_more_show), ocl);
	
			builder.show();
			
		}
	}
	
	/**
	 * Does not check any stored flag: the dialog always appears, with a single close button.
	 */
	public static void showInstDialogTitleBar(final Context context, String message) {

		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Log.i(TAG, "showInstDialog click ok");
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setIcon(android.R.drawable.btn_star_big_on);
		builder.setTitle(context.getString(R.string.instruction));
		builder.setMessage(message);

		builder.setPositiveButton(context.getString(R.string.close), ocl);

		builder.show();	
	}
	
	public static void showNeedUpdateDialog(final Context context, String message) {
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Confirm only dismisses; the negative button opens the update screen.
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					startUpdateDialog(context);
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.btn_star);
		builder.setTitle(context.getString(R.string.warning));
		builder.setMessage(message);

		builder.setPositiveButton(context.getString(R.string.confirm), ocl);
		builder.setNegativeButton(context.getString(R.string.update_movie), ocl);

		builder.show();
	}
	
}
