/*
 * Creates the movie database schema and holds every read and write the screens use, each taking an
 * already open db so one connection can serve several calls. Movie data arrives as JSON and is
 * stored through insertMovie, insertShowtime and insertTheaterShowtime, while the lookup tables
 * are filled by insert-or-replace on id. Reads return cursors whose column order is fixed by the
 * projection each method builds, and callers read columns by those indexes. Ids are TEXT
 * throughout, so sorts on them cast to integer first.
 */
package com.mm.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 負責建立資料庫與存取資料表；呼叫端以getWritableDatabase()取得db後傳入各方法，
 * 回傳的Cursor由呼叫端關閉
 */
public class DatabaseHelper extends SQLiteOpenHelper implements DBConstants {
	
	/**
	 * getBasicMovies的欄位，順序為圖片、中文名、英文名、上映日期、喜歡數、不喜歡數、id
	 */
	public static final String[] BASIC_MOVIE_COLUMNS = { COL_PIC_URL, COL_MAIN_NAME,
			COL_SUB_NAME, COL_DATE, COL_FAN_NUMBER, COL_HATER_NUMBER, COL_ID };
	
	/**
	 * getMovieShowtimes的欄位名稱，順序為電影院名稱、類型、更新日期、時刻(JSON陣列)
	 */
	public static final String[] MOVIE_SHOWTIMES = { COL_NAME, COL_TYPE_LIST,
			COL_UPDATE_DATE, COL_TIME_LIST };
	
	/**
	 * getMovie的欄位
	 */
	private static final String[] MOVIE_COLUMNS = { COL_ID, COL_MAIN_NAME, COL_SUB_NAME,
			COL_DATE, COL_LENGTH, COL_GENRE_LIST, COL_DIRECTORS, COL_ACTORS, COL_COMPANIES,
			COL_LINK_LIST, COL_STORY, COL_GATE, COL_PIC_URL, COL_FAN_NUMBER, COL_HATER_NUMBER };
	
	/**
	 * 建構子
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		// Passing DATABASE_VERSION lets SQLiteOpenHelper call onCreate for a new file and
		// onUpgrade when the stored version is lower.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created. CLICK_NUM gets only a default here,
		// and insertMovie never writes it.
		db.execSQL("CREATE TABLE " + TABLE_MOVIE + " ("
				+ COL_ID + " TEXT PRIMARY KEY, "
				+ COL_MAIN_NAME + " TEXT, "
				+ COL_SUB_NAME + " TEXT, "
				+ COL_DATE + " INTEGER, "
				+ COL_LENGTH + " TEXT, "
				+ COL_GENRE_LIST + " TEXT, "
				+ COL_DIRECTORS + " TEXT, "
				+ COL_ACTORS + " TEXT, "
				+ COL_COMPANIES + " TEXT, "
				+ COL_LINK_LIST + " TEXT, "
				+ COL_STORY + " TEXT, "
				+ COL_GATE + " TEXT, "
				+ COL_PIC_URL + " TEXT, "
				+ COL_FAN_NUMBER + " INTEGER DEFAULT 0, "
				+ COL_HATER_NUMBER + " INTEGER DEFAULT 0, "
				+ COL_CLICK_NUM + " INTEGER DEFAULT 0)");
		
		db.execSQL("CREATE TABLE " + TABLE_AREA + " ("
				+ COL_ID + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT)");
		
		db.execSQL("CREATE TABLE " + TABLE_GENRE + " ("
				+ COL_ID + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT)");
		
		db.execSQL("CREATE TABLE " + TABLE_MOVIE_TYPE + " ("
				+ COL_ID + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT, "
				+ COL_EN_NAME + " TEXT)");
		
		// areaId is TEXT and is matched as a string against the id callers pass, such as the
		// default "0".
		db.execSQL("CREATE TABLE " + TABLE_THEATER + " ("
				+ COL_ID + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT, "
				+ COL_ADDRESS + " TEXT, "
				+ COL_PHONE + " TEXT, "
				+ COL_AREA_ID + " TEXT)");
		
		// 一部電影在一家電影院一筆
		db.execSQL("CREATE TABLE " + TABLE_SHOWTIME + " ("
				+ COL_MOVIE + " TEXT, "
				+ COL_THEATER + " TEXT, "
				+ COL_TYPE_LIST + " TEXT, "
				+ COL_UPDATE_DATE + " TEXT, "
				+ COL_TIME_LIST + " TEXT, "
				+ "PRIMARY KEY (" + COL_MOVIE + ", " + COL_THEATER + "))");
		
		// 一家電影院的一部電影一筆
		db.execSQL("CREATE TABLE " + TABLE_THEATER_SHOWTIME + " ("
				+ COL_THEATER + " TEXT, "
				+ COL_MOVIE + " TEXT, "
				+ COL_TYPE_LIST + " TEXT, "
				+ COL_UPDATE_DATE + " TEXT, "
				+ COL_TIME_LIST + " TEXT, "
				+ "PRIMARY KEY (" + COL_THEATER + ", " + COL_MOVIE + "))");
		
		// TrackingList has no key, so the same name and type can be stored more than once.
		db.execSQL("CREATE TABLE " + TABLE_TRACKING_LIST + " ("
				+ COL_NAME + " TEXT, "
				+ COL_TYPE + " TEXT)");
	}
	
	/**
	 * Drops all eight tables whatever the old and new versions are, then rebuilds the empty
	 * schema, so every stored row is lost on an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String[] tables = { TABLE_MOVIE, TABLE_AREA, TABLE_GENRE, TABLE_MOVIE_TYPE,
				TABLE_THEATER, TABLE_SHOWTIME, TABLE_THEATER_SHOWTIME, TABLE_TRACKING_LIST };
		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
	
	/* ---------------- Movie ---------------- */
	
	/**
	 * 取得所有電影的基本資料，欄位為BASIC_MOVIE_COLUMNS
	 * @param db
	 * @param orderBy null或"date"、"fanNumber"、"haterNumber"，皆由大到小排序；其他值不排序
	 * @return Cursor
	 */
	public Cursor getBasicMovies(SQLiteDatabase db, String orderBy) {
		// orderBy reaches the SQL only after it equals one of the three fixed column names; any
		// other text leaves the order unset. CAST makes the sort numeric even for values held as
		// text, so descending puts 10 before 9 rather than "9" before "10".
		String order = null;
		if (COL_DATE.equals(orderBy) || COL_FAN_NUMBER.equals(orderBy)
				|| COL_HATER_NUMBER.equals(orderBy)) {
			order = "CAST(" + orderBy + " AS INTEGER) DESC";
		}
		return db.query(TABLE_MOVIE, BASIC_MOVIE_COLUMNS, null, null, null, null, order);
	}
	
	/**
	 * 取得一部電影的完整資料，以欄位名稱讀取
	 * @param db
	 * @param id 電影id
	 * @return Cursor
	 */
	public Cursor getMovie(SQLiteDatabase db, String id) {
		return db.query(TABLE_MOVIE, MOVIE_COLUMNS, COL_ID + " = ?",
				new String[] { id }, null, null, null);
	}
	
	/**
	 * 存入伺服器傳來的電影；id已存在時更新資料並保留CLICK_NUM
	 * @param db
	 * @param movie 伺服器的電影JSON
	 * @throws JSONException 沒有id時拋出
	 */
	public void insertMovie(SQLiteDatabase db, JSONObject movie) throws JSONException {
		// getString throws JSONException when id is missing, before anything is written.
		String id = movie.getString(COL_ID);
		
		ContentValues values = new ContentValues();
		values.put(COL_MAIN_NAME, optText(movie, COL_MAIN_NAME));
		values.put(COL_SUB_NAME, optText(movie, COL_SUB_NAME));
		// optLong turns a numeric string into a number; a value that cannot be parsed becomes 0.
		if (movie.has(COL_DATE) && !movie.isNull(COL_DATE)) {
			values.put(COL_DATE, movie.optLong(COL_DATE));
		} else {
			values.putNull(COL_DATE);
		}
		values.put(COL_LENGTH, optText(movie, COL_LENGTH));
		values.put(COL_GENRE_LIST, optText(movie, COL_GENRE_LIST));
		values.put(COL_DIRECTORS, optText(movie, COL_DIRECTORS));
		values.put(COL_ACTORS, optText(movie, COL_ACTORS));
		values.put(COL_COMPANIES, optText(movie, COL_COMPANIES));
		values.put(COL_LINK_LIST, optText(movie, COL_LINK_LIST));
		values.put(COL_STORY, optText(movie, COL_STORY));
		values.put(COL_GATE, optText(movie, COL_GATE));
		values.put(COL_PIC_URL, optText(movie, COL_PIC_URL));
		values.put(COL_FAN_NUMBER, movie.optLong(COL_FAN_NUMBER, 0));
		values.put(COL_HATER_NUMBER, movie.optLong(COL_HATER_NUMBER, 0));
		
		// 先更新，沒有這部電影才新增，這樣CLICK_NUM會保留
		int updated = db.update(TABLE_MOVIE, values, COL_ID + " = ?", new String[] { id });
		// An insert with CONFLICT_REPLACE would delete the old row and reset CLICK_NUM to its
		// default 0. The id is added only for the insert, since the update already matches by it.
		if (updated == 0) {
			values.put(COL_ID, id);
			db.insert(TABLE_MOVIE, null, values);
		}
	}
	
	/**
	 * JSON的字串值，沒有或為null時回傳null
	 */
	private static String optText(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so both become SQL NULL; any
		// other value, numbers included, comes back as text.
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}
	
	/**
	 * 更新電影的喜歡與不喜歡數
	 * @param db
	 * @param id 電影id
	 * @param comment {喜歡數, 不喜歡數}
	 * @return 更新的筆數
	 */
	public int updateMovieComment(SQLiteDatabase db, String id, String[] comment) {
		// Null or short input returns 0 without touching the database, and elements past the
		// second are ignored. The counts are stored as given, strings into INTEGER columns.
		if (comment == null || comment.length < 2) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put(COL_FAN_NUMBER, comment[0]);
		values.put(COL_HATER_NUMBER, comment[1]);
		return db.update(TABLE_MOVIE, values, COL_ID + " = ?", new String[] { id });
	}
	
	/**
	 * 刪除電影與它在Showtime的時刻
	 * @param db
	 * @param id 電影id
	 * @return 刪除的電影筆數
	 */
	public int deleteMovie(SQLiteDatabase db, String id) {
		// Showtime rows go first, so none is left naming the deleted movie.
		db.delete(TABLE_SHOWTIME, COL_MOVIE + " = ?", new String[] { id });
		return db.delete(TABLE_MOVIE, COL_ID + " = ?", new String[] { id });
	}
	
	/**
	 * 對戰用：0 mainName, 1 subName, 2 picUrl
	 */
	public Cursor getPKMvById(SQLiteDatabase db, String id) {
		return db.query(TABLE_MOVIE, new String[] { COL_MAIN_NAME, COL_SUB_NAME, COL_PIC_URL },
				COL_ID + " = ?", new String[] { id }, null, null, null);
	}
	
	/**
	 * 0 id, 1 mainName
	 */
	public Cursor getMvNameById(SQLiteDatabase db, String id) {
		return db.query(TABLE_MOVIE, new String[] { COL_ID, COL_MAIN_NAME },
				COL_ID + " = ?", new String[] { id }, null, null, null);
	}
	
	/**
	 * 0 mainName, 1 picUrl
	 */
	public Cursor getMovieNameAndPic(SQLiteDatabase db, String id) {
		return db.query(TABLE_MOVIE, new String[] { COL_MAIN_NAME, COL_PIC_URL },
				COL_ID + " = ?", new String[] { id }, null, null, null);
	}
	
	/**
	 * 所有電影：0 mainName, 1 id, 2 subName
	 */
	public Cursor getAllMvNameId(SQLiteDatabase db) {
		return db.query(TABLE_MOVIE, new String[] { COL_MAIN_NAME, COL_ID, COL_SUB_NAME },
				null, null, null, null, null);
	}
	
	/**
	 * 0 mainName
	 */
	public Cursor getMovieNameByMvId(SQLiteDatabase db, String id) {
		return db.query(TABLE_MOVIE, new String[] { COL_MAIN_NAME },
				COL_ID + " = ?", new String[] { id }, null, null, null);
	}
	
	/**
	 * 以中文名找電影：0 id
	 */
	public Cursor getMovieIdByName(SQLiteDatabase db, String name) {
		return db.query(TABLE_MOVIE, new String[] { COL_ID },
				COL_MAIN_NAME + " = ?", new String[] { name }, null, null, null);
	}
	
	/**
	 * 所有電影的id：0 id
	 */
	public Cursor getAllMvIds(SQLiteDatabase db) {
		return db.query(TABLE_MOVIE, new String[] { COL_ID }, null, null, null, null, null);
	}
	
	/**
	 * 找出導演("0")、演員("1")或類型("2")包含任一名稱的電影：0 mainName, 1 subName, 2 id
	 * @param db
	 * @param names 追蹤的名稱
	 * @param type 追蹤類型
	 * @return Cursor，沒有名稱或類型不明時沒有資料
	 */
	public Cursor getMvByTarAndType(SQLiteDatabase db, String[] names, String type) {
		String column = null;
		if (TRACKING_TYPE_DIRECTOR.equals(type)) {
			column = COL_DIRECTORS;
		} else if (TRACKING_TYPE_ACTOR.equals(type)) {
			column = COL_ACTORS;
		} else if (TRACKING_TYPE_GENRE.equals(type)) {
			column = COL_GENRE_LIST;
		}
		
		String[] columns = new String[] { COL_MAIN_NAME, COL_SUB_NAME, COL_ID };
		if (column == null || names == null || names.length == 0) {
			// The always-false "0" selection still yields a cursor with the three columns, so
			// callers read and close it the same way when nothing matches.
			return db.query(TABLE_MOVIE, columns, "0", null, null, null, null);
		}
		
		// 每個名稱一個參數，以OR串接；% 與 _ 跳脫成一般字元
		StringBuilder selection = new StringBuilder();
		String[] args = new String[names.length];
		// Example: names {"Lee", "5_0"} with type "1" build "actors LIKE '%' || ? || '%' ESCAPE
		// '\' OR actors LIKE ..." with args {"Lee", "5\_0"}, matching any actors text that
		// contains either name. A null name becomes "", which matches every row whose column is
		// not null.
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				selection.append(" OR ");
			}
			selection.append(column).append(" LIKE '%' || ? || '%' ESCAPE '\\'");
			args[i] = escapeLike(names[i] == null ? "" : names[i]);
		}
		return db.query(TABLE_MOVIE, columns, selection.toString(), args, null, null,
				"CAST(" + COL_DATE + " AS INTEGER) DESC");
	}
	
	private static String escapeLike(String s) {
		// Backslash is doubled first so the backslashes added for % and _ are not doubled again:
		// "a_b%" becomes "a\_b\%".
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/* ---------------- Area、Genre、MovieType ---------------- */
	
	/**
	 * 新增地區，id已存在時取代
	 */
	public long insertArea(SQLiteDatabase db, String id, String name) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_NAME, name);
		// CONFLICT_REPLACE deletes any row with the same id and inserts the new one; the result is
		// the new row id, or -1 on failure.
		return db.insertWithOnConflict(TABLE_AREA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 所有地區名稱，依id排序：0 name
	 */
	public Cursor getAllAreaNames(SQLiteDatabase db) {
		// Ids are TEXT, so a plain sort would put "10" before "2"; the cast sorts them
		// numerically, and the second key orders ids that cast to the same number.
		return db.query(TABLE_AREA, new String[] { COL_NAME }, null, null, null, null,
				"CAST(" + COL_ID + " AS INTEGER), " + COL_ID);
	}
	
	/**
	 * 以地區名稱找id：0 id
	 */
	public Cursor getAreaIdByName(SQLiteDatabase db, String name) {
		return db.query(TABLE_AREA, new String[] { COL_ID },
				COL_NAME + " = ?", new String[] { name }, null, null, null);
	}
	
	/**
	 * 新增電影類型，id已存在時取代
	 */
	public long insertGenre(SQLiteDatabase db, String id, String name) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_NAME, name);
		return db.insertWithOnConflict(TABLE_GENRE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 所有類型名稱，依id排序：0 name
	 */
	public Cursor getAllGenreNames(SQLiteDatabase db) {
		return db.query(TABLE_GENRE, new String[] { COL_NAME }, null, null, null, null,
				"CAST(" + COL_ID + " AS INTEGER), " + COL_ID);
	}
	
	/**
	 * 新增播放類型(數位、3D...)，id已存在時取代
	 */
	public long insertMovieType(SQLiteDatabase db, String id, String name, String enName) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_NAME, name);
		values.put(COL_EN_NAME, enName);
		return db.insertWithOnConflict(TABLE_MOVIE_TYPE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/* ---------------- Theater ---------------- */
	
	/**
	 * 新增電影院，id已存在時取代
	 * @param db
	 * @param theater {id, name, address, phone}
	 * @param areaId 地區id
	 * @return row id，資料不足時-1
	 */
	public long insertTheater(SQLiteDatabase db, String[] theater, String areaId) {
		// Needs at least an id and a name, with a non-blank id; address and phone are optional.
		// Example: {" 12 ", "X"} stores id "12", name "X", and null address and phone.
		if (theater == null || theater.length < 2 || theater[0].trim().length() == 0) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(COL_ID, theater[0].trim());
		values.put(COL_NAME, theater[1].trim());
		values.put(COL_ADDRESS, theater.length > 2 ? theater[2].trim() : null);
		values.put(COL_PHONE, theater.length > 3 ? theater[3].trim() : null);
		values.put(COL_AREA_ID, areaId);
		return db.insertWithOnConflict(TABLE_THEATER, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 某地區的電影院：0 name, 1 address, 2 id
	 */
	public Cursor getTheatersByArea(SQLiteDatabase db, String areaId) {
		// Column order matches what TheaterListActivity reads: 0 name, 1 address, 2 id.
		return db.query(TABLE_THEATER, new String[] { COL_NAME, COL_ADDRESS, COL_ID },
				COL_AREA_ID + " = ?", new String[] { areaId }, null, null,
				"CAST(" + COL_ID + " AS INTEGER), " + COL_ID);
	}
	
	/**
	 * 所有電影院：0 name, 1 address, 2 id
	 */
	public Cursor getAllTheaters(SQLiteDatabase db) {
		return db.query(TABLE_THEATER, new String[] { COL_NAME, COL_ADDRESS, COL_ID }, null, null,
				null, null, "CAST(" + COL_ID + " AS INTEGER), " + COL_ID);
	}
	
	/**
	 * 以電影院名稱找資料：0 name, 1 address, 2 phone, 3 id
	 */
	public Cursor getTheaterInfoByName(SQLiteDatabase db, String name) {
		return db.query(TABLE_THEATER, new String[] { COL_NAME, COL_ADDRESS, COL_PHONE, COL_ID },
				COL_NAME + " = ?", new String[] { name }, null, null, null);
	}
	
	/**
	 * 0 name
	 */
	public Cursor getThNameById(SQLiteDatabase db, String id) {
		return db.query(TABLE_THEATER, new String[] { COL_NAME },
				COL_ID + " = ?", new String[] { id }, null, null, null);
	}
	
	/**
	 * 電影院資料：0 name, 1 address, 2 phone；id為null時沒有資料
	 */
	public Cursor getTheaterById(SQLiteDatabase db, String thId) {
		String[] columns = new String[] { COL_NAME, COL_ADDRESS, COL_PHONE };
		if (thId == null) {
			// Returns an empty cursor with the same columns instead of binding null, so callers
			// only see moveToFirst return false.
			return db.query(TABLE_THEATER, columns, "0", null, null, null, null);
		}
		return db.query(TABLE_THEATER, columns, COL_ID + " = ?", new String[] { thId },
				null, null, null);
	}
	
	/* ---------------- Showtime ---------------- */
	
	/**
	 * 存入一部電影在一家電影院的時刻，同一家電影院已有資料時取代
	 * @param db
	 * @param mvId 電影id
	 * @param showtime {"theater", "typeList", "updateDate", "timeList"}
	 * @return row id
	 */
	public long insertShowtime(SQLiteDatabase db, String mvId, JSONObject showtime) {
		ContentValues values = new ContentValues();
		values.put(COL_MOVIE, mvId);
		// optString yields "" for a missing theater or updateDate; with the (movie, theater) key,
		// a second call for the same pair replaces the first row.
		values.put(COL_THEATER, showtime.optString(COL_THEATER));
		values.put(COL_TYPE_LIST, arrayText(showtime, COL_TYPE_LIST));
		values.put(COL_UPDATE_DATE, showtime.optString(COL_UPDATE_DATE));
		values.put(COL_TIME_LIST, arrayText(showtime, COL_TIME_LIST));
		return db.insertWithOnConflict(TABLE_SHOWTIME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 刪除一部電影的所有時刻
	 */
	public int deleteShowtimes(SQLiteDatabase db, String mvId) {
		return db.delete(TABLE_SHOWTIME, COL_MOVIE + " = ?", new String[] { mvId });
	}
	
	/**
	 * 一部電影在某地區電影院的時刻，欄位名稱為MOVIE_SHOWTIMES，依電影院名稱排序
	 * @param db
	 * @param mvId 電影id
	 * @param areaId 地區id
	 * @return Cursor
	 */
	public Cursor getMovieShowtimes(SQLiteDatabase db, String mvId, String areaId) {
		// The join keeps only showtimes whose theater is in the Theater table and in the given
		// area. The aliases give the result the names in MOVIE_SHOWTIMES, so callers can look
		// columns up by those names.
		String sql = "SELECT t." + COL_NAME + " AS " + MOVIE_SHOWTIMES[0]
				+ ", s." + COL_TYPE_LIST + " AS " + MOVIE_SHOWTIMES[1]
				+ ", s." + COL_UPDATE_DATE + " AS " + MOVIE_SHOWTIMES[2]
				+ ", s." + COL_TIME_LIST + " AS " + MOVIE_SHOWTIMES[3]
				+ " FROM " + TABLE_SHOWTIME + " s JOIN " + TABLE_THEATER + " t"
				+ " ON s." + COL_THEATER + " = t." + COL_ID
				+ " WHERE s." + COL_MOVIE + " = ? AND t." + COL_AREA_ID + " = ?"
				+ " ORDER BY t." + COL_NAME;
		return db.rawQuery(sql, new String[] { mvId, areaId });
	}
	
	/**
	 * 存入一家電影院的一部電影時刻，同一部電影已有資料時取代
	 * @param db
	 * @param thId 電影院id
	 * @param showtime {"movie", "typeList", "updateDate", "timeList"}
	 * @return row id
	 */
	public long insertTheaterShowtime(SQLiteDatabase db, String thId, JSONObject showtime) {
		ContentValues values = new ContentValues();
		values.put(COL_THEATER, thId);
		values.put(COL_MOVIE, showtime.optString(COL_MOVIE));
		values.put(COL_TYPE_LIST, arrayText(showtime, COL_TYPE_LIST));
		values.put(COL_UPDATE_DATE, showtime.optString(COL_UPDATE_DATE));
		values.put(COL_TIME_LIST, arrayText(showtime, COL_TIME_LIST));
		return db.insertWithOnConflict(TABLE_THEATER_SHOWTIME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 刪除一家電影院的所有時刻
	 */
	public int deleteTheaterShowtimes(SQLiteDatabase db, String thId) {
		return db.delete(TABLE_THEATER_SHOWTIME, COL_THEATER + " = ?", new String[] { thId });
	}
	
	/**
	 * 一家電影院的時刻：movie, typeList, updateDate, timeList，依伺服器的順序
	 */
	public Cursor getShowtimesByThId(SQLiteDatabase db, String thId) {
		// rowid follows insertion order; a row replaced through insertTheaterShowtime is inserted
		// anew and sorts by its new rowid.
		return db.query(TABLE_THEATER_SHOWTIME,
				new String[] { COL_MOVIE, COL_TYPE_LIST, COL_UPDATE_DATE, COL_TIME_LIST },
				COL_THEATER + " = ?", new String[] { thId }, null, null, "rowid");
	}
	
	/**
	 * JSON陣列轉成文字，如 "[1,3]"；不是陣列時取字串，沒有時為 "[]"
	 */
	private static String arrayText(JSONObject json, String key) {
		// Examples: an array [1,3] becomes "[1,3]"; a string "1,3" is kept as "1,3"; a missing key
		// gives "[]".
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			return array.toString();
		}
		return json.optString(key, "[]");
	}
	
	/* ---------------- TrackingList ---------------- */
	
	/**
	 * 某類型的追蹤名單，依加入順序：0 name
	 */
	public Cursor getTrackingListByType(SQLiteDatabase db, String type) {
		return db.query(TABLE_TRACKING_LIST, new String[] { COL_NAME },
				COL_TYPE + " = ?", new String[] { type }, null, null, "rowid");
	}
	
	/**
	 * 新增追蹤名稱
	 */
	public long insertTrackingList(SQLiteDatabase db, String name, String type) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, name);
		values.put(COL_TYPE, type);
		// Plain insert with no duplicate check; the result is the row id, or -1 on failure.
		return db.insert(TABLE_TRACKING_LIST, null, values);
	}
	
	/**
	 * 刪除某類型的所有追蹤名稱
	 */
	public int deleteTrackingListByType(SQLiteDatabase db, String type) {
		return db.delete(TABLE_TRACKING_LIST, COL_TYPE + " = ?", new String[] { type });
	}
	
	/**
	 * 刪除某類型的一個追蹤名稱
	 */
	public int deleteTrackingListByTarAndType(SQLiteDatabase db, String name, String type) {
		// Removes every row with that name and type, duplicates included.
		return db.delete(TABLE_TRACKING_LIST, COL_NAME + " = ? AND " + COL_TYPE + " = ?",
				new String[] { name, type });
	}
}
