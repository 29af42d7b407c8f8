/*
 * Lists the movies stored in the local database and opens MovieInfoActivity for the one tapped.
 * Each list build runs loadData, which reads the rows in the sort order saved in preferences and
 * turns each row into a column-name map. MyAdapter binds those maps to row views and loads
 * thumbnails asynchronously. The list is rebuilt on every onResume and after each sort choice, so
 * counts and "new" badges follow changes made on the detail screen.
 */
package com.mm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.DateHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovieListActivity extends CustomWindow {
	private final String TAG = "TEST";

	private SharedPreferencesHelper prefHelper;
	private DatabaseHelper helper;
	private Handler handler;
	private AlertDialog sortDialog;
	private String inst = "";

	/**
	 * Sort item 0, 1 or 2 stores the column "date", "fanNumber" or "haterNumber", which loadData
	 * passes on as the order-by value.
	 */
	private void setTitleButton() {
		icon2.setImageResource(R.drawable.ic_menu_sort_by_size);
		final String[] SORT_OPTIONS = {
				getResources().getString(R.string.date),
				getResources().getString(R.string.like),
				getResources().getString(R.string.dislike) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(SORT_OPTIONS, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					prefHelper.setMvListOrderBy("date");
					break;

				case 1:
					prefHelper.setMvListOrderBy("fanNumber");
					break;
				case 2:
					prefHelper.setMvListOrderBy("haterNumber");
					break;
				}
				// Rebuilds the list at once, so the new order shows without leaving the screen.
				createContentView();

			}
		});

		sortDialog = builder.create();

		icon2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sortDialog.show();
			}
		});

		icon1.setImageResource(R.drawable.ic_menu_refresh);
		icon1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AppHelper.startUpdateDialog(context);
			}
		});

		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "onClick icon3");
				AppHelper.showInstDialogTitleBar(context, inst);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, which is where the first list is built; returning
		// from the detail screen rebuilds it with the new click counts.
		createContentView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		inst = getResources().getString(R.string.msg_inst_movie_list);
		
		helper = new DatabaseHelper(context);
		prefHelper = new SharedPreferencesHelper(context);
		handler = new Handler();

		setTitleButton();

		// Update checking and the instruction dialog run once per creation, not on each resume.
		AppHelper.checkMvUpdate(prefHelper,context);
		AppHelper.showInstDialog(context,inst);

	}

	/**
	 * Builds a fresh ListView on each call instead of refreshing the old adapter.
	 */
	private void createContentView() {
		// Progress Dialog
		final ProgressDialog pd = AppHelper.showProgressDialog(context);

		List<Map<String, String>> data = loadData();

		final MyAdapter adapter = new MyAdapter(context, R.layout.movie_list,
				data);

		final ListView list = new ListView(context);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Map<String, String> map = (Map<String, String>) parent
						.getAdapter().getItem(position);
				Log.i(TAG, "Clicked position = " + position);
				Intent movieTabActivity = new Intent(MovieListActivity.this,
						MovieInfoActivity.class);

				String idKey = "id";
				String nameKey = "mainName";
				Bundle bundle = new Bundle();

				// Passes the "id" and "mainName" keys that MovieInfoActivity reads from its
				// extras.
				bundle.putString(idKey, map.get(idKey).toString());
				bundle.putString(nameKey, map.get(nameKey).toString());
				movieTabActivity.putExtras(bundle);
				startActivity(movieTabActivity);

			}
		});

		list.setAdapter(adapter);
		// The content swap and the dialog dismissal are posted, so they run in a later UI message
		// rather than inside this call.
		handler.post(new Runnable() {

			public void run() {
				setContentView(list);

				pd.dismiss();
			}
		});

	}

	/**
	 * Opens the database, copies every row into a list of maps, and closes the cursor and then the
	 * database in nested finally blocks. An empty table gives an empty list.
	 */
	private List<Map<String, String>> loadData() {
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			Log.i(TAG, "loadData");

			String orderBy = prefHelper.getMvListOrderBy();
			Log.v(TAG, "orderBy = " + orderBy);
	
			Cursor cursor = helper.getBasicMovies(db, orderBy);
			try {
	
				Map<String, String> item;
	
				while (cursor.moveToNext()) {
					item = new HashMap<String, String>();
		
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// Keys are the cursor's column names and every value is read as a string,
						// which is why getView parses numbers itself.
						item.put(cursor.getColumnName(i), cursor.getString(i));
					}
					data.add(item);
				}
	
			}finally {
				cursor.close();
			}
	
			return data;
		}finally {
			db.close();
		}

	}

	/**
	 * Binds one movie map per row, looking up values by the names in
	 * DatabaseHelper.BASIC_MOVIE_COLUMNS.
	 */
	private class MyAdapter extends ArrayAdapter<Map<String, String>> {

		private LayoutInflater m_inflater;
		private int m_resId = 0;
		private List<Map<String, String>> m_listitem;

		private ImageThreadLoader imageLoader;

		public MyAdapter(Context context, int resId,
				List<Map<String, String>> list) {
			// Resource 0 is passed to the superclass because getView does its own inflating from
			// m_resId.
			super(context, 0, list);
			this.m_resId = resId;
			m_inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_listitem = list;

			imageLoader = new ImageThreadLoader(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, String> bindList = m_listitem.get(position);
			// A new row view is inflated on every call; convertView is not reused.
			View view = m_inflater.inflate(m_resId, parent, false);

			final ImageView image = (ImageView) view
					.findViewById(R.id.imageMovie);
			final ImageView imgNew = (ImageView) view.findViewById(R.id.imageNew);
			TextView name = (TextView) view.findViewById(R.id.textName);
			TextView subName = (TextView) view.findViewById(R.id.textSubName);
			TextView date = (TextView) view.findViewById(R.id.textDate);
			TextView like = (TextView) view.findViewById(R.id.textLike);
			TextView dislike = (TextView) view.findViewById(R.id.textDislike);
			TextView id = (TextView) view.findViewById(R.id.textId);
			String datum;
			int isMovieSeen = -1 ;
			for (int i = 0; i < DatabaseHelper.BASIC_MOVIE_COLUMNS.length; i++) {
				datum = bindList.get(DatabaseHelper.BASIC_MOVIE_COLUMNS[i]);
				if(datum == null) continue;
				switch (i) {

				case 0: // picture url
					Bitmap cachedImage = null;
					// A non-null return is shown at once. Otherwise the listener sets the bitmap
					// later and calls notifyDataSetChanged, which makes the list run getView
					// again.
					try {
						cachedImage = imageLoader.loadImage(datum,
								new ImageThreadLoader.ImageLoadedListener() {
									public void imageLoaded(Bitmap imageBitmap) {
										image.setImageBitmap(imageBitmap);
										notifyDataSetChanged();
									}
								});

					} catch (MalformedURLException e) {
						Log.w(TAG, e.toString());
					}
					if (cachedImage != null) {
						image.setImageBitmap(cachedImage);
					} 

					break;

				case 1: // main name
					name.setText(datum);
					break;

				case 2: // sub name
					subName.setText(datum);
					break;
				case 3: // date
					// The stored date is milliseconds since the epoch, the same form the detail
					// screen parses.
					Date theDate = new Date(Long.parseLong(datum));
					// formating date
					try {
						String formated_date = DateHelper.format(theDate, DateHelper.DATE);
						date.setText(formated_date);
					} catch (ParseException e) {
						Log.e(TAG, e.toString());
					}

					break;
				case 4: // fans
					like.setText(getResources().getString(R.string.like) + datum);
					break;
				case 5: // haters
					dislike.setText(getResources().getString(R.string.dislike)
							+ datum);
					break;
				case 6: // id
					id.setText(datum);
					// The "new" badge decision uses the click count that MovieInfoActivity
					// increments each time the movie is opened.
					isMovieSeen = AppHelper.getMvClickNum(helper, datum);
					break;

				}

			}

			// The badge stays visible when the count is 0 or less, or when there was no id column,
			// since isMovieSeen then stays at -1.
			if(isMovieSeen>0){imgNew.setVisibility(View.GONE);}
			return view;
		}
	}
}
