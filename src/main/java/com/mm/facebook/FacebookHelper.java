/*
 * Keeps one shared Facebook client, built from APP_ID, and static helpers that work on it.
 * getAccessToken first asks SessionStore to restore a saved session into that client and returns
 * the client's token only when restore returns true, otherwise null. authorizeCallback passes an
 * activity result's request code, result code and data on to the same client. login starts nothing
 * itself: it only builds an Intent for SettingActivity, which the caller must start.
 */
package com.mm.facebook;

import android.content.Context;
import android.content.Intent;

import com.mm.SettingActivity;

public class FacebookHelper {
	
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Every static method uses this one instance, so a session restored or authorized through any
	 * of them is seen by the others.
	 */
	private static final Facebook fb = new Facebook(APP_ID);
	
	public static final String ERR_NO_TOKEN = "請先登入Facebook！";
	public static final String[] PERMISSIONS = new String[] {  
        "user_about_me", "user_hometown", "user_birthday",
        "user_education_history", "friends_education_history",
        "user_groups", "user_groups", "friends_groups", "user_hometown",
        "user_interests", "user_likes", "friends_likes",
        "user_relationships", "friends_relationships",
        "user_relationship_details", "friends_relationship_details",
        "user_religion_politics", "friends_religion_politics",
        "user_status", "friends_status", "user_work_history",
        "friends_work_history", "email", "read_friendlists",
        "publish_stream", "read_stream", "user_photos", "user_checkins",
        "user_events" };
	
	private static final String TAG = "FACEBOOK";
	
	public static String getAccessToken(Context context) {
		boolean isLogin = SessionStore.restore(fb, context);
		
		return isLogin ? fb.getAccessToken() : null;
	}
	
	public static Intent login(Context context) {
		Intent intent = new Intent(context, SettingActivity.class);
		return intent;
	}
	
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		fb.authorizeCallback(requestCode, resultCode, data);
	}
	
	public static Facebook getFacebook() {
		return fb;
	}
}
