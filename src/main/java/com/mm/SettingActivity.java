/*
 * Settings screen for the Facebook login and the user's area. onCreate restores the area choice
 * and the stored Facebook name from SharedPreferencesHelper, registers session listeners and
 * initialises the login button. A successful login triggers a "me" request whose name is saved and
 * shown, and logout clears it. Tapping the location radio opens a single-choice dialog of area
 * names from the database; confirming stores the chosen name, its list index and the area id
 * resolved by getAreaIdByShortAddr.
 */
package com.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.facebook.AsyncFacebookRunner;
import com.mm.facebook.BaseRequestListener;
import com.mm.facebook.FacebookError;
import com.mm.facebook.FacebookHelper;
import com.mm.facebook.LoginButton;
import com.mm.facebook.SessionEvents;
import com.mm.facebook.Util;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
    private Context context;
    private static final String TAG = "FACEBOOK";
    
    private TextView loc_text;
    private RadioButton mLocationRadio;

    private TextView helloText;
    
    private String fbName;
    /**
     * Static, so it is shared by all instances: true while no instance has an auth listener
     * registered.
     */
    private static boolean flag = true;
    private SampleAuthListener authListener;
    private SampleLogoutListener logoutListener;

    private AsyncFacebookRunner mAsyncRunner;
    private CheckBox instructionBox;
    private LoginButton mLoginButton;
    private String manualAreaName;
    /**
     * manualAreaTag is the stored list index preselected in the dialog; manualAreaTag_temp holds
     * the index picked in the dialog until it is confirmed.
     */
    private int manualAreaTag,manualAreaTag_temp;
    /**
     * Area names for the dialog, filled in onCreateDialog.
     */
    ArrayList <String> options =new ArrayList <String>();
    private String area;
    
    private DatabaseHelper helper;
    private SQLiteDatabase db;
    private SharedPreferencesHelper prefHelper;
    private final Handler handler = new Handler();
	
    /**
     * The Facebook helper, listeners and login button are set up before the stored area and name
     * are read.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);   
        context =this;
        
        helper = new DatabaseHelper(SettingActivity.this);
        db = helper.getWritableDatabase();
        prefHelper = new SharedPreferencesHelper(SettingActivity.this);
        
    	findView();
    	
    	manualAreaTag = prefHelper.getAreaNameTag(); 
    	manualAreaTag_temp = manualAreaTag;
        manualAreaName = prefHelper.getAreaName(); 
        
        FacebookHelper.getAccessToken(this);
     
        // The static flag keeps a single auth listener among the live instances, so there are no
        // duplicate login toasts; onDestroy removes this instance's listeners and frees the flag.
        if (flag){
            SessionEvents.addAuthListener(authListener = new SampleAuthListener());
            flag = false;
        }
           
        SessionEvents.addLogoutListener(logoutListener = new SampleLogoutListener());
      
        mAsyncRunner = new AsyncFacebookRunner(FacebookHelper.getFacebook());
        mLoginButton.init(this,FacebookHelper.getFacebook(),FacebookHelper.PERMISSIONS);
        
        area = prefHelper.getArea(); 
        
        // With no stored area, the stored area name is set to "台北" and shown; otherwise a stored
        // manual area name, if any, is shown.
        if(area==null){
        	area ="0";
        	prefHelper.setAreaName("台北");
        	mLocationRadio.setChecked(true);
        	loc_text.setText("台北");
        }
        else if(manualAreaName!=null){
        	mLocationRadio.setChecked(true);
        	loc_text.setText(manualAreaName);
        }
        
        // The stored Facebook name is only shown while an access token exists.
        String token = FacebookHelper.getAccessToken(context);
        if (token != null) {
	        fbName = prefHelper.getFbName();	     
        	helloText.setText(fbName);
	    } else {
	        helloText.setText(null);
	    }
        
        setListener();
    }

    public void findView(){   	
    	mLocationRadio=(RadioButton)findViewById(R.id.locationRadioButton);
    	mLoginButton = (LoginButton) findViewById(R.id.login);
    	helloText = (TextView) findViewById(R.id.helloText);
    	loc_text=(TextView)findViewById(R.id.loc_text);
    }
    
    private void setListener(){
    	mLocationRadio.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialog(0);
			}
    		
    	});
    }
    
    /**
     * Only the instance that registered the auth listener frees the static flag; every instance
     * removes its own logout listener.
     */
    @Override
    protected void onDestroy() {
        if (authListener != null) {
            SessionEvents.removeAuthListener(authListener);
            flag = true;
        }
        SessionEvents.removeLogoutListener(logoutListener);
        helper.close();
        super.onDestroy();
    }

    /**
     * Hands the login result to FacebookHelper so it can complete authorization.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookHelper.authorizeCallback(requestCode, resultCode, data);
    }


    public class SampleAuthListener implements SessionEvents.AuthListener {

        /**
         * Login success shows a toast and then requests "me" to learn the user's name for the
         * greeting.
         */
        public void onAuthSucceed() {
            Log.i(TAG, "onAuthSucceed");
            Toast.makeText(getApplicationContext(), 
            		getResources().getString(R.string.success_login), 
            		Toast.LENGTH_LONG).show();
            
            // have to send another request here
            mAsyncRunner.request("me", new SampleRequestListener());
            
        }
        public void onAuthFail(String error) {
        }
    }

    public class SampleRequestListener extends BaseRequestListener {

        /**
         * A JSON or Facebook error is only logged, so the greeting and stored name stay as they
         * were.
         */
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                // process the response here: (executed in background thread)
                Log.d("Facebook-Example", "Response: " + response.toString());
                jsonObject = Util.parseJson(response);
                final String name = jsonObject.getString("name");

                // Saving and displaying the name are posted to the UI thread because the views may
                // only be touched there.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	 prefHelper.setFbName(name);
                    	 helloText.setText(name);
                    }
                });
          
            } catch (JSONException e) {
                Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
        }
    }

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        	
        }
        
        /**
         * The stored name is cleared first; the greeting then shows fbName only if the helper
         * still returns a name, and is emptied otherwise.
         */
        public void onLogoutFinish() {
        	prefHelper.setFbName(null); 
        
        	helloText.setText(prefHelper.getFbName()!=null?fbName:null);
        }
    }
    
    /**
     * Managed dialogs are created once per id, so this query runs on the first showDialog(0) of an
     * instance; options is not cleared before it is filled.
     */
    protected Dialog onCreateDialog(int id) {
    	   
    		Cursor c_areaNames;
    		c_areaNames = helper.getAllAreaNames(db);
    		
    		if(c_areaNames.moveToFirst()){
    			do {
    				 options.add(
    						 c_areaNames.getString(0));
    				 
    			} while(c_areaNames.moveToNext());
    		}
    		
    		c_areaNames.close();
    		// The shared db is closed here, so later use must reopen it, as getAreaIdByShortAddr
    		// does.
    		db.close();

    	final String []optionArr = new String[options.size()];
    	
    	for(int i=0;i<optionArr.length;i++){
    		optionArr[i] = options.get(i);
    	}
    	// Preselects the stored list index in the single-choice list.
    	int tag =manualAreaTag;
    	
    	return new AlertDialog.Builder(SettingActivity.this)
        .setTitle(getResources().getString(R.string.set_location))
        .setSingleChoiceItems(optionArr,tag,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A pick only updates the pending name and index; nothing is stored until the
                    // positive button is pressed.
                    manualAreaName =optionArr[whichButton];
                	manualAreaTag_temp = whichButton;
                }
        })
        .setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	loc_text.setText(manualAreaName);
                	
                	// Confirming without picking stores the name and tag loaded from preferences
                	// again.
                	if(manualAreaName != null) {
                		String areaId = getAreaIdByShortAddr(manualAreaName);
                		
                		prefHelper.setArea(areaId);
                		prefHelper.setAreaName(manualAreaName); 
                    	prefHelper.setAreaNameTag(manualAreaTag_temp);
                	}
                			
                }
        })
        .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                   // nothing to do on cancel
                }
        })
        .create();
    	
    }
    
	/**
	 * Reopens the database, loads all area names and returns the id of the first listed area whose
	 * name occurs inside shortAddr, or null if none occurs. Every return path closes the database.
	 */
	public String getAreaIdByShortAddr(String shortAddr){
		
		Cursor c_areaNames;
		db = helper.getWritableDatabase();
		c_areaNames = helper.getAllAreaNames(db);
		List<String>	areaList = new ArrayList<String>();
		if(c_areaNames.moveToFirst()){
		do {
				 areaList.add(
						 c_areaNames.getString(0));
				 
			} while(c_areaNames.moveToNext());
			}
		
		c_areaNames.close();
	
		// A name containing "北" that is no area of its own is mapped to "台北" before matching.
		if(shortAddr.indexOf("北")!=-1 && !areaList.contains(shortAddr)){
			shortAddr ="台北";
		}
		for(int i = 0; i < areaList.size(); i++){
		
			// Matching is by substring, so when several area names occur in shortAddr the order
			// from getAllAreaNames decides which one is used.
			if(shortAddr.indexOf(areaList.get(i))!=-1){
			
				Cursor c = helper.getAreaIdByName(db,		
					areaList.get(i)
					);
				// Only the first row's first column is taken; if the id query returns no rows the
				// search moves on to the next area name.
				if(c.moveToFirst()){
					String string = c.getString(0);
					c.close();
					db.close();
					return string;
				}
				c.close();
			
			}
		}
		db.close();
		return null;
	}
	
}
