/*
 * Shows the movies that match the user's tracking targets under director, actor and genre headers,
 * and lets the user edit those targets. onCreate reads all genre names into options. dbList then
 * runs loadData for types "0", "1" and "2", and each run looks up the stored targets of that type
 * and fetches the matching movies into dblist. contentList sorts those rows into the three section
 * lists behind the SeparatedListAdapter, and tapping a row opens MovieInfoActivity with that row's
 * name and id. Director and actor targets are edited in TrackingTargetActivity, while genre
 * targets use a multi-choice dialog whose checks live in selections; saveChanges writes them back
 * and the activity relaunches itself to rebuild the lists.
 */
package com.mm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackingListActivity extends CustomWindow {
	protected static final int MENU_QUIT = 2;
	protected static final int MENU_TRACKING_SETTING = 1;
	private DatabaseHelper helper;
    private SQLiteDatabase db;
	
	/**
	 * Holds every movie row from the three loadData calls, each map carrying name, subName,
	 * tracking and id; contentList splits it into the three lists below, which back the adapter
	 * sections.
	 */
	private ArrayList<HashMap<String, String>> dblist = new ArrayList<HashMap<String, String>>();	
	private ArrayList<HashMap<String, String>> directorList=new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> actorList=new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> genreList=new ArrayList<HashMap<String, String>>();

	/**
	 * Genre names in database order; selections[i] is the check state of options.get(i), so both
	 * must keep the same length and order.
	 */
	ArrayList<String> options = new ArrayList<String>();
	boolean[] selections = null;
	boolean[] selected = new boolean[3];

	/**
	 * Wires the title-bar icons: the first opens the tracking-type chooser, the second is hidden
	 * and the third shows the tracking instructions.
	 */
	private void setTitleButton() {
		icon1.setImageResource(R.drawable.ic_menu_compass);
		icon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOptionsDialog();
			}
		});
        icon2.setVisibility(View.GONE);
		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.showInstDialogTitleBar(context,getResources().getString(R.string.msg_inst_tracking));
			}
		});
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelper.showInstDialog(this,
				getResources().getString(R.string.msg_inst_tracking));
		
		helper = new DatabaseHelper(this);
		db = helper.getWritableDatabase();
		
		// This layout is shown only until setContentView(list) below replaces it once the lists
		// are built.
		setContentView(R.layout.list_main);
		// get list of genre names
				Cursor optionsCur = helper.getAllGenreNames(db);
				if (optionsCur.moveToFirst()) {
					do {
						options.add(optionsCur.getString(0));
					} while (optionsCur.moveToNext());
				}
				optionsCur.close();
				
				Log.i("TEST", "genres: " + options.toString());
				
				// one selection flag per genre
				selections = new boolean[options.size()];
				
				// dbList fills directorList, actorList and genreList, which the SimpleAdapters
				// below display, so it must run before they are built; the sections appear in the
				// order director, actor, genre.
				dbList();
				SeparatedListAdapter adapter = new SeparatedListAdapter(this);
				adapter.addSection(getResources().getString(R.string.director), new SimpleAdapter(this, directorList, R.layout.tracking_list,
						new String[] { "name", "subName" }, new int[] { R.id.name,
						R.id.subName }));
				adapter.addSection(getResources().getString(R.string.actor), new SimpleAdapter(this, actorList, R.layout.tracking_list,
						new String[] { "name", "subName" }, new int[] { R.id.name,
						R.id.subName }));
				adapter.addSection(getResources().getString(R.string.genre), new SimpleAdapter(this, genreList, R.layout.tracking_list,
						new String[] { "name", "subName" }, new int[] { R.id.name,
						R.id.subName }));
				
				ListView list = new ListView(context);
				list.setAdapter(adapter);
				
				setContentView(list);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A movie row's item is its map from one of the section lists; its name
						// and id go to MovieInfoActivity as extras.
						@SuppressWarnings("unchecked")
						HashMap<String, String> movie = (HashMap<String, String>) parent.getAdapter().getItem(position);
						String name = movie.get("name");
						String id_string = movie.get("id");
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						bundle.putString("id", id_string);
						Intent goToMovieInfo = new Intent();
						goToMovieInfo.setClass(TrackingListActivity.this,
								MovieInfoActivity.class);
						goToMovieInfo.putExtras(bundle);
						TrackingListActivity.this.startActivity(goToMovieInfo);
					}
				});
		setTitleButton();
	}

	@Override
	protected void onRestart() {
		// When this screen comes back, for instance after targets were edited in
		// TrackingTargetActivity, the activity finishes and starts a fresh copy so that onCreate
		// reloads the genre names and all tracked movies from the database.
		Intent intent = new Intent(this, TrackingListActivity.class);
		this.finish();
		this.startActivity(intent);

		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		// The database opened in onCreate stays open for the activity's whole life and is closed
		// only here.
		db.close();
		super.onDestroy();
	}

	/**
	 * Routes each map in tempList to the director, actor or genre list by its tracking value and
	 * drops maps with any other value. The lists are only appended to, so a second call would add
	 * every movie again. The return value is always null.
	 */
	private ArrayList<HashMap<String, String>> contentList(ArrayList<HashMap<String, String>> tempList){
		String director="director";
		String actor="actor";
		String genre="genre";
		for (int i = 0; i <tempList.size(); i++) {
			String s=tempList.get(i).get("tracking");
			// These are reference comparisons; they match because loadData stores the same
			// literals "director", "actor" and "genre", and Java interns each literal as one
			// object.
			if(s==director){
                // The map from tempList is reused as is.
                directorList.add(tempList.get(i));
			}else if(s==actor){
                actorList.add(tempList.get(i));
			}else if(s==genre){
                genreList.add(tempList.get(i));
			}
		}
		return null;
	}
	/**
	 * Loads director ("0"), actor ("1") and genre ("2") rows into dblist in that order, then
	 * splits them into the section lists.
	 */
	private void dbList() {

		loadData("0");
		loadData("1");
		loadData("2");
		contentList(dblist);
	}
	/**
	 * Maps the type codes "0", "1" and "2" to the tracking labels; any other code leaves mapType
	 * null. When targets of the type exist, their names go as an array to getMvByTarAndType, and
	 * each returned row becomes a map of name (column 0), subName (column 1), the label and id
	 * (column 2).
	 */
	private void loadData(String type) {
		String mapType=null;
		if (type.equals("0")) {
			mapType = "director";
		} else if (type.equals("1")) {
			mapType = "actor";
		} else if (type.equals("2")) {
			mapType = "genre";
		}
		Cursor trackingCur = helper.getTrackingListByType(db, type);

		if (trackingCur.moveToFirst()) { // 若已設定過追蹤名單，載入部分movie
			List<String> list=new ArrayList<String>();
			do {
				list.add( trackingCur.getString(0));
			} while (trackingCur.moveToNext());
			// The target cursor is closed on both branches.
			trackingCur.close();
			Log.i("TEST", mapType + " target list: " + list);
			String[] aIds=list.toArray(new String[list.size()]);

			Cursor c = helper.getMvByTarAndType(db, aIds, type);
			// On a new cursor, moveToNext goes to the first row, just like moveToFirst.
			if (c.moveToNext()) {
				do {
					HashMap<String, String> temp = new HashMap<String, String>();
					temp.put("name", c.getString(0));
					temp.put("subName", c.getString(1));
					temp.put("tracking", mapType);
					temp.put("id", c.getString(2));
					dblist.add(temp);
				} while (c.moveToNext());
			}
			c.close();
		} else {
			trackingCur.close();		
		}

	}

	/**
	 * Offers the three tracking kinds, and the item index matches the type code. Directors and
	 * actors open TrackingTargetActivity with that code, while genres open the multi-choice dialog
	 * with id 0.
	 */
	private void openOptionsDialog() {
		String[] items = { 	getResources().getString(R.string.director),
							getResources().getString(R.string.actor),
							getResources().getString(R.string.genre)};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.set_tracking));
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				Bundle bundle = new Bundle();
				Intent intent= new Intent(TrackingListActivity.this,
						TrackingTargetActivity.class);
				switch (i) {
				case 0: // 影片導演的清單
					bundle.putString("type", "0");
					intent.putExtras(bundle);
					TrackingListActivity.this.startActivity(intent);
					break;
				case 1: // 影片演員的清單
					bundle.putString("type", "1");
					intent.putExtras(bundle);
					TrackingListActivity.this.startActivity(intent);
					break;
				case 2: // 影片類型的清單
					TrackingListActivity.this.showDialog(0);
					break;
				}
			}
		}).show();
	}

	// -----------------dialog handle------------------------
		@Override
		protected Dialog onCreateDialog(int id) {

			// query selected items
			Cursor c = helper
					.getTrackingListByType(db, "2");
			// Collects the stored genre targets (type "2") queried above; this local list shadows
			// the genreList field. Matching entries in selections are then set to true, but
			// entries are never cleared here.
			List<String> genreList = new ArrayList<String>();
			if (c.moveToFirst()) {
				do {
					genreList.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
			Log.i("TEST", "initinate list: " + genreList.toString());
			// change selected items
			String[] genreNames = new String[options.size()];
			// Example: with options [A, B, C] and stored targets [C], genreNames becomes [A, B, C]
			// and selections becomes [false, false, true].
			for (int i = 0; i < genreNames.length; i++) {
				genreNames[i] = options.get(i);
				if (genreList.contains(options.get(i))) {
					selections[i] = true;
				}
			}

			// build dialog

			Dialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_edit)
					.setTitle(getResources().getString(R.string.set_tracking_genre))
					.setMultiChoiceItems(genreNames, selections,
							new DialogSelectionClickHandler())
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogButtonClickHandler()).create();

			// setMultiChoiceItems receives the selections array itself, and the dialog writes each
			// toggle into it; saveChanges reads that array. Activity.showDialog creates the dialog
			// for id 0 once and then reuses it.
			return dialog;
		}
		
		/**
		 * Only logs each toggle; the dialog itself keeps the check state in selections.
		 */
		public class DialogSelectionClickHandler implements
				DialogInterface.OnMultiChoiceClickListener {

			@Override
			public void onClick(DialogInterface dialog, int clicked,
					boolean selected) {
				Log.i("TEST", options.get(clicked) + " selected: " + selected);
			}
		}

		/**
		 * Saves on the positive (confirm) button; any other button does nothing.
		 */
		public class DialogButtonClickHandler implements
				DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int clicked) {
				switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					saveChanges();
					break;
				}
			}
		}

		/**
		 * Replaces the stored genre targets: all type "2" rows are deleted, then one row is
		 * inserted for each checked genre, so unchecking every genre leaves none. onRestart then
		 * relaunches the activity to show the new genre section.
		 */
		private void saveChanges() {
			// save to database
			helper.deleteTrackingListByType(db, "2");
			for (int i = 0; i < options.size(); i++) {
				if (selections[i]) {
					helper.insertTrackingList(db, options.get(i), "2");
				}
			}
			onRestart();
		}

		/**
		 * Logs every genre with its check state; selections must be at least as long as options.
		 */
		protected void printSelectedGenres() {
			for (int i = 0; i < options.size(); i++) {
				Log.i("TEST", "*" + options.get(i) + " selected: " + selections[i]);
			}
		}
	}
