/*
 * Names shared by DatabaseHelper: the database file and version, the eight table names, their
 * column names, and the codes stored in TrackingList's type column. DatabaseHelper implements this
 * interface so it uses the names unqualified.
 */
package com.mm.helper;

/**
 * 資料庫的名稱、版本、資料表與欄位名稱
 */
public interface DBConstants {
	
	public static final String DATABASE_NAME = "movie.db";
	/**
	 * Raising this makes DatabaseHelper.onUpgrade drop every table and rebuild the schema, losing
	 * all stored rows.
	 */
	public static final int DATABASE_VERSION = 1;
	
	/* 資料表 */
	public static final String TABLE_MOVIE = "Movie";
	public static final String TABLE_AREA = "Area";
	public static final String TABLE_GENRE = "Genre";
	public static final String TABLE_MOVIE_TYPE = "MovieType";
	public static final String TABLE_THEATER = "Theater";
	public static final String TABLE_SHOWTIME = "Showtime";
	public static final String TABLE_THEATER_SHOWTIME = "TheaterShowtime";
	public static final String TABLE_TRACKING_LIST = "TrackingList";
	
	/* 共用欄位 */
	public static final String COL_ID = "id";
	/**
	 * Used by several tables; COL_NAME is also the alias for the theater name in
	 * getMovieShowtimes.
	 */
	public static final String COL_NAME = "name";
	
	/* Movie */
	public static final String COL_MAIN_NAME = "mainName";
	public static final String COL_SUB_NAME = "subName";
	public static final String COL_DATE = "date";
	public static final String COL_LENGTH = "length";
	public static final String COL_GENRE_LIST = "genreList";
	public static final String COL_DIRECTORS = "directors";
	public static final String COL_ACTORS = "actors";
	public static final String COL_COMPANIES = "companies";
	public static final String COL_LINK_LIST = "linkList";
	public static final String COL_STORY = "story";
	public static final String COL_GATE = "gate";
	public static final String COL_PIC_URL = "picUrl";
	public static final String COL_FAN_NUMBER = "fanNumber";
	public static final String COL_HATER_NUMBER = "haterNumber";
	public static final String COL_CLICK_NUM = "CLICK_NUM";
	
	/* MovieType */
	public static final String COL_EN_NAME = "enName";
	
	/* Theater */
	public static final String COL_ADDRESS = "address";
	public static final String COL_PHONE = "phone";
	public static final String COL_AREA_ID = "areaId";
	
	/* Showtime、TheaterShowtime */
	public static final String COL_MOVIE = "movie";
	/**
	 * Showtime and TheaterShowtime hold the same columns and differ only in the order of their
	 * primary key.
	 */
	public static final String COL_THEATER = "theater";
	public static final String COL_TYPE_LIST = "typeList";
	public static final String COL_UPDATE_DATE = "updateDate";
	public static final String COL_TIME_LIST = "timeList";
	
	/* TrackingList */
	public static final String COL_TYPE = "type";
	
	/* TrackingList 的 type */
	public static final String TRACKING_TYPE_DIRECTOR = "0";
	/**
	 * Kept as strings because TrackingList.type is a TEXT column and getMvByTarAndType matches
	 * them with equals.
	 */
	public static final String TRACKING_TYPE_ACTOR = "1";
	public static final String TRACKING_TYPE_GENRE = "2";
}
