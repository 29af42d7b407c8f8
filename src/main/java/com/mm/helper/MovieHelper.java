/*
 * Maps bracketed, comma-separated type numbers to names from MOVIE_TYPE, and rounds doubles to
 * three decimals by formatting then reparsing.
 */
package com.mm.helper;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class MovieHelper {
	private static String TAG = "TEST";
	
	public static final String[] MOVIE_TYPE = {"", "數位", "中文", "3D", "IMAX"};
	
	/**
	 * 將以括號包住、逗號分隔的類型編號轉成以 ", " 串接的類型名稱
	 * @param movieTypes
	 * @return 類型名稱字串
	 */
	public static String convertMovieTypes(String movieTypes){
		int i;
		
		// Strips the first and last characters, so "[1,3]" yields tokens "1" and "3".
		String[] token = movieTypes.substring(1, movieTypes.length()-1 ).split(",");		
		String result = "";
		for( String str : token )
		{
			try {
				i = Integer.parseInt(str);				
				result += ", " + MOVIE_TYPE[i];
			} catch (NumberFormatException e) {
				Log.w( TAG, e.toString() );
			}
		}
		
		if( result != "" ){
			// Drops the leading ", ", giving "數位, 3D" for "[1,3]".
			result = result.substring( 2, result.length() );
		}
		
		return result;
	}
	
	/**
	 * 以不分組、小數點為 "." 的 DecimalFormat 格式化後再轉回 double，format 參數未使用
	 * @param d
	 * @param format
	 * @return 格式化後的數值
	 */
	public static double format(double d, String format){
		// US symbols keep "." for parseDouble; 2.34567 becomes 2.346.
		NumberFormat df = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
		
		return Double.parseDouble(df.format(d));
	}
}
