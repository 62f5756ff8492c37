/*
 * Shows a MemberListFragment for the channel whose id arrives in the "channelId" extra, and titles
 * the window after that channel. The same channel is exposed as the current conversation through
 * ConversationProvider. While started, the activity is registered with the application as a
 * running activity.
 */
package com.bradevio.client.android.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.fragments.MemberListFragment;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;

public class MemberListActivity extends FragmentActivity implements ConversationProvider {
	private Channel channel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment gets the id even when the channel lookup below fails.
		String channelId = getIntent().getStringExtra("channelId");
		// Only on first creation; the fragment manager restores the fragment after recreation.
		if (savedInstanceState == null) {
			// During initial setup, plug in the member list fragment.
			MemberListFragment sf = MemberListFragment.newInstance(channelId);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, sf).commit();
		}
		channel = ((BradevioApplication)getApplication())
			.getSession().getChannels().get(channelId);
		// A missing channel leaves the default title, and getCurrentConversation then returns
		// null.
		if (channel != null) {
			setTitle(channel.getName() + " members");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up only finishes here, returning to whatever started this screen, unlike
				// ConversationListActivity which launches MainActivity.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onStart() {
		super.onStart();
		((BradevioApplication)getApplication()).registerRunningActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((BradevioApplication)getApplication()).unregisterRunningActivity(this);
	}

	@Override
	public Conversation getCurrentConversation() {
		// The channel is returned as a Conversation, which is whatever value onCreate looked up.
		return channel;
	}

}
