package com.mm.helper;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {
	
	public static final String DEFAULT = "EEE MMM dd HH:mm:ss zzz yyyy";
	public static final String DATE    = "yyyy-MM-dd";
	public static final String TIME    = "hh : mm aa";
	
	/**
	 * 格式化傳入的Date物件，回傳格式化的字串
	 * @param date 要格式化的Date物件
	 * @param formatType 格式化的樣子
	 * @return 格式化的字串
	 * @throws ParseException
	 */
	public static String format(Date date, String formatType) throws ParseException
	{
		// Formats in the device zone, the zone getMillisecond parses in and isNowTimeBefore
		// compares with.
		SimpleDateFormat sdf = new SimpleDateFormat(formatType);
		
		return sdf.format(date);
	}
    
    /**
     * 根據傳入的日期與時間，回傳指定日期與時間的總毫秒數
     * @param date 日期
     * @param time 時間
     * @return 毫秒數
     * @throws ParseException
     */
    public static long getMillisecond(String date, String time) throws ParseException
    {
    	// Parses in the device's default zone, like format; pattern example "2014-05-01 07 : 30
    	// PM". The "hh" and "aa" fields make the hour 12-based with an AM/PM marker.
    	SimpleDateFormat sdf = new SimpleDateFormat( DATE + " " + TIME );
    	return sdf.parse(date + " " + time).getTime();
    }

    /**
     * 判斷傳入的日期是否還沒。
     * 此比對只判斷月跟日
     * @param date
     * @return true 還沒, false 已經過了
     */
    public static boolean isNowMonthDateBefore(Date date)
    {
		Date now = new Date();
    	
    	// A later month is still ahead whatever its day; in the same month the day decides.
    	if (now.getMonth() <= date.getMonth()) {
			if (now.getMonth() < date.getMonth() || now.getDate() <= date.getDate()) {
				return true;
			}			
		}    	
    	return false;
    }
    
    /**
     * 判斷傳入的時間是否還沒 
     * @param time
     * @return true 還沒, false 已經過了
     */
    public static boolean isNowTimeBefore(Date time)
    {
    	Date now = new Date();
    	
    	try {
    		int HH = Integer.parseInt( format(time, "HH") );
    		// Hours 0 to 4 always count as not yet passed; later hours pass only once the current
    		// hour exceeds them.
    		if( HH > 4 ){
    			if (now.getHours() > HH) {
    				return false;	
    			}    				
    		}
    		
		} catch (Exception e) {
			Log.e("TEST", e.toString());
		}
    	return true;
    }
}
