/*
 * Robolectric tests drive the conversation list, audience queue and member list screens against
 * live sessions of other users, signed in as alice. The helpers find list rows and read their text
 * views, long-press a row to open its context menu, and then inspect or click the menu's items
 * through the latest alert dialog. Peer sessions act on the server, and each check polls with
 * waitFor until the UI or session state reaches the expected value. Large-screen tests cover the
 * same list and member panel shown inside the main screen, where no separate activity is started.
 */
package com.bradevio.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevio.client.android.activities.ConversationListActivity;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.activities.MemberListActivity;
import com.bradevio.client.android.adapters.ConversationPagerAdapter;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.ChannelListener;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Member;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SimpleAckListener;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.bradevio.client.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Conversation list, audience queues, members. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends Harness {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int i) {
		// The shadow builds the adapter's child views first, so getChildAt finds a row even though
		// no layout pass has run.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/** Long-presses row i, as a user opens its context menu. */
	private static void press(ListView list, int i) {
		row(list, i).performLongClick();
	}

	/** The shown context menu's item, null when absent. */
	private static MenuItem item(int id) {
		// Each adapter item of the shown context menu is a MenuItem, so the search compares menu
		// ids; the first match is returned.
		ListAdapter a = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((MenuItem) a.getItem(i)).getItemId() == id)
				return (MenuItem) a.getItem(i);
		}
		return null;
	}

	private static void choose(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		// Every item with a matching id is clicked through the dialog's shadow; when no item
		// matches, nothing is clicked.
		for (int i = 0; i < a.getCount(); i++) {
			if (((MenuItem) a.getItem(i)).getItemId() == id)
				shadowOf(d).clickOnItem(i);
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.chat_list);
	}

	private static ConversationListActivity conversations(MainActivity main) throws Exception {
		// The chats menu item starts the conversation list, and next gives the activity that was
		// started.
		shadowOf(main).clickMenuItem(R.id.show_chats);
		return next(main);
	}

	/** Sends the queue request and tells whether the server took it. */
	private static boolean[] request(Session customer) {
		// Slot 0 turns true once the server acknowledges and slot 1 holds its verdict; the request
		// is only queued here, so callers wait on slot 0 before reading slot 1.
		final boolean[] taken = { false, false };
		RequestAudience request = new RequestAudience();
		request.setAckListener(new SimpleAckListener() {
			public void onReady(boolean success) {
				taken[0] = true;
				taken[1] = success;
			}
		});
		customer.getTransport().enqueue(request);
		return taken;
	}

	/**
	 * Key of the lounge channel in a session's channel map, shared by alice, bob and carol.
	 */
	private static final String LOUNGE = "05am9kp500g";

	private static String names(ListView l) {
		String names = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			names += text(row(l, i), R.id.user_listitem_name) + " ";
		return names.trim();
	}

	/** alice logged in, bob connected, carol a member gone offline; bob's session knows the lounge's members. */
	private static Session lounge() throws Exception {
		final Session carol = peer("carol@example.com", "carolpass");
		// Carol joins and then leaves the session, so the lounge keeps her as a member who is not
		// connected.
		carol.joinConversation(new Channel.WrappedId(LOUNGE));
		waitFor(new Condition() { public boolean holds() { return carol.getChannels().containsKey(LOUNGE); } });
		carol.endSession();
		final Session bob = peer("bob@example.com", "bobpass");
		// Bob's copy of the lounge must be described before its member list is usable.
		bob.getChannels().get(LOUNGE).describeChannel(null);
		waitFor(new Condition() { public boolean holds() {
			Channel c = session().getChannels().get(LOUNGE);
			// The wait needs alice's own view of the lounge to hold all three members, one offline
			// and one online, so the member screens open with complete data.
			return bob.getChannels().get(LOUNGE).isDescribed() && c != null && c.getMembers().size() == 3
					&& !c.getMembers().get("u0000000003").getUser().isConnected()
					&& c.getMembers().get("u0000000002").getUser().isConnected(); } });
		return bob;
	}

	@Test
	public void conversationListScreenReturnsTheChoice() throws Exception {
		final MainActivity main = loggedIn("alice@example.com", "alicepass");
		Session carol = peer("carol@example.com", "carolpass");
		// Carol enters the audience queue and also opens a dialogue, so alice's list gains a queue
		// row and a dialogue row.
		request(carol);
		carol.joinConversation(new Dialogue.WrappedId("u0000000001"));
		BradevioTextMessage hi = new BradevioTextMessage();
		hi.setText("hi");
		carol.getDialogues().get("u0000000001").sendMessage(hi, null);
		waitFor(new Condition() { public boolean holds() {
			// Two conversations means the lounge plus carol's dialogue, and a queue length of 1
			// means carol's request has been counted.
			return session().getConversations().size() == 2 && session().getTotalAudienceQueueLength() == 1; } });

		ConversationListActivity list = conversations(main);
		ListView l = list(list);
		// Rows come in this order: the queue first, then the channel, then the dialogue.
		View queue = row(l, 0);
		assertEquals("Support", text(queue, R.id.chat_listitem_queuename));
		assertEquals("1", text(queue, R.id.chat_listitem_queuelength));
		assertEquals("lounge", text(row(l, 1), R.id.chat_listitem_channelname));
		assertEquals("carol", text(row(l, 2), R.id.user_listitem_name));
		// Clicking the dialogue row finishes the list, and passing the result back to main must
		// focus that dialogue.
		shadowOf(l).performItemClick(2);
		assertTrue(list.isFinishing());
		returnResult(list, main);
		assertEquals("carol", main.getCurrentConversation().getName());
	}

	/** Picks the one waiting customer from the queue's context menu and gives the dialogue opened. */
	private static String pick(final MainActivity main) throws Exception {
		waitFor(new Condition() { public boolean holds() { return session().getTotalAudienceQueueLength() == 1; } });
		ConversationListActivity list = conversations(main);
		// Row 0 is the queue, and picking takes the single waiting customer.
		press(list(list), 0);
		choose(R.id.menu_audience_queue_pick);
		assertTrue(list.isFinishing());
		waitFor(new Condition() { public boolean holds() {
			// Picking starts main with a new intent, and the queue empties on the server; both
			// must be seen before that intent is delivered.
			return shadowOf(main).peekNextStartedActivity() != null && session().getTotalAudienceQueueLength() == 0; } });
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(main).getNextStartedActivity());
		return main.getCurrentConversation().getName();
	}

	@Test
	public void queuePickOpensTheDialogue() throws Exception {
		final MainActivity main = loggedIn("alice@example.com", "alicepass");
		request(peer("carol@example.com", "carolpass"));
		assertEquals("carol", pick(main));

		// A returning customer, whose dialogue with the agent exists before the pick.
		Session bob = peer("bob@example.com", "bobpass");
		// Bob's message creates his dialogue on alice's side before he joins the queue.
		bob.joinConversation(new Dialogue.WrappedId("u0000000001"));
		BradevioTextMessage hi = new BradevioTextMessage();
		hi.setText("hi");
		bob.getDialogues().get("u0000000001").sendMessage(hi, null);
		// This waits until alice's session holds bob's dialogue, so the pick below meets a
		// dialogue that already exists.
		waitFor(new Condition() { public boolean holds() { return session().getDialogues().containsKey("u0000000002"); } });
		request(bob);
		assertEquals("bob", pick(main));
	}

	@Test
	public void queueMenuFollowsTheQueueState() throws Exception {
		// Carol's session exists before alice opens the list, so the queue is empty when its menu
		// is first checked.
		Session carol = peer("carol@example.com", "carolpass");
		final ListView l = list(conversations(loggedIn("alice@example.com", "alicepass")));
		press(l, 0);
		// An open queue offers close but not open, and pick stays disabled while nobody waits.
		assertNull(item(R.id.menu_audience_queue_open));
		assertFalse(item(R.id.menu_audience_queue_pick).isEnabled());
		choose(R.id.menu_audience_queue_close);
		waitFor(new Condition() { public boolean holds() { return shown(row(l, 0).findViewById(R.id.chat_listitem_closed)); } });
		// With the queue closed, the server acknowledges carol's request with failure.
		final boolean[] refused = request(carol);
		waitFor(new Condition() { public boolean holds() { return refused[0]; } });
		assertFalse(refused[1]);

		press(l, 0);
		assertNull(item(R.id.menu_audience_queue_close));
		choose(R.id.menu_audience_queue_open);
		waitFor(new Condition() { public boolean holds() { return !shown(row(l, 0).findViewById(R.id.chat_listitem_closed)); } });
		final boolean[] taken = request(carol);
		// The wait needs both the acknowledgement and the queue length row showing 1, so the pick
		// item is checked with the list up to date.
		waitFor(new Condition() { public boolean holds() { return taken[0] && "1".equals(text(row(l, 0), R.id.chat_listitem_queuelength)); } });
		press(l, 0);
		assertTrue(item(R.id.menu_audience_queue_pick).isEnabled());
	}

	@Test
	public void membersScreenGrantsKicksAndStartsDialogue() throws Exception {
		final MainActivity main = loggedIn("alice@example.com", "alicepass");
		final Session bob = lounge();
		// The members menu item starts a separate member screen on a normal-size display.
		shadowOf(main).clickMenuItem(R.id.menu_members);
		next(main);
		// Recreated, as on rotation, the screen still shows the channel's members.
		last.recreate();
		MemberListActivity members = (MemberListActivity) last.get();
		assertEquals("lounge members", members.getTitle().toString());
		final ListView l = list(members);
		// Members are listed as alice, bob, carol; row 1 is bob.
		assertEquals("alice bob carol", names(l));

		press(l, 1);
		assertNull(item(R.id.menu_revoke_operator_rights));
		// Bob is granted operator rights, and the grant is confirmed through bob's own session.
		choose(R.id.menu_grant_operator_rights);
		waitFor(new Condition() { public boolean holds() { return bob.getChannels().get(LOUNGE).getMembers().get("u0000000002").isOperator(); } });
		press(l, 1);
		// Once bob is an operator, the menu offers revoke instead of grant.
		assertNull(item(R.id.menu_grant_operator_rights));
		final CountDownLatch parted = new CountDownLatch(1);
		// The listener on alice's copy of the lounge releases the latch when any member parts,
		// here the kicked bob.
		session().getChannels().get(LOUNGE).addChannelListener(new ChannelListener() {
			public void onAttributesUpdated(Channel channel) {}
			public void onMemberJoined(Channel channel, Member member) {}
			public void onMemberParted(Channel channel, Member member) { parted.countDown(); }
			public void onMemberUpdated(Channel channel, Member member) {}
			public void onMembersUpdated(Channel channel) {}
		});
		choose(R.id.menu_kick);
		// The list's data changes on the UI thread alone, where the list reads it.
		assertTrue(parted.await(20, TimeUnit.SECONDS));
		// Bob's row is still counted right after the part event, before the UI thread updates the
		// list.
		assertEquals(3, l.getAdapter().getCount());
		// The kick removes the lounge from bob's session, and the list then shows only alice and
		// carol.
		waitFor(new Condition() { public boolean holds() { return !bob.getChannels().containsKey(LOUNGE) && "alice carol".equals(names(l)); } });

		press(l, 1);
		// Row 1 is now carol, so starting a dialogue opens main focused on her.
		choose(R.id.menu_start_dialogue);
		MainActivity dialogue = next(members);
		assertEquals("carol", dialogue.getCurrentConversation().getName());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenListPanelIsToggledAndRemembered() throws Exception {
		MainActivity main = loggedIn("alice@example.com", "alicepass");
		View frame = main.findViewById(R.id.conversation_list_frame);
		// The large qualifier puts the conversation list inside main, visible by default with the
		// queue row first.
		assertTrue(shown(frame));
		assertEquals("Support", text(row(list(main), 0), R.id.chat_listitem_queuename));
		shadowOf(main).clickMenuItem(R.id.show_chats);
		assertFalse(shown(frame));
		// A newly launched main also starts with the panel hidden, so the toggle is remembered
		// across launches.
		assertFalse(shown(launch().findViewById(R.id.conversation_list_frame)));
		shadowOf(main).clickMenuItem(R.id.show_chats);
		assertTrue(shown(frame));
		// Toggling the panel never starts the separate list screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void memberPanelSortsAndOffersOperatorItemsToOperatorsOnly() throws Exception {
		final MainActivity main = loggedIn("alice@example.com", "alicepass");
		lounge();
		shadowOf(main).clickMenuItem(R.id.menu_members);
		// On a large screen the members menu item opens a panel inside main, not a new activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		final View holder = main.findViewById(R.id.channel_members_holder);
		waitFor(new Condition() { public boolean holds() { return shown(holder.findViewById(R.id.chat_list)); } });
		final ListView l = (ListView) holder.findViewById(R.id.chat_list);
		assertEquals("alice bob carol", names(l));
		// Row 2 is carol, offline; granting her operator rights leaves the order unchanged.
		press(l, 2);
		choose(R.id.menu_grant_operator_rights);
		waitFor(new Condition() { public boolean holds() { return session().getChannels().get(LOUNGE).getMembers().get("u0000000003").isOperator(); } });
		assertEquals("alice bob carol", names(l));
		press(l, 1);
		choose(R.id.menu_grant_operator_rights);
		press(l, 0);
		choose(R.id.menu_revoke_operator_rights);
		// Bob granted and alice revoked move bob to the top, giving "bob alice carol".
		waitFor(new Condition() { public boolean holds() { return "bob alice carol".equals(names(l)); } });
		press(l, 0);
		assertNull(item(R.id.menu_revoke_operator_rights));
		// Alice is no longer an operator, so bob's menu offers neither revoke nor kick.
		assertNull(item(R.id.menu_kick));

		choose(R.id.menu_start_dialogue);
		// Starting the dialogue sends main a new intent, which is delivered by hand so main
		// focuses bob.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(main).getNextStartedActivity());
		assertEquals("bob", main.getCurrentConversation().getName());
		// Row 1 of main's conversation list is the lounge once bob's dialogue exists.
		shadowOf(list(main)).performItemClick(1);
		assertEquals("lounge", main.getCurrentConversation().getName());

		// Recreated, as on rotation, the lounge keeps one member list.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		// Queued main-looper work runs before the recreated activity's pager and fragments are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup panel = (ViewGroup) ((ConversationPagerAdapter) ((ViewPager) again.get().findViewById(R.id.pager))
				.getAdapter()).findFragment(new Channel.WrappedId(LOUNGE)).getView().findViewById(R.id.channel_members_holder);
		// The lounge fragment's member holder must have exactly one child after recreation.
		assertEquals(1, panel.getChildCount());
	}
}
