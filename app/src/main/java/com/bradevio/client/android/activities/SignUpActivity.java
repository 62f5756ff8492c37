/*
 * Validates a name, email, password and optional promo code, then starts a session with a
 * CreateAccountSessionCreationMethod to create the account. Once the session is established, it
 * saves the identity and credentials and finishes with RESULT_OK. Transport Error events become
 * field errors or a toast. A progress dialog shows while waiting and is hidden by each outcome.
 * Both listeners are added in onCreate and removed in onDestroy.
 */
package com.bradevio.client.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.android.internalApi.CreateAccountSessionCreationMethod;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionListener;
import com.bradevio.client.transport.TransportEventListener;
import com.bradevio.client.transport.events.Error;

import java.util.regex.Pattern;

public class SignUpActivity extends Activity {

	private static final Pattern emailPattern = Pattern.compile(
		"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	private Button createAccountButton;
	private EditText mEmail, mName, mPromoCode, mPassword;
	private Session session;
	private TransportEventListener<Error> transportEventListener;
	private SharedPreferences settings;
	private ProgressDialog progressDialog;

	private SessionListener sessionListener = new SessionListener() {

		@Override
		public void onSessionEstablished(Session session) {
			// toggleLoginProgress posts to the UI thread itself, so it can be called from the
			// listener's thread.
			toggleLoginProgress(false);
			// Store new identity name and session parameters
			SharedPreferences.Editor e = settings.edit();
			// Stores the new identity together with user_id and user_auth in the same
			// "BradevioPrefs" file that LoginActivity reads.
			e.putString("identity", mEmail.getText().toString().trim());
			e.putString("user_id", session.getUserId());
			e.putString("user_auth", session.getUserAuth());
			e.commit();

			// send result intent
			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}

		@Override
		public void onSessionEnded(Session session) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Session ended!", 5).show();
				}
			});
			// Hides the progress dialog if one is showing.
			toggleLoginProgress(false);
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both listeners that onCreate added.
		session.removeSessionListener(sessionListener);
		session.getTransport().removeEventListener(Error.class, transportEventListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = getSharedPreferences("BradevioPrefs", MODE_PRIVATE);
		this.session = ((BradevioApplication) getApplication()).getSession();
		this.session.addSessionListener(sessionListener);

		// transport error listener reports account creation errors to the user
		transportEventListener = new TransportEventListener<Error>() {
			@Override
			public void onEvent(final Error e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Error types are mapped to fields: an existing identity is shown on the
						// email field.
						if ("identity_already_exists".equals(e.getErrorType())) {
							mEmail.setError("Given email address has already been registered.");
						} else if ("access_denied".equals(e.getErrorType())
							&& mPromoCode.getText().length() > 0) {
							mPromoCode.setError("Code is invalid");
						} else {
							Toast.makeText(getApplicationContext(),
								"Unexpected error!", 5).show();
						}
					}
				});
				// Called outside the runnable because toggleLoginProgress posts to the UI thread
				// itself; the dialog is hidden on every error.
				toggleLoginProgress(false);
			}
		};
		session.getTransport().addEventListener(Error.class, transportEventListener);

		setContentView(R.layout.signup_activity);

		mName = (EditText) findViewById(R.id.signup_editText_name);
		mEmail = (EditText) findViewById(R.id.signup_editText_email);
		mPassword = (EditText) findViewById(R.id.signup_editText_password);
		mPromoCode = (EditText) findViewById(R.id.signup_editText_promoCode);
		createAccountButton = (Button) findViewById(R.id.signup_button_createAccount);

		TextView mLink = (TextView) findViewById(R.id.signup_textView_terms_privacy);
		// findViewById returns null when the layout has no view with this id, so the link setup is
		// skipped in that case.
		if (mLink != null)
			mLink.setMovementMethod(LinkMovementMethod.getInstance());

		// The Up affordance on the action bar exists only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mName.getText().toString().trim();
				String email = mEmail.getText().toString().trim();
				// The password is trimmed too, so leading and trailing spaces are not part of it.
				String password = mPassword.getText().toString().trim();
				String promoCode = mPromoCode.getText().toString().trim();

				boolean errors = false;

				// Every check runs, so each failing field shows its error at once. The email gets
				// at most one message: empty, or else invalid.
				if (email.isEmpty()) {
					// Email is mandatory
					mEmail.setError("Email is mandatory.");
					errors = true;

				} else if (!emailPattern.matcher(email).matches()) {
					// Must be valid email pattern
					mEmail.setError("Email address is invalid.");
					errors = true;
				}

				if (name.isEmpty()) {
					// Name is mandatory
					mName.setError("Name is mandatory.");
					errors = true;
				}

				if (password.isEmpty()) {
					mPassword.setError("Password is mandatory.");
					errors = true;
				}

				if (!errors) {
					// An account is only created through a new session, so an existing one blocks
					// the request.
					if (session.isEstablished()) {
						Toast.makeText(getApplicationContext(),
							"Error: Session is already established", 5).show();

					} else {
						CreateAccountSessionCreationMethod m = new CreateAccountSessionCreationMethod();
						m.setName(name);
						m.setIdentityName(email);
						m.setIdentityAuth(password);
						m.setIdentityType("email");
						// An empty promo code leaves the access key unset.
						if (!promoCode.isEmpty()) {
							m.setAccessKey(promoCode);
						}
						// The creation method must be set before startSession, which uses it.
						session.setSessionCreationMethod(m);
						session.startSession();
						toggleLoginProgress(true);
					}
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates a dialog only when none exists and dismisses only an existing one, so repeated calls
	 * are harmless. For example, true then true shows one dialog, and a single false then removes
	 * it.
	 */
	private void toggleLoginProgress(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible && progressDialog == null) {
					progressDialog = ProgressDialog.show(
						SignUpActivity.this,
						"",
						"Creating account"
					);
				} else if (!visible && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
}
