/*
 * Shows two chosen movies side by side, asks a remote service which one wins, and marks the
 * winner. onCreate reads idLeft and idRight from the intent and fills names and pictures from the
 * database through setBattleMvData. It then either calls getBattle with the stored Facebook token
 * or starts the login screen and finishes. getBattle requests the result on a worker thread and
 * posts it to the main thread, where printBattleResult animates both pictures and links the winner
 * to MovieInfoActivity.
 */
package com.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.facebook.FacebookHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.GAEHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BattleOutcomeActivity extends CustomWindow {
	private ImageView movieLeft, movieRight;
	private TextView text_name_left, text_name_right;
	private TextView win_left, win_right;
	private Button goBtn;
	private Context context;
	private DatabaseHelper helper;
	private ProgressDialog progressDialog;
	private SQLiteDatabase db;
	private String idLeft, idRight;
	final Handler mHandler = new Handler();
	/**
	 * Created in onCreate on the main thread, so runnables that worker threads post to it touch
	 * views on the main thread.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.battle_outcome);
		helper = new DatabaseHelper(this);
		// Opened here and closed in the finally block below; setBattleMvData reads and closes both
		// cursors before that close.
		db = helper.getWritableDatabase();
		context = this;
		handler = new Handler();
		icon2.setVisibility(View.GONE);
		icon1.setVisibility(View.GONE);
		icon3.setVisibility(View.GONE);
		findView();

		Bundle bundle = this.getIntent().getExtras();
		// Both ids are expected in the extras, as BattleListActivity puts them.
		idLeft = (String) bundle.get("idLeft");
		idRight = (String) bundle.get("idRight");

		try {
			// get Base Info. from DB
			Cursor c = helper.getPKMvById(db, idLeft);
			Cursor c1 = helper.getPKMvById(db, idRight);
			setBattleMvData(c, c1);
		} finally {
			db.close();
		}

		// With no token, no request is made; the login screen is started and this screen finishes.
		String token = FacebookHelper.getAccessToken(context);
		if (token != null) {
			getBattle(token);

		} else {
			Toast.makeText(getApplicationContext(), FacebookHelper.ERR_NO_TOKEN,
					Toast.LENGTH_LONG).show();

			startActivity(FacebookHelper.login(this));
			this.finish();
		}

	}

	/**
	 * Compares winnerId case-insensitively with each side. For example, a winnerId equal to
	 * idRight rotates the right picture, fades the left one, shows "WIN!!" on the right and hides
	 * the left label. A winnerId matching neither side changes nothing.
	 */
	public void printBattleResult(String winnerId) {
		Animation transparence = AnimationUtils.loadAnimation(this,
				R.anim.transparence);
		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

		if (winnerId.equalsIgnoreCase(idLeft)) {
			movieLeft.startAnimation(rotate);
			movieRight.startAnimation(transparence);
			
			text_name_right.setFocusable(false);

			win_left.setText("WIN!!");
			win_right.setVisibility(View.GONE);
			win_right.setClickable(false);
			movieLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String idKey = "id";
					Intent toWinnerMv = new Intent(
							BattleOutcomeActivity.this,
							MovieInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(idKey, idLeft);
					toWinnerMv.putExtras(bundle);
					startActivity(toWinnerMv);

				}
			});
			
			setWinnerListener(idLeft);

		} else if (winnerId.equalsIgnoreCase(idRight)) {
			movieRight.startAnimation(rotate);
			movieLeft.startAnimation(transparence);
			
			text_name_left.setFocusable(false);

			win_right.setText("WIN!!");
			win_left.setVisibility(View.GONE);
			win_left.setClickable(false);

			movieRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String idKey = "id";
					Intent toWinnerMv = new Intent(
							BattleOutcomeActivity.this,
							MovieInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(idKey, idRight);
					toWinnerMv.putExtras(bundle);
					startActivity(toWinnerMv);

				}
			});
			
			setWinnerListener(idRight);

		}

	}

	/**
	 * Enables the go button and points it at the winner's MovieInfoActivity, the same page that
	 * tapping the winner's picture opens.
	 */
	private void setWinnerListener(final String id) {
		goBtn.setEnabled(true);
		goBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String idKey = "id";
				Intent toWinnerMv = new Intent(BattleOutcomeActivity.this,
						MovieInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(idKey,id);
				toWinnerMv.putExtras(bundle);
				startActivity(toWinnerMv);
			}

		});
	}

	public void findView() {
		movieLeft = (ImageView) findViewById(R.id.movie_pic_left);
		movieRight = (ImageView) findViewById(R.id.movie_pic_right);
		text_name_left = (TextView) findViewById(R.id.text_name_left);
		text_name_right = (TextView) findViewById(R.id.text_name_right);
		win_left = (TextView) findViewById(R.id.win_left);
		win_right = (TextView) findViewById(R.id.win_right);
		goBtn = (Button) findViewById(R.id.go_btn);

	}

	/**
	 * Reads column 0 as the name, column 1 as the subtitle (only logged) and column 2 as the
	 * picture URL. Any exception while reading one side is swallowed and leaves that side blank,
	 * and each cursor is closed in its finally block.
	 */
	private void setBattleMvData(Cursor c1, Cursor c2) {
		c1.moveToFirst();
		try {
			text_name_left.setText(c1.getString(0));

			Log.i("TEST", "text_name_left.setText " + c1.getString(0)
					+ "text_subName_left " + c1.getString(1));

			// The thread keeps only this URL string, so closing the cursor right after starting it
			// leaves the download unaffected.
			final String url = c1.getString(2);
			new Thread() {
				public void run() {
					Bitmap mvImage = null;
					URL pictureURL;
					try {
						pictureURL = new URL(url);
						// The image is downloaded off the main thread and shown through the handler.
						try (InputStream in = pictureURL.openStream()) {
							mvImage = BitmapFactory.decodeStream(in);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					final Bitmap image = mvImage;
					// Nothing is posted when the download or decode fails, so the picture keeps
					// its layout default.
					if (image != null)
						handler.post(new Runnable() {
							public void run() {
								movieLeft.setImageBitmap(image);
							}
						});
				}
			}.start();

		} catch (Exception e) {
		} finally {
			c1.close();
		}
		c2.moveToFirst();
		try {
			text_name_right.setText(c2.getString(0));

			Log.i("TEST", "text_name_right " + c2.getString(0)
					+ "text_subName_right " + c2.getString(1));

			final String url = c2.getString(2);
			new Thread() {
				public void run() {
					Bitmap mvImage = null;
					URL pictureURL;
					try {
						pictureURL = new URL(url);
						try (InputStream in = pictureURL.openStream()) {
							mvImage = BitmapFactory.decodeStream(in);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					final Bitmap image = mvImage;
					if (image != null)
						handler.post(new Runnable() {
							public void run() {
								movieRight.setImageBitmap(image);
							}
						});
				}
			}.start();

		} catch (Exception e) {
		} finally {
			c2.close();
		}

	}

	/**
	 * The worker posts the winner id to printBattleResult. A null result shows an error toast, and
	 * an exception shows a toast asking to turn on the network connection.
	 */
	private void getBattle(final String token) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.e("TEST", "run()");
				try {
					final String result = GAEHelper.battleMovie(token, idLeft,
							idRight);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result == null) {
								Toast.makeText(getApplicationContext(),
										"未知錯誤!請洽詢林工程師!", Toast.LENGTH_LONG)
										.show();
							} else
								printBattleResult(result);

						}
					});
				} catch (Exception e1) {
					Log.e("TEST", "" + e1.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "請開啟網路連線！",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// progressDialog is assigned at the bottom of this method before the thread
					// starts, so it is set by the time this runs.
					progressDialog.dismiss();
				}
			}
		};
		// The dialog has to be shown before thread.start so that the worker's finally block
		// dismisses it.
		progressDialog = ProgressDialog.show(context, "",
				getResources().getString(R.string.msg_inst_battle_outcome_ing), true);
		thread.start();
	}

}
