/*
 * Answers search intents by sending a Search action over the session's transport and listing the
 * results in a SearchResultAdapter. Only results whose action id matches the latest enqueued
 * search are shown. Tapping a row wraps its id as a Dialogue id for user results or a Channel id
 * otherwise, then opens MainActivity with it under "conversationId". The results listener is added
 * in onCreate and removed only in onDestroy.
 */
package com.bradevio.client.android.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.adapters.SearchResultAdapter;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Session;
import com.bradevio.client.transport.TransportEventListener;
import com.bradevio.client.transport.actions.Search;
import com.bradevio.client.transport.events.SearchResults;
import com.bradevio.client.transport.parameters.Channels;
import com.bradevio.client.transport.parameters.Users;

public class SearchableActivity extends ListActivity implements TransportEventListener<SearchResults> {
	private Session session;
	private SearchResultAdapter resultAdapter;
	/**
	 * Volatile so the id written in doSearch is seen by onEvent when it runs on another thread. It
	 * is boxed, so onEvent compares it by value with equals.
	 */
	private volatile Long currentActionId = Long.MIN_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = ((BradevioApplication)getApplication()).getSession();
		resultAdapter = new SearchResultAdapter(this);
		setListAdapter(resultAdapter);
		session.getTransport().addEventListener(SearchResults.class, this);
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		session.getTransport().removeEventListener(SearchResults.class, this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return the latest search rather than the first
		// one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Intents with any other action are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
		}
	}

	private void doSearch(String query) {
		// With no established session the query is dropped and the previous results stay on
		// screen.
		if (session.isEstablished()) {
			Search search = new Search();
			search.setSearchTerm(query);
			// The list is cleared before the new search goes out, so stale results disappear at
			// once.
			resultAdapter.clear();
			resultAdapter.notifyDataSetChanged();
			// Replacing the id makes responses to earlier searches fall through the check in
			// onEvent. It is stored under the transport's lock, which dispatchEvent takes before
			// handing on the answer.
			synchronized (session.getTransport()) {
				this.currentActionId = session.getTransport().enqueue(search);
			}
		}
	}

	@Override
	public void onEvent(final SearchResults event) {
		if (currentActionId.equals(event.getActionId())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter is only changed on the UI thread, and it is notified right
					// after.
					resultAdapter.importSearchResults(event);
					resultAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SearchResultAdapter.WrappedObject<?> wo = (SearchResultAdapter.WrappedObject<?>) resultAdapter.getItem(position);
		Conversation.WrappedId wrappedId;
		// User results become dialogue ids; everything else is treated as a channel. The assert is
		// only checked when assertions are enabled.
		if (wo.getObject() instanceof Users.Parameters) {
			wrappedId = new Dialogue.WrappedId(wo.getId());
		}
		else {
			assert wo.getObject() instanceof Channels.Parameters;
			wrappedId = new Channel.WrappedId(wo.getId());
		}
		// Starts MainActivity directly with the chosen conversation instead of returning a result.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("conversationId", wrappedId.toString());
		startActivity(intent);
	}
}
