/*
 * Image button that toggles a Facebook session: after init, a click logs out when the session is
 * valid and otherwise starts authorize with the given permissions. Outcomes travel through the
 * static SessionEvents lists, and the button's own SessionListener swaps the image on them. The
 * listener is registered in init and removed when the view leaves its window.
 */
package com.mm.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.mm.R;
import com.mm.facebook.Facebook.DialogListener;

/**
 * Button that logs in to Facebook when logged out and logs out when logged in; its image
 * follows the session through SessionEvents.
 */
public class LoginButton extends ImageButton {

	private Facebook mFb;
	private Activity mActivity;
	private String[] mPermissions;
	private SessionListener mSessionListener = new SessionListener();

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any click, since the click listener is installed only here; the starting
	 * image follows the session state at this moment.
	 */
	public void init(final Activity activity, final Facebook fb, final String[] permissions) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;

		setImageResource(fb.isSessionValid() ? R.drawable.logout_button : R.drawable.login_button);

		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		setOnClickListener(new ButtonOnClickListener());
	}

	@Override
	protected void onDetachedFromWindow() {
		// SessionEvents keeps listeners in static lists, so without this the view would go on
		// receiving events after leaving its window.
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
		super.onDetachedFromWindow();
	}

	private final class ButtonOnClickListener implements View.OnClickListener {

		public void onClick(View arg0) {
			if (mFb.isSessionValid()) {
				// the stand-in's logout does no network, so it is done right here
				SessionEvents.onLogoutBegin();
				mFb.logout(getContext());
				SessionStore.clear(getContext());
				SessionEvents.onLogoutFinish();
			} else {
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements DialogListener {

		public void onComplete(Bundle values) {
			// The session is stored before onLoginSuccess fires, so listeners that read
			// SessionStore find the new token.
			SessionStore.save(mFb, getContext());
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			// A cancel is reported as a failed login; onAuthFail leaves the image unchanged.
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class SessionListener implements SessionEvents.AuthListener,
			SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			setImageResource(R.drawable.logout_button);
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			setImageResource(R.drawable.login_button);
		}
	}
}
