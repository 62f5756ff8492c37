/*
 * Hosts a ConversationListFragment as the whole content view and acts as its listener. A chosen
 * conversation becomes the activity result, carrying its wrapped id under "conversationId". An
 * accepted audience just closes the screen. While started, the activity is registered with the
 * application as a running activity.
 */
package com.bradevio.client.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.fragments.ConversationListFragment;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Conversation;

public class ConversationListActivity extends FragmentActivity implements ConversationListFragment
		.ConversationListListener {
	private static final String TAG = "ConversationListActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, so adding it again would stack a second list.
		if (savedInstanceState == null) {
			// During initial setup, plug in the conversation list fragment.
			ConversationListFragment sf = new ConversationListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, sf).commit();
		}
		// The action bar and its Up affordance only exist from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onConversationClick(final Conversation conversation) {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so setting the result and finishing always happen there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				// The caller reads the result under this "conversationId" key, as a string form of
				// the wrapped id.
				intent.putExtra("conversationId", conversation.getWrappedId().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onAudienceAccepted(AudienceQueue audienceQ) {
		// No result is set here, so the caller receives the default RESULT_CANCELED.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button returns to the main activity.
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// Registration here is paired with the unregister call in onStop.
		super.onStart();
		((BradevioApplication) getApplication()).registerRunningActivity(this);
		Log.d(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		((BradevioApplication) getApplication()).unregisterRunningActivity(this);
		Log.d(TAG, "onStop()");
	}
}
