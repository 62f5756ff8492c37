/*
 * Lists the members of one channel, taken from the session by the channelId argument. It also
 * holds the member context menu logic, which ConversationMessagesFragment reuses through two
 * static methods. The adapter is filled from the channel's members in onCreate. Between onStart
 * and onStop, channelListener keeps it in step by posting adds, removals, re-sorts and full
 * replacements to the list's UI thread. inflateMemberContextMenu offers grant, revoke and kick
 * only to channel operators. handleContextItemSelected turns the chosen item into a new dialogue
 * or into an UpdateMember or RemoveMember action queued on the session transport.
 */
package com.bradevio.client.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.android.activities.ConversationProvider;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.adapters.MemberListAdapter;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.ChannelListener;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Member;
import com.bradevio.client.model.Session;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.actions.RemoveMember;
import com.bradevio.client.transport.actions.UpdateMember;
import com.bradevio.client.transport.attributes.ChannelMemberAttrs;

import java.util.ArrayList;
import java.util.List;

public class MemberListFragment extends Fragment {
	public static final String TAG = "MemberListFragment";

	public static MemberListFragment newInstance(String channelId) {
		Bundle args = new Bundle();
		args.putString("channelId", channelId);

		MemberListFragment f = new MemberListFragment();
		f.setArguments(args);
		return f;
	}

	private ListView memberList;
	private MemberListAdapter memberListAdapter;
	private Channel channel;

	public MemberListFragment() {}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final Session session = ((BradevioApplication) getActivity().getApplication()).getSession();

		// Channels are looked up by id in the session's channel map; an unknown id throws.
		channel = session.getChannels().get(args.getString("channelId"));
		if (channel == null) {
			throw new RuntimeException("No channel found with given channelId");
		}

		memberListAdapter = new MemberListAdapter(getActivity());
		memberListAdapter.setMembers(channel.getMembers().values());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.member_list_fragment, container, false);
		memberList = (ListView) view.findViewById(R.id.chat_list);
		memberList.setAdapter(memberListAdapter);
		registerForContextMenu(memberList);
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ConversationProvider activity = (ConversationProvider)getActivity();
		Conversation conversation = activity.getCurrentConversation();
		if (conversation instanceof Channel) {
			MenuInflater inflater = getActivity().getMenuInflater();
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			inflateMemberContextMenu(conversation, inflater, menu, menuInfo);
			// The header shows the row's username tag when it has one.
			String username = (String)acmi.targetView.getTag(R.id.tag_username);
			if (username != null) {
				menu.setHeaderTitle(username);
			}
		}
	}

	/**
	 * Inflate member context menu
	 * @param conversation
	 * @param inflater
	 * @param menu
	 * @param menuInfo
	 */
	@SuppressWarnings("RedundantIfStatement")
	public static void inflateMemberContextMenu(Conversation conversation, MenuInflater inflater, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		// Rows without a userId tag get no member items at all.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String userId = (String)acmi.targetView.getTag(R.id.tag_userId);
		if (userId == null) {
			return;
		}

		boolean grant = false;
		boolean revoke = false;
		boolean kick = false;

		if (conversation instanceof Channel) {
			final Channel channel = (Channel) conversation;
			Session session = BradevioApplication.getInstance().getSession();
			// subject is the signed-in user's membership and object is the tapped member; if
			// either is missing, nothing is inflated and a warning is logged.
			Member subject = channel.getMembers().get(session.getUserId());
			Member object = channel.getMembers().get(userId);

			if (subject == null) {
				Log.w(TAG, "inflateMemberContextMenu: Subject is null!");
			} else if (object == null) {
				Log.w(TAG, "inflateMemberContextMenu: Object is null!");
			} else {
				// An operator may kick anyone. Grant is offered for a non-operator target and
				// revoke for an operator target, so an operator tapping another operator sees
				// revoke and kick.
				if (subject.isOperator()) {
					if (object.isOperator()) {
						revoke = true;
					} else {
						grant = true;
					}
					kick = true;
				}

				inflater.inflate(R.menu.member_context_menu, menu);

				// The full menu is inflated, and then the items not allowed are removed. A
				// non-operator therefore loses all three and keeps only whatever else the menu
				// resource holds.
				if (!grant) {
					menu.removeItem(R.id.menu_grant_operator_rights);
				}
				if (!revoke) {
					menu.removeItem(R.id.menu_revoke_operator_rights);
				}
				if (!kick) {
					menu.removeItem(R.id.menu_kick);
				}
			}
		}
	}

	/**
	 * Handle common context menu items. Allow caller to handle others to separate conversation from MemberList.
	 *
	 * @param activity
	 * @param conversation
	 * @param item
	 * @return true if menu item was handled. false otherwise.
	 */
	@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
	public static boolean handleContextItemSelected(final Activity activity, final Conversation conversation, final MenuItem item) {
		Action action = null;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String userId = (String)acmi.targetView.getTag(R.id.tag_userId);

		// Grant and revoke share one branch; the new operator flag is true only for the grant
		// item. Starting a dialogue opens MainActivity on the dialogue's wrapped id and queues
		// nothing.
		switch (item.getItemId()) {
			case R.id.menu_start_dialogue:
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra("conversationId", new Dialogue.WrappedId(userId).toString());
				activity.startActivity(intent);
				return true;
			case R.id.menu_grant_operator_rights:
			case R.id.menu_revoke_operator_rights:
				UpdateMember updateMember = new UpdateMember();
				updateMember.setChannelId(conversation.getId());
				updateMember.setUserId(userId);
				ChannelMemberAttrs memberAttrs = new ChannelMemberAttrs();
				memberAttrs.setOperator(item.getItemId() == R.id.menu_grant_operator_rights);
				updateMember.setMemberAttrs(memberAttrs);
				action = updateMember;
				break;
			case R.id.menu_kick:
				RemoveMember removeMember = new RemoveMember();
				removeMember.setChannelId(conversation.getId());
				removeMember.setUserId(userId);
				action = removeMember;
				break;
		}
		// Only a built action is queued and reported as handled. Any other item returns false so
		// the caller can handle it.
		if (action != null) {
			BradevioApplication.getInstance().getSession().getTransport().enqueue(action);
			return true;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are handled when the host is not a MainActivity, or when this channel is the
		// activity's current conversation.
		if (!(getActivity() instanceof MainActivity) ||
				channel == ((MainActivity)getActivity()).getCurrentConversation()) {
			if (!handleContextItemSelected(getActivity(), this.channel, item)) {
				super.onContextItemSelected(item);
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener lives from onStart to onStop, so changes made while the fragment is stopped
		// are not applied to the adapter.
		channel.addChannelListener(channelListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		channel.removeChannelListener(channelListener);
	}

	private ChannelListener channelListener = new ChannelListener() {
		@Override
		public void onAttributesUpdated(Channel channel) {
			// We don't pay attention if channel attributes are updated.
		}

		@Override
		public void onMemberJoined(final Channel channel, final Member member) {
			// The adapter is changed and notified on the UI thread, where the list reads it.
			memberList.post(new Runnable() {
				@Override
				public void run() {
					memberListAdapter.add(member);
					memberListAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onMemberParted(final Channel channel, final Member member) {
			memberList.post(new Runnable() {
				@Override
				public void run() {
					memberListAdapter.remove(member);
					memberListAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onMemberUpdated(Channel channel, Member member) {
			// A single member update does not replace the entry; the existing entries are
			// re-sorted and the list is redrawn.
			memberList.post(new Runnable() {
				@Override
				public void run() {
					memberListAdapter.sort();
					memberListAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onMembersUpdated(final Channel channel) {
			// A bulk change replaces the adapter contents with the channel's current members, copied
			// here on the thread that changed them.
			final List<Member> members = new ArrayList<Member>(channel.getMembers().values());
			memberList.post(new Runnable() {
				@Override
				public void run() {
					memberListAdapter.setMembers(members);
					memberListAdapter.notifyDataSetChanged();
				}
			});
		}
	};
}
