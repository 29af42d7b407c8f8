/*
 * Lets the user search movies or theaters loaded from the local database and open the matching
 * detail screen. onCreate (and onRestart) reads the area preference, fills the movie and theater
 * lists from the database, then wires the spinner. Choosing a spinner entry swaps in a TextWatcher
 * that rebuilds a filtered list on every keystroke and points the ListView at it. Tapping a row
 * passes the row's map values to MovieInfoActivity or TheaterInfoActivity.
 */
package com.mm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends CustomWindow {
      
    /**
     * Full movie list, one map per row with "name" (main and sub name joined by a newline) and
     * "id", filled once by loadData.
     */
    private ArrayList<HashMap<String,String>> movie=new ArrayList<HashMap<String,String>>();
    /**
     * Full theater list for the current area, one map per row with "name", "addr" and "thId".
     */
    private ArrayList<HashMap<String,String>> theater=new ArrayList<HashMap<String,String>>();
    /**
     * Filtered rows shown in the ListView for the movie range; cleared and rebuilt on each text
     * change.
     */
    private ArrayList<HashMap<String,String>> arr_sort_movie=new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String,String>> arr_sort_theater=new ArrayList<HashMap<String,String>>();
    /**
     * Theater ids already added in the current filter pass, used to add each theater only once.
     */
    private ArrayList<String> thList = new ArrayList<String>();
    /**
     * Movie names already added in the current filter pass; duplicates are detected by name, not
     * by id.
     */
    private ArrayList<String> mvList = new ArrayList<String>();
    /**
     * The TextWatcher currently attached to ed, kept so movie() and theater() can detach it before
     * attaching their own.
     */
    private TextWatcher watcher;
    private EditText ed;
    int textlength=0;
    private ListView lv;
    /**
     * Spinner entries: index 0 selects the movie filter and index 1 the theater filter in
     * setContent.
     */
    private final String []searchRange = {"電影","戲院"};
    private Spinner mSpinner;
    private ArrayAdapter<String> adapter;
    private DatabaseHelper helper;
    private Handler handler;
    /**
     * Help text shown by the title-bar help icon; set in onCreate from a string resource.
     */
    private String inst = "";
    /**
     * Area preference used by loadData; "none" makes it load every theater instead of one area's
     * theaters.
     */
    private String areaId;
       
    /**
     * Hides the first two title-bar icons and turns the third into a help button showing inst.
     */
    private void setTitleButton() {
    	icon1.setVisibility(View.GONE);
    	icon2.setVisibility(View.GONE);
    	
    	icon3.setImageResource(R.drawable.ic_menu_help);
    	icon3.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			AppHelper.showInstDialogTitleBar(context,inst);
    		}
    	});
    }
    
    /**
     * setArea must run before loadData because loadData branches on areaId; the database is closed
     * in finally even if loading throws.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.search);
        
        setTitleButton();
        
        inst = getResources().getString(R.string.msg_inst_search);
        
        handler = new Handler();

        lv = (ListView)findViewById(R.id.ListView01);
        ed = (EditText)findViewById(R.id.EditText01);
        mSpinner = (Spinner)findViewById(R.id.Spinner);
        
        helper = new DatabaseHelper(SearchActivity.this);
        
        SQLiteDatabase db = helper.getWritableDatabase();
        
        setArea();
        
        try {
            loadData(db);            	
        } finally {
        	 db.close();
        }
        
       setContent();

    }
    /**
     * Binds the two search ranges to the spinner; the Spinner reports its initial selection, so
     * the movie filter is attached without user action.
     */
    private void setContent(){

    	adapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,searchRange);
    	
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   	    mSpinner.setAdapter(adapter);
   		mSpinner.setOnItemSelectedListener(
   		new AdapterView.OnItemSelectedListener(){
   			public void onItemSelected(AdapterView<?>parent,View v,int position,long id){
   			String search_range = adapter.getItem(position);
   			if(search_range == searchRange[0]){
   			arr_sort_movie.clear();
   			mvList.clear();
   			// Emptying the text fires the old watcher, which rebuilds its own list; setting the
   			// adapter to null right after removes that list, so the screen stays empty until the
   			// user types.
   			ed.setText("");
   			lv.setAdapter(null);
   			// Each selection replaces the EditText's TextWatcher with the filter of its range.
   			movie();
   			}
   			else if(search_range == searchRange[1]){
   			arr_sort_theater.clear();
   			thList.clear();
   			ed.setText("");
   			lv.setAdapter(null);
   			theater();
   			}
   		}
   		public void onNothingSelected(AdapterView<?>arg0){     				
   		}

   		});
   		
    }
    
    /**
     * Re-inflates the layout and looks up the views again, then reloads the data; movie and
     * theater are cleared first so reloading does not append duplicate rows.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	setContentView(R.layout.search);
    
        lv = (ListView)findViewById(R.id.ListView01);
        ed = (EditText)findViewById(R.id.EditText01);
        mSpinner = (Spinner)findViewById(R.id.Spinner);
        
        SQLiteDatabase db = helper.getWritableDatabase();
        
        setArea();
        
        try {
        	movie.clear();
        	theater.clear();
            loadData(db);            	
        } finally {
        	 db.close();
        }
        
       setContent();
    }
    /**
     * Defaults areaId to "0" when no area preference is stored.
     */
    public void setArea() {
        SharedPreferencesHelper prefHelper = new SharedPreferencesHelper(this);
        
        areaId = prefHelper.getArea();
        
        if(areaId == null) {
        	areaId = "0";
        }
        
    }
    
    /**
     * Movie cursor columns are read as 0 = name, 1 = id, 2 = sub name; theater cursor columns as 0
     * = name, 1 = addr, 2 = thId.
     */
    public void loadData(SQLiteDatabase db) {
    	String subName;
        Cursor mvCur = helper.getAllMvNameId(db);
        
        if(mvCur.moveToFirst()) {
            do {
            	HashMap<String, String> movieMap = new HashMap<String, String>();
            	
            	// A null sub name becomes "", so a movie "A" with no sub name is stored as "A\n".
            	if(mvCur.getString(2) != null) {
            		subName = mvCur.getString(2);
            	} else {
            		subName = "";
            	}
        	
            	movieMap.put("name", mvCur.getString(0) + "\n" +
            			subName);
                movieMap.put("id", mvCur.getString(1));
                
                movie.add(movieMap);
            } while(mvCur.moveToNext());
        }
    
        mvCur.close();
        // With a real area only that area's theaters are listed; with "none" a toast asks the user
        // to set a location and every theater is loaded.
        if(!areaId.equals("none")) { 
        	
        	Cursor c = helper.getTheatersByArea(db, areaId);
    		c.moveToFirst();
    		
    		// The loop is bounded by getCount, so an empty cursor adds nothing even though
    		// moveToFirst returned false.
    		for(int i = 0; i < c.getCount(); i++) {
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("name", c.getString(0));
    			map.put("addr", c.getString(1));
    			map.put("thId", c.getString(2));
    			Log.i("TEST", "thId = " + c.getString(2));
    			theater.add(map);
    			c.moveToNext();
    		}
    		
    		c.close();
        } else {
        	Toast.makeText(getApplicationContext(), 
                	getResources().getString(R.string.plz_set_location), 
                	Toast.LENGTH_LONG).show();
        	
        	Cursor c = helper.getAllTheaters(db);
    		c.moveToFirst();
    		Log.i("TEST", " != null total!!: " + c.getCount());
    		
    		for(int i = 0; i < c.getCount(); i++) {
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("name", c.getString(0));
    			map.put("addr", c.getString(1));
    			map.put("thId", c.getString(2));
    			theater.add(map);
    			c.moveToNext();
    		}
    		Log.i("TEST", "getAllTheater finished");
    		c.close();
        }
    }
    /**
     * Attaches the theater filter to ed, detaching whatever watcher was attached before so only
     * one filter runs per keystroke.
     */
    public void theater(){
        ed.removeTextChangedListener(watcher);
        ed.addTextChangedListener(watcher = new TextWatcher(){      	
			
			public void afterTextChanged(Editable s) {
			
				
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			
				
			}
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				textlength=ed.getText().length();
				arr_sort_theater.clear();
				thList.clear();
				// keep theaters whose name contains the typed text (case-insensitive); empty text keeps all
				for(int i=0;i<theater.size();i++){
					if(textlength<=theater.get(i).get("name").length()&&textlength!=0){
						// Tries every start offset in the name; for example "ab" in "abab" matches
						// at offsets 0 and 2, and thList keeps the theater from being added twice.
						for(int j=0;j<theater.get(i).get("name").length();j++){
						if(theater.get(i).get("name").regionMatches(true, j, ed.getText().toString(), 0, ed.getText().toString().length()))
							if(!thList.contains(theater.get(i).get("thId"))){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name",theater.get(i).get("name"));
							
							map.put("addr", theater.get(i).get("addr"));
							map.put("thId", theater.get(i).get("thId"));
							
							arr_sort_theater.add(map);
							if(!thList.contains(theater.get(i).get("thId")))
								thList.add(theater.get(i).get("thId"));
							
						}
						}
					}
					else if(textlength==0){
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name",theater.get(i).get("name"));
						
						map.put("addr", theater.get(i).get("addr"));
						map.put("thId", theater.get(i).get("thId"));
						
						arr_sort_theater.add(map);
					}
					
				}
				
				// A new SimpleAdapter is built on each keystroke, mapping "name" and "addr" to the
				// two text views of the row layout.
				lv.setAdapter(new SimpleAdapter(SearchActivity.this, arr_sort_theater,R.layout.search_list_item,
			               new String[] { "name","addr"},
			               new int[] { R.id.name, R.id.addr}));
				
				// Reads the clicked row from the adapter, not from the filtered list, and passes
				// its name, address (as "toLocationAddr") and thId to TheaterInfoActivity.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
 					public void onItemClick(AdapterView<?>parent,View v,int position,long id){
 						
 						HashMap<String,String> one = (HashMap<String, String>) parent.getAdapter().getItem(position);
 						String addr = one.get("addr");
 						String name = one.get("name");
 						String thId = one.get("thId");
 						Bundle bundle = new Bundle();
 						bundle.putString("name",name);
 						bundle.putString("toLocationAddr", addr);
 						bundle.putString("thId", thId);
 						
 						Intent goToTabMovie = new Intent();
 						goToTabMovie.setClass(SearchActivity.this, TheaterInfoActivity.class);
 						goToTabMovie.putExtras(bundle);
 				       	startActivity(goToTabMovie);
 					}

 				});
				
			}
        	
        });
    }
    
      /**
       * Movie counterpart of theater(): same filtering, but rows carry "name" and "id", and only
       * the name is displayed.
       */
      public void movie(){

    	  ed.removeTextChangedListener(watcher);
    	  ed.addTextChangedListener(watcher = new TextWatcher(){
    		   public void afterTextChanged(Editable s) {
  			
  				
  			}
  			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
  			
  				
  			}
  			public void onTextChanged(CharSequence s, int start, int before,int count) {
  				textlength=ed.getText().length();
  				arr_sort_movie.clear();
  				mvList.clear();
  				// keep movies whose name contains the typed text (case-insensitive); empty text keeps all
  				for(int i=0;i<movie.size();i++){
  					// Text longer than the name skips the movie; since names include the sub name
  					// after a newline, typed text can match either part.
  					if(textlength<=movie.get(i).get("name").length()&&textlength!=0){
  						for(int j=0;j<movie.get(i).get("name").length();j++){
  						if(movie.get(i).get("name").regionMatches(true, j, ed.getText().toString(), 0, ed.getText().toString().length()))
  							if(!mvList.contains(movie.get(i).get("name"))){
  							
  							HashMap<String, String> map = new HashMap<String, String>();
  							map.put("name",movie.get(i).get("name"));
  							map.put("id", movie.get(i).get("id"));
  							arr_sort_movie.add(map);
  							if(!mvList.contains(movie.get(i).get("name")))
  								mvList.add(movie.get(i).get("name"));
  						}
  					}
  					}
  					else if(textlength==0){

  						HashMap<String, String> map = new HashMap<String, String>();
  						map.put("name",movie.get(i).get("name"));
  						map.put("id", movie.get(i).get("id"));
  						arr_sort_movie.add(map);
  					}
  				}
  				lv.setAdapter(new SimpleAdapter(SearchActivity.this, arr_sort_movie,R.layout.search_list_item,
			               new String[] { "name"},
			               new int[] { R.id.name}));
    			  lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
 					public void onItemClick(AdapterView<?>parent,View v,int position,long id){
 						
 						HashMap<String,String> one = (HashMap<String, String>) parent.getAdapter().getItem(position);
 						
 						Bundle bundle = new Bundle();
 						bundle.putString("name", one.get("name").toString());
 						// The same joined name is sent as both "name" and "mainName", together
 						// with the movie id.
 						bundle.putString("mainName", one.get("name").toString());
 						bundle.putString("id", one.get("id").toString());
 						
 						Intent goToTabMovie = new Intent();
 						goToTabMovie.setClass(SearchActivity.this, MovieInfoActivity.class);
 						goToTabMovie.putExtras(bundle);
 				       	startActivity(goToTabMovie);
 					}

 				});
  				
  			}
  			 
        	
        });
      }

}
