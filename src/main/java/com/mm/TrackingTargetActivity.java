/*
 * Lists the tracked names of one type, director ("0") or actor ("1"), taken from the "type" extra,
 * and lets the user add or delete them. onCreate reads the type, loads the stored names into
 * targetList and shows them through an ArrayAdapter backed by that list. Adding writes to the
 * database and to the adapter. Deleting writes to the database and relaunches the activity with
 * the same type so the list reloads.
 */
package com.mm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mm.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TrackingTargetActivity extends ListActivity {
	private EditText mUserText;
	private Button btnAdd;
	private ArrayAdapter<String> mAdapter;
	private DatabaseHelper helper;
	private SQLiteDatabase db;
    
	private List<String> targetList=new ArrayList<String>();
    private String type;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tracking_director);
		helper = new DatabaseHelper(this);
        db = helper.getWritableDatabase();
        
        // The starting intent must carry a "type" extra; it decides which stored targets are
        // loaded, added and deleted.
        type = (String) getIntent().getExtras().get("type");
		
        loadData();
		mUserText = (EditText) findViewById(R.id.userText);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		
		// Codes other than "0" and "1" keep the layout's default hint.
		if(type.equals("0")) {
			mUserText.setHint(R.string.tracking_director_hint);
		} else if (type.equals("1")) {
			mUserText.setHint(R.string.tracking_actor_hint);
		}
		
		// The adapter wraps targetList, so mAdapter.add in the click handler also appends to that
		// list and refreshes the view.
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, targetList);
		setListAdapter(mAdapter);
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The field's text is stored under the current type exactly as typed, and the
				// field is then cleared for the next entry.
				String s = mUserText.getText().toString();
				helper.insertTrackingList(db, s, type);
				mAdapter.add(s);
				mUserText.setText(null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    // Each row's item is a target name, which the confirm dialog shows and deletes.
	    String text = (String) l.getItemAtPosition(position);
	    openOptionsDialog("",text);
	    super.onListItemClick(l, v, position, id);
	}
	/**
	 * On a fresh cursor moveToNext lands on the first row; column 0 holds the target name.
	 */
	private void loadData() {
		Cursor c=helper.getTrackingListByType(db, type);
		if(c.moveToNext()){
			do{
				targetList.add(c.getString(0));				
			}while (c.moveToNext());
		}
		c.close();

	}	
	private void openOptionsDialog(String title,final String text) {
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setTitle(title);
	    dialog.setMessage(getResources().getString(R.string.delete_tracking_list_label,text));
	    dialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// Deletes only the row with this name and type, then restarts with the same type
				// extra so that loadData rebuilds the list from the database.
				helper.deleteTrackingListByTarAndType(db,text,type);
				Bundle bundle=new Bundle();
		    	bundle.putString("type", type);
		    	Intent intent= new Intent(TrackingTargetActivity.this, TrackingTargetActivity.class);
		    	intent.putExtras(bundle);
		    	TrackingTargetActivity.this.finish();
		        startActivity(intent);
			}
		});
	    // Cancel only closes the dialog.
	    dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				
			}
		});

	    dialog.show();
	}
}
