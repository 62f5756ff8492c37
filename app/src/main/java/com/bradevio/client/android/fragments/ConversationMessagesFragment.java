/*
 * Shows the messages of one conversation, found in the session by the id passed through
 * newInstance, and keeps that list current. onCreate fills a MessageArrayAdapter from the
 * conversation's stored messages. onCreateView wires the list and registers conversationListener,
 * which posts incoming messages onto the list's UI thread; onDestroyView removes the listener
 * again. The view may also start a history load or a channel description. For channels, it can
 * host a MemberListFragment in a side holder, with its visibility remembered per conversation in
 * the app settings. Pull-to-refresh sends a LoadHistory request for older messages, and row taps
 * and context menus open links, copy text or prefill a mention, falling back to
 * MemberListFragment's shared member actions.
 */
package com.bradevio.client.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.adapters.MessageArrayAdapter;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.ConversationListener;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SimpleAckListener;
import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.actions.LoadHistory;
import com.bradevio.client.transport.payloads.BradevioLinkMessage;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import java.util.List;
import java.util.SortedSet;

public class ConversationMessagesFragment extends Fragment {
	private static final String TAG = "ConversationMessagesFragment";

	/**
	 * The id is stored as its string form and parsed back with Conversation.WrappedId.fromString
	 * in onCreate, so it survives the fragment being recreated from its arguments.
	 */
	public static ConversationMessagesFragment newInstance(Conversation.WrappedId conversationId) {
		Bundle args = new Bundle();
		args.putString("conversationId", conversationId.toString());

		ConversationMessagesFragment f = new ConversationMessagesFragment();
		f.setArguments(args);
		return f;
	}

	private ListView listView;
	private View channelMemberlistHolder;
	private Fragment memberListFragment;
	private View noMessages;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Conversation conversation;
	private MessageArrayAdapter messageAdapter;

	public Conversation getConversation() {
		return conversation;
	}

	private MainActivity getMainActivity() {
		return ((MainActivity) getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		final Session session = ((BradevioApplication) getActivity().getApplication()).getSession();
		Conversation.WrappedId conversationId = Conversation.WrappedId.fromString(args.getString("conversationId"));
		// An id the session no longer knows is fatal here: the fragment cannot work without its
		// conversation, so it throws rather than continuing with null.
		this.conversation = session.findConversation(conversationId);
		if (this.conversation == null) {
			throw new RuntimeException("No conversation found with given id: " + conversationId);
		}
		this.messageAdapter = new MessageArrayAdapter(getActivity(), this.conversation);
		SortedSet<Message> messages = this.conversation.getMessages();
		// The set's own monitor is held while iterating, so code that also locks the set cannot
		// change it in the middle of the loop.
		synchronized (messages) {
			// i is compared before it is incremented, so at most the last 29 entries in set order
			// are added. With 50 messages i starts at -20 and only entries 21 to 49 pass; with 10
			// messages i starts at 20 and all ten pass.
			int i = -messages.size() + 30;
			for (final Message message : messages ) {
                if (i++ > 0) {
                    messageAdapter.add(message);
                }
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.channel_messages_fragment, container, false);
		this.listView = (ListView) rootView.findViewById(R.id.messageListView);
		this.listView.setAdapter(this.messageAdapter);

		this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.messageListSwipeRefreshLayout);
		this.swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

		// Registered here and removed in onDestroyView, so the listener only touches views that
		// currently exist.
		this.conversation.addConversationListener(conversationListener);

		// If this is a channel that we have never described, we should!
		if (this.conversation instanceof Channel) {
			Channel channel = (Channel) this.conversation;
			if (!channel.isDescribed()) {
				// On success the redraw is posted to the list so it runs on the UI thread; a
				// failed description leaves the list as it is.
				channel.describeChannel(new SimpleAckListener() {
					@Override
					public void onReady(boolean success) {
						if (success) {
							listView.post(new Runnable() {
								@Override
								public void run() {
									if (listView != null) {
										listView.invalidate();
									}
								}
							});
						}
					}
				});
			}
		}

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Each row carries its Message as a view tag; link payloads open in whatever app
				// handles ACTION_VIEW, and text payloads start a mention of the sender.
				Message message = (Message) view.getTag(R.id.tag_message);
				Payload payload = message.getPayload();
				if (payload instanceof BradevioLinkMessage) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((BradevioLinkMessage) payload).getUrl()));
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "No activity opens " + browserIntent.getData());
					}
				} else if (payload instanceof BradevioTextMessage) {
					mention(view);
				}
			}
		});
		registerForContextMenu(this.listView);

		this.noMessages = rootView.findViewById(R.id.no_messages);
		this.channelMemberlistHolder = rootView.findViewById(R.id.channel_members_holder);
		// A member list restored with this fragment's state is already in the holder.
		this.memberListFragment = getChildFragmentManager().findFragmentById(R.id.channel_members_holder);

		// A loaded history or at least 20 stored messages counts as enough, so only the empty hint
		// is set. Otherwise a spinner shows until loadHistory acks, whether or not it succeeded.
		if (conversation.isHistoryLoaded() || conversation.getMessages().size() >= 20L) {
			this.noMessages.setVisibility(this.messageAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		} else {
			final View progressBar = rootView.findViewById(R.id.loading_messages_progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			this.conversation.loadHistory(new SimpleAckListener() {
				@Override
				public void onReady(boolean success) {
					// The ack may come off the UI thread, so the view changes are posted to the
					// root view.
					rootView.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							noMessages.setVisibility(messageAdapter.isEmpty() ? View.VISIBLE : View.GONE);
						}
					});
				}
			});
		}

		// Starts the list scrolled to the newest row.
		this.listView.setSelection(this.messageAdapter.getCount() - 1);

		if (this.channelMemberlistHolder != null) {
			if (this.conversation instanceof Channel) {
				// The key is per conversation and defaults to false, so a channel never toggled
				// opens without its member list.
				boolean memberListVisible = ((BradevioApplication) getActivity().getApplication()).getSettings().getBoolean("memberListVisible-" + this.conversation.getWrappedId().toString(), false);
				setMemberListVisibility(memberListVisible);
			} else {
				this.channelMemberlistHolder.setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	/**
	 * Make member list visible/invisible
	 * @param visible
	 * @return true if this is a Channel and the member list was found
	 */
	public boolean setMemberListVisibility(boolean visible) {
		// Only adding or removing the child fragment counts as a change, and only then is the
		// setting written, storing whether a fragment is now held. The holder's visibility is set
		// on every call, and true is returned whenever this is a channel with a holder, even if
		// nothing changed.
		if (this.conversation instanceof Channel && this.channelMemberlistHolder != null) {
			boolean visibilityChanged = false;
			if (visible && this.memberListFragment == null) {
				this.memberListFragment = MemberListFragment.newInstance(this.conversation.getId());
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.add(R.id.channel_members_holder, this.memberListFragment).commit();
				visibilityChanged = true;
			} else if (!visible && this.memberListFragment != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.remove(this.memberListFragment).commit();
				this.memberListFragment = null;
				visibilityChanged = true;
			}
			this.channelMemberlistHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visibilityChanged) {
				((BradevioApplication) getActivity().getApplication()).getSettings().edit()
						.putBoolean("memberListVisible-" + this.conversation.getWrappedId().toString(),
								this.memberListFragment != null).commit();
			}
			return true;
		} else {
			// Not a Channel or no member list holder, cannot set a member list visible
			return false;
		}
	}

	/**
	 * Check if memberlistfragment is visible
	 * @return true if a member list is visible
	 */
	public boolean isMemberListVisible() {
		return (this.conversation instanceof Channel && this.memberListFragment != null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registrations made in onCreateView.
		unregisterForContextMenu(this.listView);
		conversation.removeConversationListener(conversationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Callbacks can arrive on any thread, so every adapter and view change is posted to the list.
	 */
	private ConversationListener conversationListener = new ConversationListener() {
		@Override
		public void onMessages(Conversation conversation, final List<Message> messages) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					noMessages.setVisibility(View.GONE);
					// Change notifications are held back while the batch is added, so the list
					// refreshes once instead of once per message.
					messageAdapter.setNotifyOnChange(false);
					int position = messageAdapter.addMessages(messages);
					messageAdapter.notifyDataSetChanged();
					// Jumps to the bottom only if the adapter put the messages at its tail.
					if (position > 0) {
						listView.setSelection(messageAdapter.getCount() - 1);
					}
				}
			});
		}

		@Override
		public void onMessage(final Conversation conversation, final Message message) {
			// When new messages arrive, if we are still looking at them, set them to read.
			MainActivity activity = (MainActivity) getActivity();
			// The conversation is only marked read when it is the activity's current one and the
			// main view is showing.
			if (activity.getCurrentConversation() == conversation && activity.getBradevioApplication().isMainActionVisible()) {
				// Set last seen message.
				conversation.updateLastSeenMessageId();
			}
			listView.post(new Runnable() {
				@Override
				public void run() {
					final int position = messageAdapter.addMessage(message);

					messageAdapter.notifyDataSetChanged();
					// Only a message put at the tail hides the empty hint and scrolls. One put at
					// the head or not taken leaves both as they were.
					if (position > 0) {
						noMessages.setVisibility(View.GONE);
						listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
					}
				}
			});
		}

		@Override
		public void onMessageUpdated(Conversation conversation, Message message) {
			// We don't pay attention if a message gets updated.
		}
	};

	private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			// Asks for 20 older messages, anchored at the id of the adapter's first row when there
			// is one. An empty adapter sends no message id. Conversations that are neither Channel
			// nor Dialogue throw.
			LoadHistory request = new LoadHistory();
			if (conversation instanceof Channel) {
				request.setChannelId(conversation.getId());
			} else if (conversation instanceof Dialogue) {
				request.setUserId(conversation.getId());
			} else {
				throw new UnsupportedOperationException();
			}
			request.setHistoryLength(20L);
			if (!messageAdapter.isEmpty()) {
				request.setMessageId(messageAdapter.getItem(0).getId());
			}
			// The spinner is stopped on every ack, failed or not, posted so it runs on the UI
			// thread.
			request.setAckListener(new SimpleAckListener() {
				@Override
				public void onReady(boolean success) {
					swipeRefreshLayout.post(new Runnable() {
						@Override
						public void run() {
							swipeRefreshLayout.setRefreshing(false);
						}
					});
				}
			});
			Session session = ((BradevioApplication) getActivity().getApplication()).getSession();
			session.getTransport().enqueue(request);
		}
	};

	/**
	 * Posted so the selection runs on the UI thread after any pending list work.
	 */
	public void scrollDown() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(messageAdapter.getCount() - 1);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = getActivity().getMenuInflater();

		Message message = (Message) acmi.targetView.getTag(R.id.tag_message);
		if (message != null) {
			Payload payload = message.getPayload();
			// Message items are only offered for text and link payloads. Channel rows also get the
			// member menu, so a single long press can show both.
			if (payload instanceof BradevioTextMessage || payload instanceof BradevioLinkMessage) {
				inflater.inflate(R.menu.conversation_context_menu, menu);
				menu.setHeaderTitle(message.getUserName());
			}
		}

		if (this.conversation instanceof Channel) {
			MemberListFragment.inflateMemberContextMenu(this.conversation, inflater, menu, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Fragments that are not showing the current conversation decline the item, leaving it to
		// the one that is.
		if (this.conversation != getMainActivity().getCurrentConversation()) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Message message = (Message) acmi.targetView.getTag(R.id.tag_message);
		if (message == null) {
			Log.w(TAG, "View has no tagged message!");
			return false;
		}
		Log.d(TAG, "onContextItemSelected(): Conversation: " + conversation);
		switch (item.getItemId()) {
			case R.id.menu_mention:
				mention(acmi.targetView);
				return true;
			case R.id.menu_copy:
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip label is the sender's name followed by " said", and the clip text is
				// the message text.
				ClipData clip = ClipData.newPlainText(message.getUserName() + " said", message.getText());
				clipboard.setPrimaryClip(clip);
				return true;
		}
		// Items not handled above are passed to the shared member handler, then to the superclass.
		return MemberListFragment.handleContextItemSelected(getActivity(), this.conversation, item) || super.onContextItemSelected(item);
	}

	/**
	 * Mention a user in this channel
	 * @param view
	 */
	private void mention(final View view) {
		Message message = (Message) view.getTag(R.id.tag_message);
		if (message == null) {
			Log.w(TAG, "No tagged message!");
			return;
		}
		EditText sendMessageText = (EditText) getActivity().findViewById(R.id.send_message_text);
		// Only an empty input field is prefilled with "name: ", so a draft the user already typed
		// is never overwritten. The cursor goes to the end, and the field takes focus and asks for
		// the soft keyboard.
		if (sendMessageText.getText().length() <= 0) {
			sendMessageText.setText(message.getUserName() + ": ");
			sendMessageText.setSelection(sendMessageText.getText().length());
			sendMessageText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(sendMessageText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public String toString() {
		return "ConversationMessagesFragment{" +
				"conversation=" + this.conversation +
				'}';
	}
}
