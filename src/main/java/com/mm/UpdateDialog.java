/*
 * Brings the local movie table in line with the server's list of playing movies and shows progress
 * as a percentage. onCreate starts UpdateMovieTask, whose background update deletes local movies
 * that are no longer listed, refreshes comment numbers for those still listed, and fetches and
 * inserts the rest. On success it saves the completion date and closes the screen; if the id list
 * cannot be fetched, a message asks for a network connection. The button or Back cancels the task.
 */
package com.mm;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mm.helper.DatabaseHelper;
import com.mm.helper.GAEHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UpdateDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "TEST";
	private Context context;
	private DatabaseHelper helper;
	private UpdateMovieTask updateMovieTask;
	private SharedPreferencesHelper spHelper;
	private Button historicBtn;
	private TextView infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_dialog);
		context = this;
		spHelper = new SharedPreferencesHelper(context);
		findViews();
		
		helper = new DatabaseHelper(this);
        updateMovieTask=new UpdateMovieTask();
		updateMovieTask.execute();
	}
	private void findViews(){
		historicBtn = (Button) findViewById(R.id.historicButton);
		historicBtn.setOnClickListener(this);
		infoText = (TextView) findViewById(R.id.infoText);
	}
	// implement OnClickListener interface
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.historicButton:
			Log.i(TAG, "Pressed historicButton");
			// cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled
			// instead of onPostExecute, so no update date is saved.
			updateMovieTask.cancel(true);
			this.finish();
			break;
		default:
			break;
		}
	}
	// 按下返回鍵時取消更新
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		updateMovieTask.cancel(true);
	}
	private class UpdateMovieTask extends AsyncTask<Void, String, Boolean> {

		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The task opens its own database handle and closes it in finally, whatever update
			// returns or throws.
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				return update(db);
			} finally {
				db.close();
			}
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			infoText.setText(progress[0]);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// result is false only when the list of playing-movie ids could not be fetched;
			// failures on single movies still give true.
			if (result) {
				Log.i(TAG, "Update successfully");
				spHelper.setCompleteUpdateDate(new Date());
				finish();
			} else {
				Log.i(TAG, "Update unsuccessfully");
				infoText.setText("請開啟網路連線！");
			}
		}
		@Override
		protected void onCancelled() {
			Log.i(TAG, "Update cancelled");
		}
		/**
		 * First checks each local id against the server list: ids missing there are deleted, and
		 * ids present are removed from gaeMvIds, so after the loop gaeMvIds holds only new ids to
		 * insert.
		 */
		private boolean update(SQLiteDatabase db) {
			Log.i(TAG, "Start updating");
			publishProgress("0 %");
			List<String> gaeMvIds;
			try {
				gaeMvIds = GAEHelper.getPlayingMovieIds();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}

			Cursor dbMvIds = helper.getAllMvIds(db);
			// Progress is count divided by the server list size, so 10 of 40 movies handled shows
			// 25 %. Deleted movies do not raise count, and with an empty server list 0/0 gives
			// NaN, which casts to 0.
			int total = gaeMvIds.size();
			int count = 0;
			Log.v(TAG, "dbMvIds size = " + total);
			
			try {
				// isCancelled is checked before each row, so a cancel stops the work between
				// movies.
				while (dbMvIds.moveToNext() && !isCancelled()) {
					publishProgress((int) (((double) count / total) * 100)
							+ " %");
					String mvId = dbMvIds.getString(0);
					Log.v(TAG, "mvId = " + mvId);
					
					// List.contains compares with equals, so ids match by content.
					if (!gaeMvIds.contains(mvId)) {
						helper.deleteMovie(db, mvId);
					} else {
						gaeMvIds.remove(mvId);
						try {
							String[] commentNumber = GAEHelper.getMovieCommentNumber(mvId);
							helper.updateMovieComment(db, mvId, commentNumber);
							++count;
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				}
				for (String mvId : gaeMvIds) {
					publishProgress((int) (((double) count / total) * 100)
							+ " %");
					// Progress is published before the cancel check, so one last value appears
					// even when the task stops.
					if (isCancelled()) {
						break;
					}
					Log.v(TAG, "mvId = " + mvId);
					try {
						JSONObject mv = GAEHelper.getMovie(mvId);
						helper.insertMovie(db, mv);
						++count;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
			} finally {
				dbMvIds.close();
			}
			return true;
		}
	}
}
