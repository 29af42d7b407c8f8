/*
 * Fetches the signed-in Facebook user's recommended movies from a server and fills each one with a
 * name and poster from the local SQLite movie table, fetching and caching any movie that is
 * missing. It then shows one movie per page, together with its fans' profile pictures. onCreate
 * either reuses the static list or calls getRecommend, whose worker thread runs loadSQLite and
 * then createContent. Page-number clicks call createContent again on the UI thread. All view
 * changes go through the Handler created in onCreate, while pageNumber and isPaged track the
 * current page.
 */
package com.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.exception.NoNetworkConnectedException;
import com.mm.facebook.FacebookHelper;
import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.GAEHelper;
import com.mm.helper.URLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends CustomWindow {
	
	private static final String TAG = "TEST";
	private static final String MSG_NO_MOVIE = "查無電影，請更新！";
	/**
	 * Filled with a fan id in createContent to download that fan's square profile picture.
	 */
	private static final String FB_PIC = "http://graph.facebook.com/%s/picture?type=square";
	
	/**
	 * Static so the list survives recreating the activity; onCreate reuses it, when it holds a
	 * movie, instead of fetching again, and only the refresh button clears it.
	 */
	public static List<Map<String, String>> data;
	
	private ProgressDialog progressDialog;
	private Handler handler;
	private TextView title;
	private ImageView pic;
	private TableLayout fans;
	private LinearLayout pageNumbers;
	private DatabaseHelper helper;

	/**
	 * Page numbers start at 1, so createContent reads data at pageNumber - 1, and each page-number
	 * TextView uses its page number as its view id.
	 */
	private int pageNumber = 1;
	private Context context;
	/**
	 * Read in onCreate and shown both on start and from the help button.
	 */
	private String inst = "";
	
	/**
	 * Set once the page-number row is built, so later createContent calls for other pages leave
	 * that row alone.
	 */
	private boolean isPaged = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        inst = getResources().getString(R.string.msg_inst_rec);
        AppHelper.showInstDialog(this, inst);
        
        setContentView(R.layout.recommend);
        findViews();
        setTitleButton();
        // Created on the main thread, so posted runnables run on the UI thread; it has to exist
        // before getRecommend starts the worker that posts to it.
        handler = new Handler();
        context = this;
        // Needed before getRecommend, because the worker's loadSQLite opens the database through
        // it.
        helper = new DatabaseHelper(this);
        
        // An empty list has no page to show, so it is fetched again like a missing one.
        if (data != null && !data.isEmpty()) {
        	createContent();
        } else {
        	getRecommend();
        }
    }
    
	private void findViews() {
		title = (TextView) findViewById(R.id.title);
		pic = (ImageView) findViewById(R.id.pic);
		fans = (TableLayout) findViewById(R.id.fans);
		pageNumbers = (LinearLayout) findViewById(R.id.pageNumbers);
	}
	
	private void setTitleButton() {
		icon1.setImageResource(R.drawable.ic_menu_refresh);
		icon1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clearing the static list makes the new instance's onCreate take the fetch path
				// instead of reusing old results.
				data = null;
				Intent i = new Intent(context, RecommendActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		icon2.setVisibility(View.GONE);
		
		icon3.setImageResource(R.drawable.ic_menu_help);
		icon3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AppHelper.showInstDialogTitleBar(context, inst);
			}
		});
	}
	
	private void getRecommend() {
		Thread thread = new Thread() {
			// -1 means no token, 0 means results were loaded, 1 means no network and 2 means any
			// other error; every value except 0 is reported through checkStatus after the dialog
			// closes.
			int status = -1;
			
			public void run() {
				try {
					String token = FacebookHelper.getAccessToken(context);
					if (token == null) {
						status = -1;
						// Returning here still runs finally, which dismisses the dialog and calls
						// checkStatus(-1) to send the user to login.
						return;
					}
					
					JSONArray results = GAEHelper.getRecommend(token);
					status = 0;
					data = loadSQLite(results);
					// createContent runs on this worker thread, so every view change in it has to
					// go through handler.post.
					if (data != null && !data.isEmpty()) {
						createContent();
					} else if (data != null) {
						toast(MSG_NO_MOVIE);
					}
				} catch (NoNetworkConnectedException e) {
					status = 1;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					status = 2;
				} finally {
					// Placed in finally so the dialog closes on every path, including the early
					// return and both catches.
					progressDialog.dismiss();
					if (status != 0) {
						checkStatus(status);
					}
				}
			}
		};
		
		// Shown before thread.start, so the field is already set when the worker's finally
		// dismisses it.
		progressDialog = ProgressDialog.show(context, "",
				 getResources().getString(R.string.loading), true);
		
		thread.start();
	}
	
	private void checkStatus(int status) {
		Log.d(TAG, "status: " + status);
		switch (status) {
			case -1:
				toast(FacebookHelper.ERR_NO_TOKEN);
				startActivity(FacebookHelper.login(context));
				break;
			case 1:
				toast("請開啟網路連線！");
				break;
			case 2:
				toast("未知錯誤!請洽詢李工程師!");
				break;
			default:
				toast("未知錯誤!請洽詢李工程師!");
				break;
		}
	}

	private void toast(final String str) {
		// Posting through the handler lets the worker thread and checkStatus show toasts safely.
		handler.post(new Runnable() {
			
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Each map holds id, fans (a JSON array string of fan ids) and, when the movie is cached,
	 * mainName and picUrl from cursor columns 0 and 1; for example, an entry with id 5 and fans
	 * ["a","b"] whose movie is cached yields all four keys.
	 */
	private List<Map<String, String>> loadSQLite(JSONArray results) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// One writable connection serves both lookups and inserts and is closed once, in the outer
		// finally.
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = null;
		
		try {
			Log.d(TAG, "result length = " + results.length());
			for (int i = 0; i < results.length(); i++) {
				JSONObject res = results.getJSONObject(i);
				Map<String, String> item = new HashMap<String, String>();
				item.put("id", res.getString("id"));
				
				c = helper.getMovieNameAndPic(db, res.getString("id"));
				try {
					if (c.moveToNext()) {
						Log.d(TAG, "mainName" + c.getString(0));
						item.put("mainName", c.getString(0));
						
						Log.d(TAG, "picUrl" + c.getString(1));
						item.put("picUrl", c.getString(1));
						
					} else {
						// If the fetch or insert throws, the entry is still added without mainName
						// and picUrl, so createContent shows the not-found title and no poster.
						try {
							JSONObject movie = GAEHelper.getMovie(res.getString("id"));
							helper.insertMovie(db, movie);
							// movie is now cached locally, handle this entry again
							i--;
							// continue still runs the inner finally, so this cursor is closed
							// before the lookup is repeated.
							continue;
						} catch (NoNetworkConnectedException e) {
							
						} catch (Exception e) {
							
						}
					} 
				} finally {
					c.close();
				}
				
				Log.d(TAG, "fans: " + res.getString("fans"));
				item.put("fans", res.getString("fans"));
				data.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any malformed entry discards the whole list, and the caller then skips
			// createContent, leaving the screen empty with no toast.
			data = null;
		} finally {
			db.close();
		}
		
		return data;
	}

	private void createContent() {
		Log.d(TAG, "page = " + pageNumber);
		// With pageNumber 3, index is 2, the third movie in data.
		final int index = pageNumber - 1;
		final String movieTitle = data.get(index).get("mainName");
		final String picUrl = data.get(index).get("picUrl");
		
		try {
			final TableRow tableRow = new TableRow(this);
			tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// The fans string is parsed again on every page change, and each fan gets a
			// placeholder image until its picture arrives.
			final JSONArray jsonFans = new JSONArray(data.get(index).get("fans"));
			for (int i = 0; i < jsonFans.length(); i++) {
				// Copied into a final local so the click listener and the download thread use this
				// fan's position.
				final int x = i;
				final ImageView img = new ImageView(this);
				img.setPadding(10, 5, 10, 5);
				img.setImageDrawable(getResources().getDrawable(R.drawable.headphoto));
				img.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						try {
							Bundle b = new Bundle();
							b.putString("id", jsonFans.getString(x));
							
							Intent i = new Intent(context, FansPageActivity.class);
							i.putExtras(b);
							startActivity(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				tableRow.addView(img);
				
				// Each picture downloads on its own thread and is set on the UI thread through the
				// handler.
				new Thread(new Runnable() {
					
					public void run() {
						try {
							final Drawable d = URLHelper.getDrawable(
									String.format(FB_PIC, jsonFans.getString(x)));
							
							handler.post(new Runnable() {
								
								public void run() {
									img.setImageDrawable(d);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			
			// Posted because createContent may be running on the worker thread.
			handler.post(new Runnable() {
				
				public void run() {
					fans.addView(tableRow);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		handler.post(new Runnable() {
			
			public void run() {
				if (!isPaged) {
					// At most five page numbers are built, so with 8 movies only pages 1 to 5 can
					// be reached.
					for (int i = 0; i < data.size() && i < 5; i++) {
						final TextView page = new TextView(context);
						page.setId(i + 1);
						page.setText("" + (i + 1));
						page.setTextAppearance(context, R.style.RecNumber);
						if (i == 0) {
							page.setTextAppearance(context, R.style.RecNumberFocused);
						}
						page.setPadding(10, 0, 10, 0);
						page.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View arg0) {
								// Clicking the current page does nothing; otherwise every number
								// is restyled, this one is focused, the fans row is cleared and
								// the page is rebuilt.
								if (pageNumber != page.getId()) {
									for (int i = 0; i < data.size() && i < 5; i++) {
										TextView p = (TextView) findViewById(i + 1);
										p.setTextAppearance(context, R.style.RecNumber);
									}
									page.setTextAppearance(context, R.style.RecNumberFocused);
									pageNumber = page.getId();
									fans.removeAllViews();
									createContent();
								}
							}
						});
						pageNumbers.addView(page);
					}
					isPaged = true;
				}
				
				// Null when the movie could not be found or fetched in loadSQLite.
				if (movieTitle != null) {
					title.setText(movieTitle);
				} else {
					title.setText(getResources().getString(R.string.mv_not_found));
				}
				
			}
		});
		
		// Without a poster URL, no download starts and no click listener is set for this page.
		if (picUrl != null) {
			pic.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					goMovie(data.get(index).get("id"));
				}
			});
			
			new Thread(new Runnable() {
				
				public void run() {
					try {
						final Drawable d = URLHelper.getDrawable(picUrl);
						handler.post(new Runnable() {
							
							public void run() {
								pic.setImageDrawable(d);
							}
						});
					} catch (NoNetworkConnectedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void goMovie(String id) {
		// The movie id is passed under the key "id", as FansPageActivity receives a fan id.
		Intent movieInfoActivity = new Intent(this, MovieInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		movieInfoActivity.putExtras(bundle);
		startActivity(movieInfoActivity);
	}
}
