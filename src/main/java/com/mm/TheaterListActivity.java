/*
 * Reads the chosen area from preferences, loads that area's theaters from the database into the
 * theaters list, and shows them by name and address. A tap looks the row up in the same list by
 * position and starts TheaterInfoActivity with the extras "name", "toLocationAddr" and "thId" that
 * screen reads.
 */
package com.mm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the theaters of the chosen area; a theater opens its info screen.
 */
public class TheaterListActivity extends CustomWindow {
	/**
	 * Backs both the SimpleAdapter and the click handler, so list position i is always map i.
	 */
	private ArrayList<HashMap<String, String>> theaters = new ArrayList<HashMap<String, String>>();
	private String inst = "";

	private void setTitleButton() {
		icon1.setVisibility(View.GONE);
		icon2.setVisibility(View.GONE);
		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.showInstDialogTitleBar(context, inst);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theater_list);
		inst = getResources().getString(R.string.msg_inst_theater_list);
		setTitleButton();

		// 沒有設定地區時使用台北 ("0")
		SharedPreferencesHelper prefHelper = new SharedPreferencesHelper(this);
		String areaId = prefHelper.getArea();
		String areaName = prefHelper.getAreaName();
		if (areaId == null) {
			areaId = "0";
			areaName = "台北";
		}
		wtitle.setText(getResources().getString(R.string.location_is) + areaName);

		DatabaseHelper helper = new DatabaseHelper(this);
		// The cursor is copied fully into maps before the database closes, since the adapter keeps
		// using the rows afterwards.
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Cursor c = helper.getTheatersByArea(db, areaId);
			// Column indexes follow getTheatersByArea: 0 name, 1 address, 2 id; rows arrive
			// ordered by numeric id.
			while (c.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", c.getString(0));
				map.put("addr", c.getString(1));
				map.put("thId", c.getString(2));
				theaters.add(map);
			}
			c.close();
		} finally {
			db.close();
		}

		ListView lv = (ListView) findViewById(R.id.cus_listview);
		lv.setAdapter(new SimpleAdapter(this, theaters, R.layout.search_list_item,
				new String[] { "name", "addr" }, new int[] { R.id.name, R.id.addr }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> one = theaters.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", one.get("name"));
				bundle.putString("toLocationAddr", one.get("addr"));
				bundle.putString("thId", one.get("thId"));
				Intent intent = new Intent(TheaterListActivity.this, TheaterInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// The help dialog shows on every create; icon3 shows the same text again from the title
		// bar.
		AppHelper.showInstDialog(this, inst);
	}
}
