/*
 * Shows the locally stored movies as a checkable list so the user can pick exactly two for a
 * battle. onCreate loads rows from the database through loadData. getData copies those rows into
 * maps that carry a "Status" flag, and the copies are handed to BattleAdapterWithCheckBox. The
 * adapter's checkbox listener keeps checkedIds in step with each row's Status and enables the send
 * button only while exactly two ids are picked. The button then passes those two ids to
 * BattleOutcomeActivity, while tapping a row opens MovieInfoActivity for that movie.
 */
package com.mm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class BattleListActivity extends CustomWindow {

	private DatabaseHelper helper;
	/**
	 * Rows read from the database, each a map with image, name, subName and id; replaced on every
	 * showContent call.
	 */
	private ArrayList<HashMap<String, Object>> BattleList = new ArrayList<HashMap<String, Object>>();
	private ListView mListView;
	private Button sendButton;
	private String token;
	/**
	 * Checked movie ids in the order they were checked, shared by the adapter's checkbox listener
	 * and the send button, which reads indices 0 and 1.
	 */
	private ArrayList<String> checkedIds = new ArrayList<String>();
	/**
	 * Help text used by the start-up dialog and by the title-bar help icon; the listener reads it
	 * at click time.
	 */
	private String inst = "";

	private void setTitleButton() {
		icon1.setVisibility(View.GONE);
		icon2.setVisibility(View.GONE);
		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppHelper.showInstDialogTitleBar(context, inst);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DatabaseHelper(this);
		// inst must be set before the dialog below shows it.
		inst = getResources().getString(R.string.msg_inst_battle_list);
		setContentView(R.layout.battle_list_main);
		setTitleButton();
		// showContent looks up views from the layout, so it has to run after setContentView.
		showContent();

		AppHelper.showInstDialog(this, inst);

	}

	private void showContent() {

		// The database is closed right after loading; loadData copies every value into maps, so no
		// cursor outlives this block.
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			BattleList = loadData(db);
			Log.e("TEST", "BattleList =" + BattleList);
		} finally {
			db.close();
		}

		Log.e("TEST", "checkFacebookLogin()");

		findView();
		// Clearing the selection and disabling the button matches the fresh adapter, whose rows
		// all start with Status "0".
		checkedIds.clear();
		sendButton.setEnabled(false);
		// from has four keys but to has only three view ids; the adapter reads keyString[0..2] and
		// valueViewID[0..2] by index, and reads "Status" by name.
		String[] from = new String[] { "name", "subName", "image", "Status" };
		int[] to = new int[] { R.id.name, R.id.subName, R.id.image };
		BattleAdapterWithCheckBox baseAdapter = new BattleAdapterWithCheckBox(
				this, getData(), R.layout.battle_list_item, from, to);
		mListView.setAdapter(baseAdapter);

		// 找到按下的電影名稱
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The item is a row map built by getData; its name and id go to the movie page.
				HashMap<String, String> one = (HashMap<String, String>) parent
						.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", one.get("name"));
				bundle.putString("id", one.get("id"));

				Intent goToTabMovie = new Intent();
				goToTabMovie.setClass(BattleListActivity.this,
						MovieInfoActivity.class);
				goToTabMovie.putExtras(bundle);
				startActivity(goToTabMovie);
			}
		});

		// 點選送出鍵
		sendButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The button is enabled only while checkedIds holds exactly two ids, so indices 0
				// and 1 exist when it can be clicked.
				bundle.putString("idLeft", checkedIds.get(0));
				bundle.putString("idRight", checkedIds.get(1));
				bundle.putString("token", token);
				Log.i("TEST", "idLeft = " + checkedIds.get(0) + " idRight = "
						+ checkedIds.get(1));
				Intent goToBattle = new Intent();
				goToBattle.setClass(BattleListActivity.this,
						BattleOutcomeActivity.class);
				goToBattle.putExtras(bundle);
				startActivity(goToBattle);
			}
		});

	}

	public void findView() {
		sendButton = (Button) findViewById(R.id.sendButton);
		mListView = (ListView) findViewById(R.id.battle_listview);

	}

	/**
	 * Maps cursor columns 0, 1, 2 and 6 to image, name, subName and id for each row of
	 * getBasicMovies; the finally block closes the cursor even if reading throws.
	 */
	public ArrayList<HashMap<String, Object>> loadData(SQLiteDatabase db) {

		helper = new DatabaseHelper(this);
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		Cursor c = helper.getBasicMovies(db, null);
		c.moveToFirst();
		try {
			// The loop runs getCount times, and moveToFirst plus moveToNext keep the cursor on row
			// i; an empty cursor yields an empty list. For example, three rows give three maps in
			// cursor order.
			for (int i = 0; i < c.getCount(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("image", c.getString(0));
				map.put("name", c.getString(1));
				map.put("subName", c.getString(2));
				map.put("id", c.getString(6));
				data.add(map);
				c.moveToNext();
			}
			return data;
		} finally {
			c.close();
		}

	}

	/**
	 * Builds new maps so the adapter's Status writes change these copies and not BattleList; every
	 * row starts unchecked with Status "0".
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < BattleList.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", BattleList.get(i).get("image"));
			map.put("name", BattleList.get(i).get("name"));
			map.put("subName", BattleList.get(i).get("subName"));
			map.put("Status", "0");
			map.put("id", BattleList.get(i).get("id"));
			mHashMaps.add(map);
		}
		return mHashMaps;
	}

	/**
	 * Starts a new instance of this screen and finishes the current one, which reloads the list
	 * with nothing checked.
	 */
	public void restart() {
		Intent activity = new Intent(this, BattleListActivity.class);
		startActivity(activity);
		this.finish();
	}

	/**
	 * Binds row maps to views and is also the listener for every row's checkbox; each checkbox's
	 * tag carries the position of the row it currently shows.
	 */
	public class BattleAdapterWithCheckBox extends BaseAdapter implements
			CompoundButton.OnCheckedChangeListener {

		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * The list built by getData; onCheckedChanged writes Status into these maps, and getView
		 * reads it back when a row is redrawn.
		 */
		ArrayList<HashMap<String, Object>> Data;
		private String keyString[];
		private int valueViewID[];
		/**
		 * Holds the views of whichever row getView bound most recently.
		 */
		private ViewHolder holder;

		class ViewHolder {
			TextView name;
			TextView subName;
			ImageView image;
			CheckBox battle_checkbox;
		}

		public BattleAdapterWithCheckBox(Context c,
				ArrayList<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
			Data = data;
			mContext = c;

			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageThreadLoader(c);

			this.keyString = new String[from.length];
			this.valueViewID = new int[to.length];
			System.arraycopy(from, 0, this.keyString, 0, from.length);
			System.arraycopy(to, 0, this.valueViewID, 0, to.length);
		}

		private ImageThreadLoader imageLoader;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("TEST", "getView");
			// A recycled view gets its checkbox retagged with the new position, so later check
			// events update the right map.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
				holder.battle_checkbox.setTag(position);
			} else {

				convertView = mInflater.inflate(R.layout.battle_list_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(valueViewID[0]);
				holder.subName = (TextView) convertView
						.findViewById(valueViewID[1]);
				holder.image = (ImageView) convertView
						.findViewById(valueViewID[2]);

				holder.battle_checkbox = (CheckBox) convertView
						.findViewById(R.id.battle_checkbox);
				holder.battle_checkbox.setTag(position);
				// The listener is attached once per new view. setChecked below fires it whenever
				// the state flips, with the tag already at the current position; for example, a
				// recycled checked box bound to an unchecked row writes Status "0" for that row.
				holder.battle_checkbox.setOnCheckedChangeListener(this);
				convertView.setTag(holder);
			}

			HashMap<String, Object> localMap = Data.get(position);
			if (localMap != null) {
				String aname = (String) localMap.get(keyString[0]);
				String subName = (String) localMap.get(keyString[1]);
				holder.name.setText(aname);
				holder.subName.setText(subName);
				// Status "0" means unchecked; any other value means checked.
				int localStatus = Integer.parseInt(localMap.get("Status")
						.toString());
				if (localStatus == 0) {
					holder.battle_checkbox.setChecked(false);
				} else {
					holder.battle_checkbox.setChecked(true);
				}

				Bitmap cachedImage = null;
				// The row's own view: holder is reassigned by every later getView.
				final ImageView image = holder.image;

				try {
					// loadImage may return a bitmap at once; otherwise the listener sets the image
					// later and calls notifyDataSetChanged to redraw. A malformed URL is only
					// logged.
					cachedImage = imageLoader.loadImage(localMap.get(
							keyString[2]).toString(),
							new ImageThreadLoader.ImageLoadedListener() {
								public void imageLoaded(Bitmap imageBitmap) {
									image.setImageBitmap(imageBitmap);
									notifyDataSetChanged();
								}
							});

				} catch (MalformedURLException e) {
					Log.w("TEST", e.toString());
				}
				if (cachedImage != null) {
					holder.image.setImageBitmap(cachedImage);
				}

			}

			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tag set in getView holds the row position as an Integer.
			int position = (Integer) buttonView.getTag();
			HashMap<String, Object> localMap = Data.get(position);
			String mvId = (String) localMap.get("id");

			if (isChecked) {
				buttonView.setChecked(true);

				localMap.remove("Status");
				localMap.put("Status", "1");
				// The contains check keeps an id from being counted twice when the same row
				// reports checked again.
				if (checkedIds.contains(mvId) == false)
					checkedIds.add(mvId);

				Log.w("TEST", "Add(id) =" + mvId + " checkedIds.size = "
						+ checkedIds.size());

			} else {

				buttonView.setChecked(false);
				localMap.remove("Status");
				localMap.put("Status", "0");
				if (checkedIds.contains(mvId) == true) {
					checkedIds.remove(mvId);
					Log.w("TEST", "Remove(id) =" + mvId + " checkedIds.size = "
							+ checkedIds.size());
				}

			}

			// Checking a third movie makes the size 3, which shows a warning but keeps the
			// selection; the button stays disabled until exactly two remain.
			if (checkedIds.size() > 2) {
				Toast.makeText(context,
						getResources().getString(R.string.msg_inst_battle_list_warning), Toast.LENGTH_SHORT).show();
			}
			sendButton.setEnabled(checkedIds.size() == 2);

		}

		@Override
		public int getCount() {
			return this.Data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

}
