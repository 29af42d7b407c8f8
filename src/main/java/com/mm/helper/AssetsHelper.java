/*
 * Loads seed data from text files in the app's assets into SQLite, reading each file line by line
 * as UTF-8 and passing the parsed fields to the matching DatabaseHelper insert method. Every
 * loader writes into the database object the caller passes in, and each closes its reader in a
 * finally block. A line that does not match its file's format throws a runtime index exception,
 * which stops that load partway through.
 */
package com.mm.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 負責讀取Assets資料夾下的檔案
 */
public class AssetsHelper {
	
	/**
	 * 建構子
	 * @param context
	 * @param dbHelper
	 */
	public AssetsHelper(Context context, DatabaseHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
	}
	
	/**
	 * 讀取電影院資料
	 * @param db DatabaseHelper的資料庫物件
	 * @throws IOException 讀取檔案可能會拋出IO例外
	 */
	public void loadTheaterData(SQLiteDatabase db)
			throws IOException {
		
		InputStream inputStream =
				context.getAssets().open("THEATERS.txt");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		
		String area = null;
		
		try {
			while(true) {
				String temp = reader.readLine();
				if(temp == null){
					break;
				} else {
					// Header lines containing "yyarea" set the current area to their second
					// space-separated token. The theater lines after a header are split on ", "
					// and stored under that area. Theater lines that come before any header are
					// stored with a null area.
					if(temp.indexOf("yyarea") != -1) {
						String[] areaSplit = temp.split(" ");
						area = areaSplit[1];
					
					} else {
						String[] theater = temp.split(", ");
						dbHelper.insertTheater(db,theater, area);
					}
				}
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * 讀取區域資料
	 * @param db DatabaseHelper的資料庫物件
	 * @throws IOException 讀取檔案可能會拋出IO例外
	 */
	public void loadAreaData(SQLiteDatabase db)
			throws IOException {
		
		InputStream inputStream =
				context.getAssets().open("AREAS.txt");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		
		try {
			while(true) {
				String temp = reader.readLine();
				if(temp == null){
					break;
				} else {
					// Expects "key = value" with a space on each side of the equals sign; a line
					// without it has no area[1] and throws.
					String[] area = temp.split(" = ");
					dbHelper.insertArea(db,area[0].trim(), area[1].trim());
				}
			}
		} finally {
			reader.close();
		}
	}
	

	/**
	 * 讀取電影類型資料
	 * @param db DatabaseHelper的資料庫物件
	 * @throws IOException 讀取檔案可能會拋出IO例外
	 */
	public void loadMovieTypeData(SQLiteDatabase db)
			throws IOException {
		
		InputStream inputStream =
				context.getAssets().open("MOVIETYPES.txt");
		
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		
		try {
			while(true) {
				String temp = reader.readLine();
				if(temp == null){
					break;
				} else {
					// Expects at least three space-separated fields; any extra tokens are ignored.
					String[] area = temp.split(" ");
					dbHelper.insertMovieType(db,area[0].trim(), area[1].trim(), area[2].trim());
				}
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * 讀取類型資料
	 * @param db DatabaseHelper的資料庫物件
	 * @throws IOException 讀取檔案可能會拋出IO例外
	 */
	public void loadGenreData(SQLiteDatabase db) throws IOException {
		
		InputStream inputStream =
				context.getAssets().open("GENRES.txt");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		
		try {
			while(true) {
				String temp = reader.readLine();
				if(temp == null){
					break;
				} else {
					// The id is the text before the first space, and the name is the text between
					// the first and last double quotes, so 12 "Drama" gives id "12" and name
					// Drama. A line with no space makes idEnd -1 and the substring throws.
					int idEnd = temp.indexOf(" ");
					String id = temp.substring(0, idEnd);
				
					int nameStart = temp.indexOf("\"");
					int nameEnd = temp.lastIndexOf("\"");
					String name = temp.substring(nameStart + 1, nameEnd);
				
					dbHelper.insertGenre(db, id, name);
				}
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Used only to open asset files; dbHelper receives the parsed rows.
	 */
	private Context context;
	private DatabaseHelper dbHelper;
}
