package smart.travel.notes.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the active Facebook session, showing the SDK's login when no token is cached, and answers
 * the caller (request code 205) with RESULT_OK once the session is open, or RESULT_CANCELED when
 * the login fails or is closed. Only basic read permissions are asked here: FacebookManager asks
 * the publish permissions itself (request code 207) before it publishes.
 */
public class FacebookLogin extends Activity {
	public static final String TAG = FacebookLogin.class.getSimpleName();

	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, "call()--> state: " + state);
			if (session.isOpened()) {
				setResult(RESULT_OK);
				finish();
			} else if (state.isClosed()) {
				if (exception != null)
					exception.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this, true, mStatusCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK's login screen answers here; the session then calls mStatusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The session outlives this screen: later state changes must not reach it.
		Session session = Session.getActiveSession();
		if (session != null)
			session.removeCallback(mStatusCallback);
	}
}
