/*
 * Reads and writes the app's settings in one private SharedPreferences file, each setting under
 * its own key, through typed getters and setters. When a key was never written, each getter
 * returns a fixed default: true for the first-run and instruction flags, null for strings and the
 * update date, and -1 for the menu index. Every setter calls commit(), so the value is stored
 * before the setter returns and can be read back at once. The string and date setters remove the
 * key when given null, so the getter returns its default again.
 */
package com.mm.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * 負責存取應用程式的設定
 */
public class SharedPreferencesHelper {
	
	/**
	 * The file name every instance opens. If it changes, the settings already stored under the old
	 * name are no longer read.
	 */
	private static final String PREF_NAME = "com.mm.preferences";
	
	private static final String KEY_FIRST_TIME = "firstTime";
	/**
	 * This is only a prefix. The screen name is appended to it, so each screen keeps its own flag,
	 * for example instruction_MovieListActivity.
	 */
	private static final String KEY_INSTRUCTION = "instruction_";
	private static final String KEY_COMPLETE_UPDATE_DATE = "completeUpdateDate";
	private static final String KEY_MV_LIST_ORDER_BY = "mvListOrderBy";
	private static final String KEY_AREA = "area";
	private static final String KEY_AREA_NAME = "areaName";
	private static final String KEY_AREA_NAME_TAG = "areaNameTag";
	private static final String KEY_FB_NAME = "fbName";
	
	/**
	 * 建構子
	 * @param context
	 */
	public SharedPreferencesHelper(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * 是否第一次開啟，沒設定過為true
	 */
	public boolean isFirstTime() {
		return pref.getBoolean(KEY_FIRST_TIME, true);
	}
	
	public void setFirstTime(boolean firstTime) {
		pref.edit().putBoolean(KEY_FIRST_TIME, firstTime).commit();
	}
	
	/**
	 * 是否顯示某畫面的說明，沒設定過為true
	 * @param screenName 畫面名稱，如Activity的simple class name
	 */
	public boolean isInstruction(String screenName) {
		return pref.getBoolean(KEY_INSTRUCTION + screenName, true);
	}
	
	public void setInstruction(String screenName, boolean show) {
		pref.edit().putBoolean(KEY_INSTRUCTION + screenName, show).commit();
	}
	
	/**
	 * 上次完成更新電影的時間，沒有時為null
	 */
	public Date getCompleteUpdateDate() {
		// contains() is checked first because getLong needs a default. Without this check, a date
		// that was never set would come back as the epoch (0 ms) instead of null.
		if (!pref.contains(KEY_COMPLETE_UPDATE_DATE)) {
			return null;
		}
		return new Date(pref.getLong(KEY_COMPLETE_UPDATE_DATE, 0));
	}
	
	/**
	 * @param date 完成更新的時間，null時清除
	 */
	public void setCompleteUpdateDate(Date date) {
		if (date == null) {
			pref.edit().remove(KEY_COMPLETE_UPDATE_DATE).commit();
		} else {
			// The date is stored as milliseconds since the epoch, so the getter's new Date(ms)
			// restores the same instant.
			pref.edit().putLong(KEY_COMPLETE_UPDATE_DATE, date.getTime()).commit();
		}
	}
	
	/**
	 * 電影列表的排序欄位，沒有時為null
	 */
	public String getMvListOrderBy() {
		return pref.getString(KEY_MV_LIST_ORDER_BY, null);
	}
	
	public void setMvListOrderBy(String orderBy) {
		putString(KEY_MV_LIST_ORDER_BY, orderBy);
	}
	
	/**
	 * 地區id，沒有時為null
	 */
	public String getArea() {
		return pref.getString(KEY_AREA, null);
	}
	
	/**
	 * @param areaId 地區id，null時清除
	 */
	public void setArea(String areaId) {
		putString(KEY_AREA, areaId);
	}
	
	/**
	 * 地區名稱，沒有時為null
	 */
	public String getAreaName() {
		return pref.getString(KEY_AREA_NAME, null);
	}
	
	public void setAreaName(String areaName) {
		putString(KEY_AREA_NAME, areaName);
	}
	
	/**
	 * 地區在選單中的位置，沒有時為-1
	 */
	public int getAreaNameTag() {
		return pref.getInt(KEY_AREA_NAME_TAG, -1);
	}
	
	public void setAreaNameTag(int tag) {
		pref.edit().putInt(KEY_AREA_NAME_TAG, tag).commit();
	}
	
	/**
	 * Facebook名稱，沒有時為null
	 */
	public String getFbName() {
		return pref.getString(KEY_FB_NAME, null);
	}
	
	public void setFbName(String fbName) {
		putString(KEY_FB_NAME, fbName);
	}
	
	/**
	 * 存入字串，null時移除
	 */
	private void putString(String key, String value) {
		// A null value removes the key, so the matching getter returns its null default again.
		if (value == null) {
			pref.edit().remove(key).commit();
		} else {
			pref.edit().putString(key, value).commit();
		}
	}
	
	/**
	 * Set once in the constructor. Helpers built from different Contexts of the app open the same
	 * named file, which the tests rely on when they build one from an Activity and one from the
	 * application.
	 */
	private SharedPreferences pref;
}
