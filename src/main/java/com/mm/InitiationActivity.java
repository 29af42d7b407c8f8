/*
 * Start-up screen that shows a downloaded poster as its background and, on first launch, fills the
 * local database from bundled assets before showing the start button. Poster fetching and data
 * loading each run on worker threads and report back through a Handler created on the main thread,
 * where all view changes happen. The lock flag allows one poster download at a time, and the
 * first-time preference decides whether loading runs or the button shows at once.
 */
package com.mm;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.helper.AppHelper;
import com.mm.helper.AssetsHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.GAEHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.io.IOException;

public class InitiationActivity extends CustomWindow {

	private final String TAG = "TEST";
	private Handler handler;
	private Button toUpdateBtn;
	private ImageView logo;
	private TextView wtitle;
	private SharedPreferencesHelper prefHelper;
	private RelativeLayout layout;
	/**
	 * True when no poster download is in progress; getPoster clears it and the worker thread sets
	 * it back.
	 */
	private boolean lock = true;
	private Thread thread;
	private String inst = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poster);
		setTitleButton();
		inst = getResources().getString(R.string.msg_inst_initiation);
		prefHelper = new SharedPreferencesHelper(this);
		toUpdateBtn = (Button) findViewById(R.id.butStart);
		wtitle = super.wtitle;
		logo = (ImageView) findViewById(R.id.logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logo.setVisibility(View.GONE);
			}
		});
		layout = (RelativeLayout) findViewById(R.id.posterLayout);
		handler = new Handler();
		getPoster();

		toUpdateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, FunctionActivity.class);
				startActivity(i);
			}
		});

		// Runs only on a first launch; success clears the first-time flag and shows the button,
		// while failure leaves both unchanged, so loading is tried again on the next launch.
		thread = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "Strat App for the first time");
				if (initiateApp()) {
					Log.i(TAG, "Initiate successfully");
					prefHelper.setFirstTime(false);
					enableButton();
				} else {
					Log.e(TAG, "Initiate unsuccessfully");
				}

			}
		};

		AppHelper.showInstDialog(this, inst);
		if (prefHelper.isFirstTime()) {
			thread.start();
		} else {
			toUpdateBtn.setVisibility(Button.VISIBLE);
		}
	}

	private void setTitleButton() {
		icon1.setImageResource(R.drawable.ic_menu_refresh);
		icon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPoster();
			}
		});
		icon2.setVisibility(View.GONE);
		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.showInstDialogTitleBar(context, inst);
			}
		});
		back.setVisibility(Button.GONE);
	}

	private void getPoster() {
		// A refresh tap while a download is still running finds the lock cleared and does nothing.
		if (lock) {
			lock = false;
			wtitle.setText(R.string.loading);
			new Thread() {
				@Override
				public void run() {
					try {
						final Drawable d = GAEHelper.getPoster();
						handler.post(new Runnable() {
							@Override
							public void run() {
								layout.setBackgroundDrawable(d);
							}
						});
					} catch (Exception e) {
						// Returning here still runs the finally block, so after a failed download
						// the old background stays but the title and lock are restored.
						return;
					} finally {
						lock = true;
						handler.post(new Runnable() {
							@Override
							public void run() {
								wtitle.setText(R.string.app_name);

							}
						});
					}
				}
			}.start();
		}
	}

	private boolean initiateApp() {
		Log.i(TAG, "Initiating App");
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		AssetsHelper asHelper = new AssetsHelper(this, dbHelper);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The four loaders run in this order against one writable database; the first IOException
		// skips the rest and returns false, and the finally block closes the database on both
		// paths.
		try {
			asHelper.loadAreaData(db);
			asHelper.loadGenreData(db);
			asHelper.loadMovieTypeData(db);
			asHelper.loadTheaterData(db);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	public void enableButton() {
		// Called from the loading thread, so the visibility change is posted to the main-thread
		// handler instead of being made directly.
		handler.post(new Runnable() {
			@Override
			public void run() {
				toUpdateBtn.setVisibility(Button.VISIBLE);
			}
		});
	}

	private void goNextActivity() {
		Log.i(TAG, "Go next activity");
		Intent activity = new Intent(this, UpdateDialog.class);
		startActivity(activity);
	}

}
