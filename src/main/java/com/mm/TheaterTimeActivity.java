/*
 * Displays the showtimes of one theater, identified by the "thId" intent extra. On creation it
 * looks up the theater name, starts a thread that loads the stored showtimes, and starts a second
 * thread that fetches fresh showtimes from GAE, replaces the stored rows and loads them again.
 * update and showContent are synchronized on the activity, so a replace and a load never
 * interleave on the helper's database; finished lists reach the ListView through the handler on
 * the UI thread. Each row shows the movie name, its types, the update date and the show times as
 * buttons, three per table row; a name opens MovieInfoActivity and an enabled time opens a
 * calendar event editor.
 */
package com.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.exception.NoNetworkConnectedException;
import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.DateHelper;
import com.mm.helper.GAEHelper;
import com.mm.helper.MovieHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheaterTimeActivity extends CustomWindow {
	private static String TAG = "TEST";
	private ListView mListView;
	private DatabaseHelper helper;
	private Handler handler;
	private ProgressDialog progressDialog;
	private ListView showtimeList;
	/**
	 * Set by showContent on a worker thread and read by the runnables it posts, which use whatever
	 * list the field holds when they run.
	 */
	private List<Map<String, String>> data;
	private Bundle bundle;
	private String thId;
	private String thName;
	/**
	 * Never reset, so every time button created by any getView call in this activity gets a
	 * different id.
	 */
	private int buttonCount = 0;
	private String area;
	private SharedPreferencesHelper spHelper;

	/**
	 * 在Title設置update button和help button
	 */
	private void setTitleButton() {
		// update button
		this.icon1.setImageResource(R.drawable.ic_menu_refresh);
		
		// Refresh runs the same fetch, replace and reload path as onCreate, behind a progress
		// dialog.
		this.icon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateShowtimes();
			}
		});
		
		this.icon2.setVisibility(View.GONE);
		
		this.icon3.setImageResource(R.drawable.ic_menu_help);
		
		this.icon3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.showInstDialogTitleBar(context, getResources().getString(R.string.msg_inst_theater_time));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the UI thread, so every runnable posted to it from the worker threads runs on
		// the UI thread.
		handler = new Handler();

		bundle = this.getIntent().getExtras();

		/* 改變成此頁面的layout */
		setContentView(R.layout.showtime_btn);
		
		/* 在Title設置button */
		setTitleButton();

		mListView = (ListView) findViewById(R.id.showtime_listview);
		
		// Requires extras holding "thId"; if the intent has no extras at all, getExtras returns
		// null and this call throws.
		thId = (String) bundle.get("thId");
		Log.e(TAG, "thId = " + thId);
		
		helper = new DatabaseHelper(this);
		
		spHelper = new SharedPreferencesHelper(this);
		area = spHelper.getArea();
		
		// Falls back to "0" when no area has been saved in preferences.
		if(area == null) {
			area = "0";
		}
		
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = null; // 抓取電影院的名字
		try {
			c = helper.getThNameById(db, thId);

			// Only the first column of the first matching row is read; with no row thName stays
			// null and later becomes a null event location.
			if (c.moveToFirst()) {
				thName = c.getString(0);
			}

		} finally {
			c.close();
			db.close();
		}

		showtimeList = new ListView(context);
		showtimeList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
			}
		});

		// 載入時刻表 (off the UI thread: a movie not stored is fetched from GAE)
		new Thread() {
			// Runs off the UI thread because loadData may fetch a missing movie over the network.
			public void run() {
				showContent();
			}
		}.start();
		
		// 更新時刻表
		updateShowtimes();
	}

	/* 更新時刻表 (GAE + DB); synchronized with showContent, as both share the helper's database */
	private synchronized boolean update() {
		Log.i(TAG, "update");

		JSONArray showtimeArray;

		/* 從GAE get時刻表 */
		try {
			// Any failure here returns false before the database is opened, so the stored
			// showtimes stay as they were and the caller shows the failure toast.
			showtimeArray = GAEHelper.getTheaterShowtimes(thId);
		} catch (Exception e) {
			Log.e(TAG, "cannot get showtimes");
			Log.e(TAG, e.toString());
			return false;
		}

		boolean result = true;
		JSONObject showtime;
		
		/* 存取DB時刻表 */
		SQLiteDatabase db = helper.getWritableDatabase();
		Log.e(TAG, "SQLiteDatabase db = helper.getWritableDatabase();");
		try {
			/* 刪除DB資料表中的時刻表 */
			helper.deleteTheaterShowtimes(db, thId);
			
			// All stored rows for this theater are deleted first, so the table holds only what
			// this fetch inserts.
			Log.e(TAG, "helper.deleteTheaterShowtimes(db, thId);");
			// An element that is not a JSON object is skipped and makes the result false while the
			// rest are still inserted; the caller then skips showContent, so the partial set is
			// shown only by a later load.
			for (int i=0 ; i<showtimeArray.length() ; i++) {
				try {
					showtime = showtimeArray.getJSONObject(i);
					Log.e(TAG, "showtime = array.getJSONObject(i);"+showtimeArray.getJSONObject(i));
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					result = false;
					continue;
				}

				/* UPDATE DB資料表中的時刻表 */
				helper.insertTheaterShowtime(db, thId, showtime);
				Log.e(TAG, "helper.insertTheaterShowtime(db, thId, showtime);");
			}
		} finally {
			// Closed in finally, so the connection is released even if an insert throws.
			db.close();
		}

		return result;
	}
	/* 從資料庫loading資料 */
	
	private List<Map<String, String>> loadData(SQLiteDatabase db) {
		// Each showtime row becomes one map keyed by column name, except that the "movie" column
		// is replaced by a "mainName" entry holding the movie's name.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Cursor c = helper.getShowtimesByThId(db, thId);
		try {
			while (c.moveToNext()) {
				Log.v(TAG, "c.moveToNext()");
				int movieIndex = c.getColumnIndex("movie");

				Map<String, String> m = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (i == movieIndex) {
						String mvId = c.getString(movieIndex);
						Cursor cc = helper.getMovieNameByMvId(db, mvId);
						try {
							// When the name is not stored, the movie is fetched from GAE and
							// inserted, then i is decremented so the loop's i++ returns to the
							// same column and the lookup runs again; e.g. with movie at index 1, i
							// goes 1 to 0 and back to 1.
							if (cc.moveToNext()) {
								m.put("mainName", cc.getString(0));
							} else {
								// 如果DB找不到電影，則使用GAE
								JSONObject movie;
								try {
									movie = GAEHelper.getMovie(mvId);
									helper.insertMovie(db, movie);
								} catch (NoNetworkConnectedException e) {
									// On a failed fetch, continue moves on to the next column and
									// leaves "mainName" absent, which the adapter shows as
									// mv_not_found; the finally block still closes cc.
									continue;
								} catch (Exception e) {
									continue;
								}
								// 存入DB後重新讀取這個欄位
								i--;
							}
						} finally {
							cc.close();
						}
					} else {
						m.put(c.getColumnName(i), c.getString(i));
					}
				}

				data.add(m);
			}
		} finally {
			c.close();
		}

		return data;
	}

	// loading mvid
	private String loadMovieId(SQLiteDatabase db, String mvName) {
		Log.d("TEST", "Start loadThData!!!");
		helper = new DatabaseHelper(this);
		String mvId;

		// 以電影名字抓電影id
		Cursor c = helper.getMovieIdByName(db, mvName);
		try {
			c.moveToFirst();
			Log.d("TEST", "Start loadThData");
			// Reads the first column of the first row matching the displayed title, so when titles
			// repeat the first matching row decides the id.
			mvId = c.getString(0);

			Log.v(TAG, "addr = " + c.getString(0));
		} finally {
			c.close();
		}

		return mvId;
	}

	/* 載入內容 */
	private synchronized void showContent() {
		/* 載入資料 */
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// The whole list is built before the database is closed, so the posted UI code never
			// touches the cursor or connection.
			data = loadData(db);
			Log.i(TAG, "data = loadData(db);");
		} finally {
			db.close(); // 結束連接資料庫
		}

		/* 顯示資料 */
		if (!data.isEmpty()) {
			// 有時刻表資料
			handler.post(new Runnable() {
				public void run() {
					Log.i(TAG, "run()");
					MyAdapter adapter = new MyAdapter(context,
							R.layout.showtime, data);
					mListView.setAdapter(adapter);
				}
			});
		} else {
			// 沒有時刻表資料
			Log.i(TAG, "data == null");
			// The adapter is still replaced with the empty list so rows from an earlier load
			// disappear, and a toast says there are no showtimes.
			handler.post(new Runnable() {
				public void run() {
					MyAdapter adapter = new MyAdapter(context,
							R.layout.showtime, data);
					mListView.setAdapter(adapter);
					
					Toast.makeText(context,
							getResources().getString(R.string.msg_no_showtime),
							Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	private void updateShowtimes() {
		/* 顯示更新訊息 */
		Thread thread = new Thread() {
			// update holds the activity lock during the network fetch and insert, and showContent
			// then takes it again to read the new rows.
			public void run() {
				try {
					/* 更新資料 */
					if (update()) {
						/* 顯示內容 */
						showContent();
					} else {
						Log.e("TEST", "update() = false");
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context,
										getResources().getString(R.string.failed),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} finally {
					// Dismissed in finally, so the dialog closes on success, failure or an
					// unchecked exception.
					progressDialog.dismiss();
				}
			}
		};
		String loadingMessage = this.getResources().getString(R.string.loading);
		// Shown before the thread starts, so progressDialog is already set when the thread's
		// finally block dismisses it.
		progressDialog = ProgressDialog.show(context, "", loadingMessage, true);
		thread.start();
	}

	private class MyAdapter extends ArrayAdapter<Map<String, String>> {
		private int resId = 0;
		private LayoutInflater inflater;
		private List<Map<String, String>> listitem; // 存listitem陣列作為一個全域變數

		public MyAdapter(Context context, int resId,
				List<Map<String, String>> dataitem) {
			// Passes 0 as the layout because getView inflates resId itself.
			super(context, 0, dataitem);
			this.resId = resId;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listitem = dataitem;
		}

		/**
		 * Inflates a new view on every call and ignores convertView, so buttons added to the table
		 * never pile up in a recycled row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// 取得 listView 中 position 位置指定的資料物件
			Map<String, String> item = listitem.get(position);

			// 產生列的view
			View v = inflater.inflate(resId, parent, false);
			final TextView title = (TextView) v.findViewById(R.id.title);
			TextView type = (TextView) v.findViewById(R.id.type);
			final TextView updateDate = (TextView) v
					.findViewById(R.id.updateDate);
			TableLayout stLayout = (TableLayout) v.findViewById(R.id.showtimes);

			// 設定電影名稱
			if (item.get("mainName") == null) {
				// 如果找不到exists
				title.setText(context.getResources().getString(R.string.mv_not_found));
			} else {
				title.setText(item.get("mainName"));
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(),
								title.getText().toString() + "",
								Toast.LENGTH_SHORT).show();
						// 生成intent
						Intent i = new Intent(TheaterTimeActivity.this,
								MovieInfoActivity.class);

						String mvId;

						Bundle bundle = new Bundle();
						String idKey = "id";
						SQLiteDatabase db = helper.getWritableDatabase();
						try {
							Log.v("EST", "Start loadThData");
							// The id is looked up by the title text on screen, on the UI thread,
							// while the click is handled.
							mvId = loadMovieId(db, String.valueOf(title.getText()));
							Log.v("TEST", "mvId = " + mvId);
						} finally {
							db.close();
						}
						bundle.putString(idKey, mvId);

						i.putExtras(bundle);

						TheaterTimeActivity.this.startActivity(i);
					}
				});
			}

			// 轉換電影分類
			String movieType = item.get("typeList");
			movieType = MovieHelper.convertMovieTypes(movieType);

			// 設定電影分類
			type.setText(movieType);

			// 設定更新日期
			boolean isAvailable = true;
			// If DateHelper throws ParseException, the update-date text keeps its inflated value
			// and isAvailable keeps true unless the month check already ran.
			try {
				Date updateDateDate = new Date(item.get("updateDate"));
				isAvailable = DateHelper.isNowMonthDateBefore(updateDateDate);
				String updateDateString = DateHelper.format(updateDateDate, DateHelper.DATE);
				updateDate.setText(updateDateString);
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
			}
			// 顯示更新日期
			updateDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.update_date_is) + updateDate.getText().toString(),
							Toast.LENGTH_SHORT).show();
				}
			});

			// Buttons are added to the current TableRow, and after every third one the row is
			// added to the table and a new row started; e.g. 7 times give rows of 3, 3 and 1.
			try {
				// 設定時刻表
				JSONArray timeArray = new JSONArray(item.get("timeList"));
				TableRow stRow = new TableRow(context);
				stRow.setGravity(Gravity.CENTER_HORIZONTAL);
				int count = 0;
				for (int j = 0; j < timeArray.length(); j++) {
					String time = timeArray.getString(j);
					final Date timeDate = new Date(time);
					try {
						String timeString = DateHelper.format(timeDate, DateHelper.TIME);
						
						// 動態產生按鈕
						final Button timeButton = new Button(context);
						// Uses the shared counter so ids differ across all rows of the list.
						timeButton.setId(buttonCount); // 設定button_id
						timeButton.setBackgroundDrawable(
				        		getResources().getDrawable(R.drawable.showtime_btn)
				        	);
						timeButton.setPadding(3, 3, 3, 3);
						timeButton.setText(timeString); // 設定button的顯示文字
						timeButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); // 粗體
						
						// A showtime can only be chosen when the update date passes
						// DateHelper.isNowMonthDateBefore and the time itself is still ahead of
						// now; otherwise the button is shown disabled.
						if(isAvailable) {
							timeButton.setEnabled(DateHelper.isNowTimeBefore(timeDate));
						} else {
							timeButton.setEnabled(false);
						}
						
						stRow.addView(timeButton);
						buttonCount++;
						count++;
						
						// 點加入行事曆
						timeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The calendar start is rebuilt from the displayed update date and
								// button time texts, not from timeDate.
								String calMvName = (String) title.getText();
								String calUpDate = (String) updateDate.getText();
								String calTime = (String) timeButton.getText();
								
								// 設定開始時間
								long start = 0;
								try {
									// If the texts cannot be parsed, start stays 0 and the event
									// is still opened with that time.
									start = DateHelper.getMillisecond(calUpDate, calTime);
								} catch (ParseException e) {
									Log.e(TAG, e.toString());
								}
								
								// 取得Intent
								Intent intent = new Intent(Intent.ACTION_EDIT);
								// ACTION_EDIT with the calendar event item type opens an event
								// editor prefilled from these extras.
								intent.setType("vnd.android.cursor.item/event");

								intent.putExtra("beginTime", start);
								intent.putExtra("allDay", false);
								
								// 設定結束時間
								long end = start + 1000*60*60*2; // 電影兩小時
								// 1000*60*60*2 is 7,200,000 ms, so each event is set to last two
								// hours.
								intent.putExtra("endTime", end);
								Log.i(TAG, "endSeconds = " + end);

								intent.putExtra("eventLocation", thName); // 影廳名字
								intent.putExtra("description",
										getResources().getString(R.string.msg_calendar_description)
										); // 行事曆描述

								// 設定電影名稱
								intent.putExtra("title", calMvName);

								startActivity(intent);
							}
						});

					} catch (ParseException e) {
						Log.e(TAG, e.toString());
					}

					// 排版換行
					if ((count % 3) == 0 && count != 0) {
						stLayout.addView(stRow);
						stRow = new TableRow(context);
						stRow.setGravity(Gravity.CENTER_HORIZONTAL);
					}
				}// for j

				// 檢查有沒有顯示時刻表
				if (((count % 3) != 0 && count != 0)) {
					// Adds the last, partly filled row; a full row was already added inside the
					// loop, and with no buttons nothing is added.
					stLayout.addView(stRow);
				}
			} // try

			catch (JSONException e) {
				// An unreadable timeList leaves the time table empty, but the row with title,
				// types and date is still returned.
				Log.e(TAG, e.toString());
			} // catch

			return v;
		}
	}
	
}
