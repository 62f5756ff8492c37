/*
 * Collects an email and password, stores them in the shared session as an email identity creation
 * method, and starts SessionService. Outcomes come back through two listeners that are added in
 * onStart and removed in onStop. A denied login shows a dialog; other errors and connection
 * failures show a toast. An established session saves the typed name under "identity". Loaded
 * attributes end the screen with RESULT_OK. If the session is already established at start, the
 * activity finishes immediately. On connection errors and on destroy, the service is stopped
 * unless a session exists.
 */
package com.bradevio.client.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.android.SessionService;
import com.bradevio.client.model.IdentitySessionCreationMethod;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionListener;
import com.bradevio.client.transport.AbstractTransport;
import com.bradevio.client.transport.TransportStatusListener;
import com.bradevio.client.transport.events.Error;

/**
 * This activity provides login functionality. It finishes with 'RESULT_OK' once the
 * session has been established and its attributes have been loaded.
 */
public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";

	private EditText username;
	private EditText password;
	private Button loginButton;
	private Button signUpButton;
	private Session session;
	private ProgressBar progressBar;
	private SharedPreferences settings;

	/**
	 * Only connection errors are acted on; the other transport state callbacks are left empty.
	 */
	private TransportStatusListener transportStatusListener = new TransportStatusListener() {

		@Override public void onOpen(AbstractTransport transport) {}
		@Override public void onOpening(AbstractTransport transport) {}
		@Override public void onClose(AbstractTransport transport) {}
		@Override public void onInvalidSession(AbstractTransport transport) {}

		@Override
		public void onConnectionError(AbstractTransport transport, Throwable rootCause) {
			// Stops the service first; the toast then hides the progress bar so the user can try
			// again.
			stopService();
			toast(rootCause.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
	};

	private SessionListener loginSessionListener = new SessionListener() {

		@Override
		public void onError(Session session, Error error) {
			if ("access_denied".equals(error.getErrorType())) {
				// The dialog is built inside runOnUiThread because dialogs and views must be
				// touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						setProgressVisibility(false);
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setTitle("Cannot log in");
						builder.setMessage("Please check your email and password!");
						builder.setCancelable(true);
						builder.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						// create and show alert dialog
						builder.show();
					}
				});
			}
			else {
				// toast() also hides the progress bar and shows the sign-up button again.
				toast("Error: " + error.getErrorType(), Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onSessionEstablished(Session session) {
			// user login data has been accepted by server, remember the identity name
			SharedPreferences.Editor e = settings.edit();
			// The name is read from the field at the moment the session is established, and
			// onStart later uses it to prefill the username.
			e.putString("identity", username.getText().toString());
			e.commit();
		}

		@Override
		public void onAttributesLoaded(Session session) {
			// session has been initiated properly

			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	};


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate()");
		super.onCreate(savedInstanceState);
		// This is the same "BradevioPrefs" file that SignUpActivity writes the new identity into.
		settings = getSharedPreferences("BradevioPrefs", MODE_PRIVATE);
		setContentView(R.layout.login_activity);
		loginButton = (Button) findViewById(R.id.login_button);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		signUpButton = (Button) findViewById(R.id.login_button_createAccount);
		setProgressVisibility(false);
		// The session object is shared through the application; its listeners are attached in
		// onStart, not here.
		session = ((BradevioApplication)getApplication()).getSession();
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a fresh creation method that replaces the previous one on the
				// session.
				IdentitySessionCreationMethod m = new IdentitySessionCreationMethod();
				m.setType("email");
				m.setName(username.getText().toString());
				m.setAuth(password.getText().toString());
				session.setSessionCreationMethod(m);
				setProgressVisibility(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
				// If SessionService is already running, Android delivers the start to it again
				// rather than creating a second instance.
				startService(new Intent(LoginActivity.this, SessionService.class));
			}
		});
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
				startActivityForResult(i, 0);
			}
		});
	}

	/**
	 * Can be called from any thread, because the toast and the progress change are posted to the
	 * UI thread.
	 */
	private void toast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, message, duration);
				toast.show();
				setProgressVisibility(false);
			}
		});
	}

	/**
	 * The sign-up button goes INVISIBLE rather than GONE, so it keeps its space in the layout
	 * while the progress bar shows.
	 */
	private void setProgressVisibility(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		signUpButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void onStart() {
		Log.i(TAG,"onStart()");
		if (this.session.isEstablished()) {
			// session is already established, so we can finish immediately
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			session.addSessionListener(loginSessionListener);
			session.getTransport().addTransportStatusListener(transportStatusListener);
			// Prefills only when the field is empty, so text the user has already typed is not
			// overwritten.
			if (username.getText().length() == 0) {
				// A null default means no identity has been saved yet, so the field stays empty.
				String name = settings.getString("identity", null);
				if (name != null) {
					username.setText(name);
					password.requestFocus();
				}

			}
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG,"onStop()");
		// Undoes the registrations from onStart so the session no longer calls back into a stopped
		// activity.
		session.removeSessionListener(loginSessionListener);
		session.getTransport().removeTransportStatusListener(transportStatusListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy()");
		stopService();
		super.onDestroy();
	}

	/**
	 * This private no-argument helper overloads the Context.stopService(Intent) method that it
	 * calls.
	 */
	private void stopService() {
		if (!this.session.isEstablished() ) {
			// session was not established, and therefore the service needs to be stopped
			stopService(new Intent(LoginActivity.this, SessionService.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent i = new Intent(this, UserSettingsActivity.class);
				startActivityForResult(i, 0);
				break;
		}
		// Returns true for every item, including ones not matched by the switch.
		return true;
	}
}
