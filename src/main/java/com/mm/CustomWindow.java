package com.mm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.helper.AppHelper;

/**
 * Base of the screens with the custom title bar: a home button, the title text and three icons
 * that each screen sets or hides.
 */
public class CustomWindow extends Activity {
	protected Context context;
	protected TextView wtitle;
	protected ImageView icon1;
	protected ImageView icon2;
	protected ImageView icon3;
	protected ImageView back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Features must be requested before any content is set or Android throws; the custom title
		// layout can only be installed after setContentView, and only then do the title views
		// below exist.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		context = this;

		// Subclasses call setContentView again after this, which swaps the body while these title
		// fields stay bound.
		wtitle = (TextView) findViewById(R.id.wtitle);
		icon1 = (ImageView) findViewById(R.id.icon1);
		icon2 = (ImageView) findViewById(R.id.icon2);
		icon3 = (ImageView) findViewById(R.id.icon3);
		back = (ImageView) findViewById(R.id.back);
		// 回到主選單
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.startMainActivity(context);
			}
		});
	}
}
