/*
 * Shows the showtimes of one movie for the chosen area as a list: each row is a theater with a
 * grid of time buttons. onCreate reads the movie id from the intent extras and looks up the
 * movie's name. It fills the list from the local database, then calls updateShowtimes. That
 * fetches fresh showtimes on a worker thread, replaces the stored rows through update and rebuilds
 * the list through createContent. Tapping a time opens a calendar event editor, and tapping a
 * theater name opens its detail screen.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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

public class MovieTimeActivity extends CustomWindow {

	private static String TAG = "TEST";
	private ListView mListView;
	private List<Map<String, String>> data;
	private Context context;
	private Handler handler;
	private String mvId;
	private String mvName;
	private String area;
	private DatabaseHelper helper;
	private SharedPreferencesHelper prefHelper;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	private TextView no_data_tex;
	/**
	 * Each time button takes this as its view id and then increments it; nothing resets it, so ids
	 * keep growing across every getView call and every refresh.
	 */
	private int buttonCount = 0;
	/**
	 * Instruction text, shown once on start and again from the help icon.
	 */
	private String inst = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = getResources().getString(R.string.msg_inst_movie_time);
		context = this;
		handler = new Handler();
		bundle = this.getIntent().getExtras();
		// The launching intent must carry an "id" extra; a missing extras bundle throws here.
		mvId = (String) bundle.get("id");
		helper = new DatabaseHelper(this);
		prefHelper = new SharedPreferencesHelper(this);
		setContentView(R.layout.showtime_btn);
		mListView = (ListView) findViewById(R.id.showtime_listview);
		no_data_tex = (TextView) findViewById(R.id.no_data_tex);

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = null;
		try {
			c = helper.getMvNameById(db, mvId);
			c.moveToFirst();
			// Column 1 of the first row is taken as the movie name, which later becomes the
			// calendar event title.
			mvName = c.getString(1);
		} finally {
			c.close();
			db.close();
		}

		// Builds the list from stored rows first, so cached showtimes appear at once while the
		// network refresh below runs.
		createContent();
		AppHelper.showInstDialog(this, inst);
		setTitleButton();

		updateShowtimes();
	}

	/**
	 * With no saved area, the code uses area "0" and stores a default area name so the title bar
	 * has text to show.
	 */
	public void setArea() {
		area = prefHelper.getArea();
		if (area == null) {
			area = "0";
			prefHelper.setAreaName("台北");
		}
	}

	/**
	 * Rebuilds from the database on return, so a changed area preference takes effect without a
	 * network fetch.
	 */
	protected void onRestart() {
		super.onRestart();
		createContent();
	}

	/**
	 * Runs on the worker thread. It returns false without touching stored rows if the fetch
	 * throws. It deletes before inserting, so the stored rows for this movie become exactly the
	 * fetched set. Elements that are not JSON objects are skipped and make the result false,
	 * though the others are still stored.
	 */
	private boolean update() {
		Log.i(TAG, "update");
		JSONArray all = null;
		try {
			all = GAEHelper.getMovieShowtimes(mvId);
		} catch (Exception e) {
			Log.e(TAG, "cannot get showtimes");
			Log.e(TAG, e.toString());
			return false;
		}

		boolean isSuccessed = true;
		// A connection of its own: the UI thread may close the shared helper's database meanwhile.
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		try {
			helper.deleteShowtimes(db, mvId);
			for (int i = 0; i < all.length(); i++) {
				JSONObject jsonInfo = null;
				try {
					jsonInfo = all.getJSONObject(i);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					isSuccessed = false;
					continue;
				}
				helper.insertShowtime(db, mvId, jsonInfo);
			}
			return isSuccessed;
		} finally {
			db.close();
		}
	}

	private List<Map<String, String>> loadData(SQLiteDatabase db) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// Each cursor row becomes a map keyed by column name; the adapter later looks values up by
		// DatabaseHelper.MOVIE_SHOWTIMES keys. An empty cursor yields an empty list.
		Cursor c = helper.getMovieShowtimes(db, mvId, area);
		try {
			while (c.moveToNext()) {
				Map<String, String> item = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					Log.v(TAG, String.valueOf(c.getString(i)));
					item.put(c.getColumnName(i), c.getString(i));
				}
				data.add(item);
			}
			return data;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns a pair of strings: index 0 is column 1 (address) and index 1 is column 3 (id) of the
	 * first row matching the theater name.
	 */
	private String[] loadTheaterData(SQLiteDatabase db, String name) {
		String[] thData = new String[2];
		Log.e("HS", "Start loadThData!!!");
		helper = new DatabaseHelper(this);
		Cursor c = helper.getTheaterInfoByName(db, name);
		try {
			c.moveToFirst();
			Log.e("HS", "Start loadThData");

			String addr = c.getString(1);
			thData[0] = addr;
			Log.v(TAG, "addr = " + addr);
			String id = c.getString(3);
			thData[1] = id;
			Log.v(TAG, "addr = " + id);
		} finally {
			c.close();
		}
		return thData;
	}

	private void createContent() {
		setArea();
		// Runs on both threads, so each call reads through a connection of its own.
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		try {
			data = loadData(db);
		} finally {
			db.close(); 
		}

		// createContent is also called from the worker thread, so the adapter swap and view
		// changes are posted to the UI thread's handler.
		handler.post(new Runnable() {
			public void run() {
				MyAdapter adapter = new MyAdapter(context, R.layout.showtime,
						data);
				mListView.setAdapter(adapter);
				String areaName = prefHelper.getAreaName();
				// The empty-data label shows only while the area has no showtimes.
				no_data_tex.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
				wtitle.setText(getResources().getString(R.string.location_is) + areaName);
			}
		});

	}

	/**
	 * The dialog is assigned before start(), so the worker's finally block always finds it. Each
	 * refresh tap starts another thread and replaces the dialog field.
	 */
	private void updateShowtimes() {
		Thread t = new Thread() {
			public void run() {
				try {
					if (update()) {
						createContent();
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
					// Dismissed in finally so the dialog closes even if update or createContent
					// throws.
					progressDialog.dismiss();
				}
			}
		};
		progressDialog = ProgressDialog.show(context, "",
				getResources().getString(R.string.loading), true);
		t.start();
	}

	/**
	 * Inflates a new row view on every call, ignoring convertView, so the time buttons are always
	 * rebuilt from the row's map.
	 */
	private class MyAdapter extends ArrayAdapter<Map<String, String>> {
		private int resId = 0;
		private LayoutInflater inflater;
		private List<Map<String, String>> listitem;

		public MyAdapter(Context context, int rid,
				List<Map<String, String>> items) {
			super(context, 0, items);
			resId = rid;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listitem = items;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Map<String, String> item = listitem.get(position);
			View v = inflater.inflate(resId, parent, false);

			final TextView title = (TextView) v
					.findViewById(R.id.title);
			TextView type = (TextView) v.findViewById(R.id.type);
			final TextView updateDate = (TextView) v
					.findViewById(R.id.updateDate);
			TableLayout stLayout = (TableLayout) v.findViewById(R.id.showtimes);

			boolean isAvailable = true;

			// Values are dispatched by key index: 0 theater name, 1 movie types, 2 update date, 3
			// JSON array of showtimes. Index 2 is handled before 3 by the loop order, so
			// isAvailable is set before any button is built.
			String[] keys = DatabaseHelper.MOVIE_SHOWTIMES;
			for (int ii = 0; ii < keys.length; ii++) {
				String str = item.get(keys[ii]);

				if (str != null) {
					switch (ii) {
					case 0:
						title.setText(str);
						break;

					case 1:
						Log.e(TAG, "String types = " + str);
						String types = MovieHelper.convertMovieTypes(str);
						type.setText(types);
						break;

					case 2:
						try {
							Date realUpdateTime = new Date(str);
							// When this returns false, every time button in the row is disabled
							// below, whatever its time.
							isAvailable = DateHelper.isNowMonthDateBefore(realUpdateTime);
							String upsimpleTime = DateHelper.format(realUpdateTime, DateHelper.DATE);
							updateDate.setText(upsimpleTime);
						} catch (ParseException e) {
							Log.e(TAG, e.toString());
						}
						break;

					case 3:
						try {
							JSONArray showtimes = new JSONArray(str);
							TableRow tr = new TableRow(context);
							tr.setGravity(Gravity.CENTER_HORIZONTAL);
							int  timeCount = 0;
							for (int j = 0; j < showtimes.length(); j++) {
								String showtime = showtimes.getString(j);

								Date st = new Date(showtime);

								try {
									String simpleTime = DateHelper.format(st, DateHelper.TIME);

									final Button timeButton = new Button(context);
									timeButton.setId(buttonCount);
									timeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.showtime_btn));
									timeButton.setPadding(3, 3, 3, 3);
									timeButton.setText(simpleTime);
									timeButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

									if(isAvailable){
										// On an available date, only times still ahead of now stay
										// clickable.
										timeButton.setEnabled(DateHelper.isNowTimeBefore(st));
									}else {
										timeButton.setEnabled(false);
									}

									tr.addView(timeButton);
									buttonCount++;
									timeCount++;
									
									timeButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View arg0) {
											// Reads the theater name, date text and time text from
											// the row's views at click time. getMillisecond
											// combines the date and time into a start instant; if
											// parsing fails, startTime stays 0.
											String getThName = (String) title.getText();
											String getUpdate = (String) updateDate.getText();
											String getTime = (String) timeButton.getText();
											long startTime = 0;
											try {
												startTime = DateHelper.getMillisecond(getUpdate, getTime);
											} catch (ParseException e) {
												Log.e(TAG, e.toString());
											}
											Intent intent = new Intent(Intent.ACTION_EDIT);
											intent.setType("vnd.android.cursor.item/event");
											intent.putExtra("beginTime", startTime);
											intent.putExtra("allDay", false);
											// calendar event is given a length of two hours
											intent.putExtra("endTime", startTime + 7200000);
											intent.putExtra("eventLocation", getThName);
											intent.putExtra("description", getResources().getString(R.string.msg_calendar_description));
											intent.putExtra("title", mvName);
											startActivity(intent);
										}
									});
									
									} catch (ParseException e) {
									Log.e(TAG, e.toString());
								}
								// Packs three buttons per TableRow. After the 3rd, 6th and later
								// buttons, the full row is added and a fresh one started. With 7
								// times, this adds rows of 3 and 3, and the check after the loop
								// adds the last row with 1.
								if(timeCount % 3 == 0 && timeCount != 0){
									stLayout.addView(tr);
									tr = new TableRow(context);
									tr.setGravity(Gravity.CENTER_HORIZONTAL);
								} 
								
								
							}
							// Adds the leftover partial row; when the count is an exact multiple
							// of 3, the last row is already added.
							if(timeCount % 3 != 0 && timeCount != 0){
								stLayout.addView(tr);
							}
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
						break;

					}
				}

				// Tapping the theater name looks up that theater's address and id by name and
				// passes them, with the name, to TheaterInfoActivity.
				title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(),
								title.getText().toString(), Toast.LENGTH_SHORT)
								.show();

						Intent theaterInfoAct = new Intent(MovieTimeActivity.this,
								TheaterInfoActivity.class);
						String NAME = "name";
						Bundle bundle = new Bundle();
						bundle.putString(NAME, String.valueOf(title.getText()));
						
						String[] thData;
						SQLiteDatabase db = helper.getWritableDatabase();
						try {
							thData = loadTheaterData(db, String.valueOf(title.getText()));
						} finally {
							db.close();
						}
						bundle.putString("toLocationAddr", thData[0]);
						bundle.putString("thId", thData[1]);
						theaterInfoAct.putExtras(bundle);
						startActivity(theaterInfoAct);
					}
				});
				updateDate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "更新日期: " + updateDate.getText().toString(),
								Toast.LENGTH_SHORT).show();

					}
				});
				
			}
			return v;
			
		}
	}

	/**
	 * Title bar: icon1 reruns the network refresh, icon2 is hidden, and icon3 reopens the
	 * instruction dialog.
	 */
	private void setTitleButton(){
		icon1.setImageResource(R.drawable.ic_menu_refresh);
		icon1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateShowtimes();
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
		
	}
}
