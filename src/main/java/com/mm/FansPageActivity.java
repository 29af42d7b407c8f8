/*
 * Shows a Facebook user's profile picture, name and gender in a window without a title bar, for
 * the id passed in the intent extras. getFacebook starts two worker threads, one for the picture
 * and one for name and gender. Each thread posts its result through mHandler, so the views are set
 * on the main thread. The buttons open the user's mobile profile through an ACTION_VIEW intent or
 * close the page.
 */
package com.mm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.exception.NoNetworkConnectedException;
import com.mm.helper.URLHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FansPageActivity extends Activity {

	private TextView nameText;
	private TextView genderText;
	private Handler mHandler;
	private ImageView fansPic;
	private Button intentFb;
	private ImageButton closeBtn;
	private String fansId;

	/**
	 * The %s is replaced with fansId in getFacebook.
	 */
	private static final String FB_PIC = "http://graph.facebook.com/%s/picture?type=large";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fans_page);
		// The extras must carry "id"; every request and the profile link use it.
		fansId = (String) getIntent().getExtras().get("id");
		fansPic = (ImageView) findViewById(R.id.fans_pic);
		nameText = (TextView) findViewById(R.id.fans_name);
		genderText = (TextView) findViewById(R.id.fans_gender);
		intentFb = (Button) findViewById(R.id.intent_fb);
		closeBtn = (ImageButton) findViewById(R.id.close_btn);
		mHandler = new Handler();

		getFacebook();

		intentFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://m.facebook.com/profile.php?id=" + fansId;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

		});

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}

	private void getFacebook() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure is only logged, and the picture stays as the layout sets it.
					final Drawable d = URLHelper.getDrawable(String.format(
							FB_PIC, fansId));

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							fansPic.setImageDrawable(d);
						}
					});
				} catch (Exception e) {
					Log.e("TEST", e.toString());
				}
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each call fetches the same Graph URL separately. A JSONException gives null
					// for that field, which is still set as text. An IOException or
					// NoNetworkConnectedException skips the update entirely.
					final String gender = getFbGender(fansId);
					final String name = getFbName(fansId);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							nameText.setText(name);
							genderText.setText(gender);
						}
					});
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (NoNetworkConnectedException e1) {
					e1.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Returns the "name" field of the Graph response, or null when the response is not JSON or
	 * lacks that key.
	 */
	private String getFbName(String id) throws IOException,
			NoNetworkConnectedException {

		String url = "http://graph.facebook.com/" + id;
		String fbName = null;
		try {
			String source = URLHelper.getRequest(url);
			fbName = (new JSONObject(source)).getString("name");
			Log.i("TEST", "getFbNameById fbName = " + fbName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fbName;
	}
	
	private String getFbGender(String id) throws IOException,
			NoNetworkConnectedException {

		String url = "http://graph.facebook.com/" + id;
		String gender = null;
		try {
			String source = URLHelper.getRequest(url);
			gender = (new JSONObject(source)).getString("gender");
			Log.i("TEST", "getFbGender gender = " + gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gender;
	}

}
