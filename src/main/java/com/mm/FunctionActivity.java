package com.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main menu shown as a grid of icon and label cells; each cell opens one list or search screen.
 */
public class FunctionActivity extends CustomWindow {
	private String[] texts = null;
	private int[] images = null;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		icon1.setVisibility(View.GONE);
		icon2.setVisibility(View.GONE);
		icon3.setVisibility(View.GONE);
		back.setVisibility(View.GONE);
		
		// images and texts are parallel arrays: entry i of one pairs with entry i of the other, so
		// both must keep the same length and order.
		images = new int[] { R.drawable.menu_movie, R.drawable.menu_theater,
				R.drawable.menu_search, R.drawable.menu_tracking,
				R.drawable.menu_battle, R.drawable.menu_recommend };
		texts = new String[] {
				getResources().getString(R.string.movie),
				getResources().getString(R.string.theater),
				getResources().getString(R.string.search),
				getResources().getString(R.string.tracking),
				getResources().getString(R.string.battle),
				getResources().getString(R.string.recommend)};
		GridView gridview = (GridView) findViewById(R.id.gridview);

		// 先定义一个与GridView组件关联的列表项
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < images.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", images[i]);
			map.put("itemText", texts[i]);
			lstImageItem.add(map);
		}

		// The key array and the view id array pair up by index: "itemImage" fills R.id.itemImage
		// and "itemText" fills R.id.itemText in each R.layout.function cell.
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.function, new String[] { "itemImage", "itemText" },
				new int[] { R.id.itemImage, R.id.itemText });
		// 最后添加显示
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new ItemClickListener());
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,// The AdapterView where the
													// click happened
				View view,// The view within the AdapterView that was clicked
				int position,// The position of the view in the adapter
				long rowid// row id of the item that was clicked
		) {
			// 在本例中position=rowid
			// The target screen is picked by the drawable id at the clicked position, not by the
			// label text, so reordering images changes which cell opens what. An id with no
			// matching case does nothing.
			switch (images[position]) {
			case R.drawable.menu_battle:
				startActivity(new Intent(FunctionActivity.this, BattleListActivity.class));
				break;
			case R.drawable.menu_movie:
				startActivity(new Intent(FunctionActivity.this, MovieListActivity.class));
				break;
			case R.drawable.menu_theater:
				startActivity(new Intent(FunctionActivity.this, TheaterListActivity.class));
				break;
			case R.drawable.menu_search:
				startActivity(new Intent(FunctionActivity.this, SearchActivity.class));
				break;
			case R.drawable.menu_tracking:
				startActivity(new Intent(FunctionActivity.this, TrackingListActivity.class));
				break;
			case R.drawable.menu_recommend:
				startActivity(new Intent(FunctionActivity.this, RecommendActivity.class));
				break;
			}
		}
	}
}
