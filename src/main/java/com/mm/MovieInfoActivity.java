/*
 * Shows one movie's details from the local database and lets the user rate it and share it on
 * Facebook. onCreate reads the "id" extra, fills every view once through setMovieInfo, and
 * increments that movie's click counter. Rating runs through getMultiItemDialog, then commentMovie
 * on a worker thread. On success it calls updateFans to re-read the counts, then postOnWallDialog
 * offers a Graph wall post. Worker threads return to the UI through the shared mHandler. fbPost
 * carries the name, story and picture URL from setMovieInfo to both sharing paths, so sharing only
 * has data once the movie row has been loaded.
 */
package com.mm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.exception.NoNetworkConnectedException;
import com.mm.facebook.DialogError;
import com.mm.facebook.Facebook;
import com.mm.facebook.FacebookError;
import com.mm.facebook.FacebookHelper;
import com.mm.facebook.Util;
import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.DateHelper;
import com.mm.helper.GAEHelper;
import com.mm.helper.SharedPreferencesHelper;
import com.mm.helper.URLHelper;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MovieInfoActivity extends CustomWindow {

	private final String TAG = "TEST";

	/**
	 * Labels of the rating dialog; the checked index is sent as the rating option, and the same
	 * index picks the label quoted in the wall post.
	 */
	private final String[] COMMENT_OPTIONS = { "喜歡", "不喜歡" };
	

	private DatabaseHelper helper;
	private String mvId;
	private TextView movie_name;
	private TextView movie_date;
	private TextView length;
	private TextView type;
	private TextView directors;
	private TextView actors;
	private TextView company;
	private TextView web;
	private TextView plot;
	private ImageView imageMovie;
	private Drawable drawable;
	private ImageView imageGate;
	private Bundle bundle;
	private TextView likes;
	private TextView dislikes;
	private AlertDialog commentDialog;
	/**
	 * Written by the single-choice list and read on confirm; it starts at 0 and is not reset, so
	 * confirming without a pick sends the last index chosen, or 0.
	 */
	private int selectFeelItem;
	private Button commendBtn;
	private Button shareBtn;
	private Context context;
	private SharedPreferencesHelper sHelper;

	/**
	 * Filled in onCreate; shown once at start and again from the help icon.
	 */
	private String inst = "";
	

	private void findViews() {

		movie_name = (TextView) findViewById(R.id.movie_name);
		movie_name.setFocusable(true);
		movie_date = (TextView) findViewById(R.id.movie_date);
		length = (TextView) findViewById(R.id.length);
		type = (TextView) findViewById(R.id.type);
		directors = (TextView) findViewById(R.id.directors);
		actors = (TextView) findViewById(R.id.actors);
		company = (TextView) findViewById(R.id.company);
		web = (TextView) findViewById(R.id.web);
		plot = (TextView) findViewById(R.id.plot);
		imageMovie = (ImageView) findViewById(R.id.imageMovie);
		imageGate = (ImageView) findViewById(R.id.rating);
		likes = (TextView) findViewById(R.id.mv_likes);
		dislikes = (TextView) findViewById(R.id.mv_dislikes);

		// commend dialog
		commentDialog = getMultiItemDialog(COMMENT_OPTIONS);

		commendBtn = (Button) findViewById(R.id.commendBtn);
		commendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentDialog.show();
			}
		});
		

		// post to face book
		shareBtn = (Button) findViewById(R.id.shareBtn);
		// Without a stored token the login activity is started and the rating is not posted; with
		// one, the interactive feed dialog opens.
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String token = FacebookHelper.getAccessToken(context);
				if (token == null) {
					startActivity(FacebookHelper.login(context));
					Toast.makeText(context, FacebookHelper.ERR_NO_TOKEN, Toast.LENGTH_LONG)
							.show();
				} else {
					postShareView();
				}

			}
		});
		
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker threads below run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Keys "mainName", "story" and "picUrl" are filled by setMovieInfo; a column that was null or
	 * missing leaves its key absent, and get returns null.
	 */
	private Map<String, String> fbPost = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_info);
		inst = getResources().getString(R.string.msg_inst_movie_info);
		setTitleButton();
		findViews();
		context = this;
		bundle = getIntent().getExtras();
		// The "id" extra is required here; the whole bundle is kept so the showtime icon can
		// forward it unchanged.
		mvId = (String) bundle.get("id");
		Log.d(TAG, "id:" + mvId);

		sHelper = new SharedPreferencesHelper(this);

		helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// The database is closed in finally, so it is released even if loading the row or updating
		// the counter throws.
		try {
			setMovieInfo(db, mvId);
			// Each opening of this screen adds one to the stored count, for example 0 to 1; the
			// movie list hides its "new" badge once the count is above 0.
			int cliNum = AppHelper.getMvClickNum(helper, mvId);
			cliNum++;
			Log.d(TAG, "Click number " + cliNum);
			AppHelper.setMvClickNum(helper, mvId, cliNum);
		}finally {
			db.close();
		}

		AppHelper.showInstDialog(this,inst);
	}

	private void setTitleButton() {
		icon1.setImageResource(R.drawable.ic_menu_today);
		icon1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Forwards the same extras, so the showtime screen receives the same movie id.
				Intent showtime = new Intent(context, MovieTimeActivity.class);
				showtime.putExtras(bundle);
				startActivity(showtime);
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

	/**
	 * Runs the network fetch on a background thread, then hands the same open database to the UI
	 * thread, which closes it after re-reading the row. If the fetch or the update throws, the
	 * database is closed here and the views keep their old values.
	 */
	private void updateFans() {
		new Thread() {

			@Override
			public void run() {

				SQLiteDatabase db = helper.getWritableDatabase();
				// fetch the latest like/dislike counts and store them in the database
				try {
					String[] comment = GAEHelper.getMovieCommentNumber(mvId);
					helper.updateMovieComment(db, mvId, comment);
					mHandler.post(new Runnable() {

						public void run() {
							try {
								// The counts are shown in navy once they have been refreshed from
								// the server.
								likes.setTextColor(getResources().getColor(R.color.navy));
								dislikes.setTextColor(getResources().getColor(R.color.navy));
								setMovieInfo(db, mvId);
							}finally {
								db.close();
							}
						}
					});
				} catch (Exception e) {
					db.close();
				}
			}
		}.start();
	}

	/**
	 * The interactive dialog reports back through WallPostDialogListener rather than a return
	 * value.
	 */
	public void postShareView() {
		Bundle parameters = new Bundle();
		parameters.putString("name", fbPost.get("mainName"));
		parameters.putString("picture", fbPost.get("picUrl"));
		parameters.putString("link",
				"http://www.facebook.com/apps/application.php?id=YOUR_APP_ID&sk=wall");

		FacebookHelper.getFacebook().dialog(context, "feed", parameters, new WallPostDialogListener());

	}

	/**
	 * Only the first row of the cursor is used. Each column is matched by name, so column order
	 * does not matter. A null value is skipped, which leaves the view with its previous content;
	 * this matters when updateFans reloads the row.
	 */
	private void setMovieInfo(SQLiteDatabase db, String mvId) {
		Log.i(TAG, "start loading informatiom of movie!");
		String key;
		String datum;

		Cursor cursor = helper.getMovie(db, mvId);
		try {
			if (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					key = cursor.getColumnName(i);
					datum = cursor.getString(i);
					if(datum == null) continue;
					
					if (key.equals("mainName")) {
						movie_name.setText(datum);
						fbPost.put("mainName", datum);
					} else if (key.equals("date")) {
						
						// formating date
						Date date = new Date(Long.parseLong(datum));
						// The stored value is parsed as milliseconds since the epoch before
						// DateHelper formats it with its DATE pattern.
						try {
							String formated_date = DateHelper.format(date, DateHelper.DATE);
							movie_date.setText(formated_date);
						} catch (ParseException e) {
							Log.e(TAG, e.toString());
						}
					} else if (key.equals("length")) {
						length.setText(datum);
					} else if (key.equals("genreList")) {
						type.setText(datum);
					} else if (key.equals("directors")) {
						directors.setText(datum);
					} else if (key.equals("actors")) {
						actors.setText(datum);
					} else if (key.equals("companies")) {
						company.setText(datum);
					} else if (key.equals("linkList")) {
						web.setText(datum.replace("\\", ""));
					} else if (key.equals("story")) {
						plot.setText(Html.fromHtml(datum));
						fbPost.put("story", datum);
					} else if (key.equals("gate")) {
						// Only "1" to "4" choose an icon; any other value leaves the rating image
						// unchanged.
						if (datum.equalsIgnoreCase("1"))
							imageGate.setImageResource(R.drawable.icon_gate_1);
						else if (datum.equalsIgnoreCase("2"))
							imageGate.setImageResource(R.drawable.icon_gate_2);
						else if (datum.equalsIgnoreCase("3"))
							imageGate.setImageResource(R.drawable.icon_gate_3);
						else if (datum.equalsIgnoreCase("4"))
							imageGate.setImageResource(R.drawable.icon_gate_4);
					} else if (key.equals("picUrl")) {

						// The image is fetched off the UI thread; the URL is also kept for the
						// share dialogs.
						Thread picThread = new GetPicThread(datum);
						picThread.start();
						fbPost.put("picUrl", datum);

					} else if (key.equals("fanNumber")) {
						likes.setText(datum);
					} else if (key.equals("haterNumber")) {
						dislikes.setText(datum);
					}
				}

			}
		}finally {
			cursor.close();
		}
	}

	public void setImage(Bitmap bitmap) {
		imageMovie.setImageBitmap(bitmap);

	}

	/**
	 * Downloads one picture and hands it to the UI through the drawable field and mUpdateResults.
	 */
	private class GetPicThread extends Thread {
		private String url;

		public GetPicThread(String url) {
			this.url = url;

		}

		@Override
		public void run() {
			try {
				// The drawable field is written on this thread and then read in updateResultsInUi
				// after the post. With no network nothing is posted, and the placeholder image
				// stays.
				drawable = URLHelper.getDrawable(url);
				mHandler.post(mUpdateResults);
			} catch (NoNetworkConnectedException e) {
			}

		}

	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	// Set the downloaded picture
	private void updateResultsInUi() {
		imageMovie.setImageDrawable(drawable);
	}

	/**
	 * The rating is sent on a worker thread while a progress dialog is shown. Without a token, the
	 * user gets a toast and is sent to login instead.
	 */
	private void commentMovie(final int option) {
		final String token = FacebookHelper.getAccessToken(this);
		if (token != null) {
			Log.i(TAG, "token found");
			final ProgressDialog progressDialog = AppHelper.showProgressDialog(context);
		
			new Thread() {

				@Override
				public void run() {

					// The success toast is posted whether or not the server returned true; only a
					// true result refreshes the counts and offers the wall post.
					try {
						// true: comment success
						final boolean result = GAEHelper.commentMovie(mvId, token,
								option);

						mHandler.post(new Runnable() {

							public void run() {
								Toast.makeText(
										context,
										getResources().getString(
												R.string.success),
										Toast.LENGTH_SHORT).show();
								if (result) {
									updateFans();
									String feelStr = COMMENT_OPTIONS[selectFeelItem];
									postOnWallDialog(feelStr).show();

								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						mHandler.post(new Runnable() {

							public void run() {
								Toast.makeText(context,
										"請開啟網路連線！",
										Toast.LENGTH_LONG)
										.show();
							}
						});

						// The finally block still runs after this return, so the progress dialog
						// is dismissed on both the success and the failure path.
						return;
					}finally{
						progressDialog.dismiss();
					}
				}
			}.start();
		} else {
			Log.w(TAG, "no token");
			Toast.makeText(context, FacebookHelper.ERR_NO_TOKEN,
					Toast.LENGTH_LONG).show();
			startActivity(FacebookHelper.login(context));

		}

	}

	/**
	 * Passing -1 starts with no row checked; clicking a row only records its index, and nothing is
	 * sent until the confirm button is pressed.
	 */
	protected AlertDialog getMultiItemDialog(String[] items) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_menu_edit)
				.setTitle(getResources().getString(R.string.comment))
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectFeelItem = whichButton;
						Log.i(TAG, "selectFeelItem = " + selectFeelItem);

					}
				})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						null)
				.setPositiveButton(
						getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface, int i) {
										commentMovie(selectFeelItem);
									}
								});
		return builder.create();
	}

	/**
	 * feelStr is the chosen label, and postOnWall formats it into the wall message.
	 */
	protected AlertDialog postOnWallDialog(final String feelStr) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_menu_edit)
				.setTitle(
						getResources()
								.getString(R.string.msg_post_on_wall))
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						null)
				.setPositiveButton(
						getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface, int i) {
										// the Graph request runs off the UI thread; the toast is posted back
										new Thread() {
											public void run() {
												final boolean posted = postOnWall(feelStr);
												mHandler.post(new Runnable() {
													public void run() {
														if (posted) {
															Toast.makeText(
																	context,
																	getResources()
																			.getString(
																					R.string.msg_had_posted_on_wall),
																	Toast.LENGTH_SHORT).show();
														} else {
															Toast.makeText(
																	context,
																	getResources()
																			.getString(
																					R.string.msg_fail_to_post_on_wall),
																	Toast.LENGTH_SHORT).show();
														}
													}
												});
											}
										}.start();
									}

								});
		return builder.create();
	}

	/**
	 * Runs a synchronous Graph request on the calling thread, a worker started by the dialog click
	 * handler. An empty response, "false", a rate-limit message, a Graph error answer or an
	 * exception returns false.
	 */
	public boolean postOnWall(String msg) {

		Log.d("Tests", "Testing graph API wall post");
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", getResources().getString(
					R.string.comment_outcome_on_fb, msg));
			parameters.putString("picture", fbPost.get("picUrl"));
			parameters.putString("link",
					"http://www.facebook.com/apps/application.php?id=YOUR_APP_ID&sk=wall");

			parameters.putString("name", fbPost.get("mainName"));

			String response = FacebookHelper
					.getFacebook().request("me/feed", parameters, "POST");
			Log.d("Tests", "got response: " + response);
			// The checks run in order: empty, then "false", then the rate-limit text, and only
			// then the JSON parse.
			if (response == null || response.equals("") || response.equals("false")) {
				Log.v("Error", "Blank response");
				return false;
			}

			if (response.contains("Feed action request limit reached")) {
				Log.v("Error", "Feed action request limit reached");
				return false;
			}
			// The parsed value is not kept; only an exception from the parse changes the result to
			// false.
			Util.parseJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Receives the outcome of the feed dialog opened by postShareView, with its callbacks run on
	 * the UI thread.
	 */
	class WallPostDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {

			final String postId = values.getString("post_id");
			// A success toast appears only when the dialog returns a post id; a result without one
			// shows nothing.
			if (postId != null) {
				Toast.makeText(
						context,
						getResources()
								.getString(
										R.string.msg_had_posted_on_wall),
						Toast.LENGTH_SHORT).show();
			}
		}

		public void onFacebookError(FacebookError e) {
			Toast.makeText(
					context,
					getResources().getString(
							R.string.msg_something_wrong_to_fb),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			Toast.makeText(
					context,
					getResources().getString(
							R.string.msg_something_wrong_to_fb),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		/**
		 * Cancelling the dialog shows no message.
		 */
		public void onCancel() {
			
		}
	}

}
