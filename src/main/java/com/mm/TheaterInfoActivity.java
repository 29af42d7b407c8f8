/*
 * Shows one theater's name, address and phone, read from the Theater table by the "thId" extra,
 * copies the name into the custom title, and sets the title icons. The extras bundle is kept in a
 * field so the showtime button can forward it unchanged and the address click can read
 * "toLocationAddr". The help text loaded into inst is shown once on create and again from the help
 * icon.
 */
package com.mm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;

/**
 * Name, address and phone of one theater (extra "thId"); the calendar icon opens its showtimes
 * and the address opens the map app at "toLocationAddr".
 */
public class TheaterInfoActivity extends CustomWindow {
	private Bundle bundle;
	private String inst = "";

	private void setTitleButton() {
		icon1.setImageResource(R.drawable.ic_menu_today);
		icon1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent showtime = new Intent(context, TheaterTimeActivity.class);
				showtime.putExtras(bundle);
				startActivity(showtime);
			}
		});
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
		// Replaces the content view CustomWindow set, while the custom title it installed stays in
		// place.
		setContentView(R.layout.theater_info);
		inst = getResources().getString(R.string.msg_inst_theater_info);
		bundle = getIntent().getExtras();
		setTitleButton();

		TextView name = (TextView) findViewById(R.id.text_thinfo_name);
		TextView phone = (TextView) findViewById(R.id.text_thinfo_phone);
		TextView address = (TextView) findViewById(R.id.text_thinfo_address);

		DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// A missing "thId" makes getTheaterById return an empty cursor, so the three fields
			// stay blank and so does the title copied from the name.
			Cursor c = helper.getTheaterById(db, bundle.getString("thId"));
			if (c.moveToFirst()) {
				name.setText(c.getString(0));
				address.setText(c.getString(1));
				phone.setText(c.getString(2));
			}
			c.close();
		} finally {
			db.close();
		}
		wtitle.setText(name.getText());

		address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map search uses the address passed in the extras, not the one just read from
				// the database; geo:0,0 with q= asks the map app to search for that text.
				Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(bundle.getString("toLocationAddr")));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		AppHelper.showInstDialog(this, inst);
	}
}
