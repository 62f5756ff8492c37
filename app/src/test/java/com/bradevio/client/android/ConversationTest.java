/*
 * Robolectric tests that log a user in through MainActivity against the stub server Harness starts
 * before each test, while a second user made by peer sends messages, leaves and joins. Each step
 * waits with waitFor until the screen reflects the server, then reads the message list rows, the
 * colours the title strip draws, the send field, toasts, started intents and context menus. The
 * helpers above the tests only read or drive views; the tests state the expected rules through
 * their assertions.
 */
package com.bradevio.client.android;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.adapters.ConversationPagerAdapter;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Session;
import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.actions.SendMessage;
import com.bradevio.client.transport.payloads.BradevioLinkMessage;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.bradevio.client.android.Harness.*;
import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

/** Read, send, receive, switch conversations, message taps. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends Harness {
	/**
	 * Ids from the stub server's seed: LOUNGE is the channel shown as "lounge"; a peer sending to
	 * ALICE reaches alice, whose strip shows that conversation under the peer's name.
	 */
	private static final Conversation.WrappedId LOUNGE = Conversation.WrappedId.fromString("/c/05am9kp500g"),
			ALICE = Conversation.WrappedId.fromString("/p/u0000000001");

	private static MainActivity inPager(String name) throws Exception {
		final MainActivity main = loggedIn(name + "@example.com", name + "pass");
		waitFor(new Condition() { public boolean holds() {
			return main.getCurrentConversation() != null && main.getCurrentConversation().isHistoryLoaded(); } });
		return main;
	}

	private static void open(final MainActivity main, String wid, final String name) throws Exception {
		main.focusConversation(Conversation.WrappedId.fromString(wid));
		waitFor(new Condition() { public boolean holds() { return name.equals(main.getCurrentConversation().getName()); } });
	}

	/**
	 * Goes through the adapter's map of live fragments, so the current page must already be
	 * instantiated.
	 */
	private static ListView list(MainActivity main) {
		return (ListView) ((ConversationPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter())
				.findFragment(main.getCurrentConversation().getWrappedId()).getView().findViewById(R.id.messageListView);
	}

	/**
	 * A fresh view from getView with no view to reuse can read any row, not only the ones laid
	 * out.
	 */
	private static CharSequence row(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText();
	}

	private static ListView rows(final ListView list, final int count) throws Exception {
		// Waiting until no layout is pending lets getChildAt and showContextMenuForChild find the
		// row views.
		waitFor(new Condition() { public boolean holds() { return list.getCount() == count && !list.isLayoutRequested(); } });
		return list;
	}

	private static Payload text(String text) {
		BradevioTextMessage m = new BradevioTextMessage();
		m.setText(text);
		return m;
	}

	private static Payload link() {
		BradevioLinkMessage m = new BradevioLinkMessage();
		m.setName("a.png");
		m.setUrl("http://localhost/a.png");
		return m;
	}

	/** Sends as a peer, waiting for the server's copy. */
	private static void say(Session peer, Conversation.WrappedId wid, Payload payload) throws Exception {
		peer.joinConversation(wid);
		final Conversation c = peer.findConversation(wid);
		final int n = c.getMessages().size();
		c.sendMessage(payload, null);
		waitFor(new Condition() { public boolean holds() { return c.getMessages().size() > n; } });
	}

	/**
	 * Leaving makes alice's list show a "bob left" row; readShowsMessagesAndPullsOlder rejoins
	 * afterwards for "bob joined".
	 */
	private static void part(final Session peer) throws Exception {
		peer.findConversation(LOUNGE).leave();
		waitFor(new Condition() { public boolean holds() { return peer.findConversation(LOUNGE) == null; } });
	}

	private static ShadowCanvas drawStrip(MainActivity main) {
		Canvas canvas = new Canvas();
		main.findViewById(R.id.pager_title_strip).draw(canvas);
		return shadowOf(canvas);
	}

	private static int colour(int id) {
		return app().getResources().getColor(id);
	}

	/** Waits for the strip to draw these titles, * on the unread, ! on the highlight colour. */
	private static void waitStrip(final MainActivity main, final String shown) throws Exception {
		waitFor(new Condition() { public boolean holds() {
			ShadowCanvas c = drawStrip(main);
			String s = "";
			for (int t = 0; t < c.getTextHistoryCount(); t++) {
				// A text's background is the colour of the last drawn rect holding its x at y 1;
				// with no such rect it stays 0 and no marker is added. For example "lounge* bob"
				// is lounge on the unread colour and bob on neither.
				int bg = 0;
				for (int r = 0; r < c.getRectPaintHistoryCount(); r++)
					bg = c.getDrawnRect(r).rect.contains(c.getDrawnTextEvent(t).x, 1) ? c.getDrawnRect(r).paint.getColor() : bg;
				s += " " + c.getDrawnTextEvent(t).text + (bg == colour(R.color.conversation_unread) ? "*"
						: bg == colour(R.color.conversation_highlight) ? "!" : "");
			}
			return s.trim().equals(shown);
		} });
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Sends 16 events: down at step 0, moves at 1 to 14, up at 15, each 1/15 of the way; from
		// 0 to 300 that is 20 px a step. Equal ends make a tap.
		for (int i = 0; i <= 15; i++)
			v.dispatchTouchEvent(obtain(0, 0, i == 0 ? ACTION_DOWN : i < 15 ? ACTION_MOVE : ACTION_UP,
					x0 + (x1 - x0) * i / 15, y0 + (y1 - y0) * i / 15, 0));
	}

	/**
	 * Gives the x where the strip draws this title, plus one pixel so a touch lands on it.
	 */
	private static float x(MainActivity main, String title) {
		ShadowCanvas c = drawStrip(main);
		for (int t = 0; ; t++)
			if (c.getDrawnTextEvent(t).text.equals(title))
				return c.getDrawnTextEvent(t).x + 1;
	}

	private static int rowColour(ListView list, int row) {
		return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
	}

	private static boolean spinning(MainActivity main) {
		return shown(main.findViewById(R.id.output_queue_progress));
	}

	private static String field(MainActivity main) {
		return ((TextView) main.findViewById(R.id.send_message_text)).getText().toString();
	}

	private static void send(MainActivity main, String text) {
		type(main, R.id.send_message_text, text);
		main.findViewById(R.id.send_message_button).performClick();
	}

	/** Opens the row's context menu as a long press does, picks an item; gives the titles. */
	private static String contextMenu(ListView list, int row, String pick) {
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String titles = "";
		// Titles are joined with a comma after each, and an item is clicked right after its own
		// title is appended; with no dialog the result is empty.
		for (int i = 0; menu != null && i < menu.getListView().getCount(); i++) {
			titles += menu.getListView().getItemAtPosition(i) + ",";
			if (titles.endsWith(pick + ","))
				shadowOf(menu).clickOnItem(i);
		}
		return titles;
	}

	@Test
	public void readShowsMessagesAndPullsOlder() throws Exception {
		Session bob = peer("bob@example.com", "bobpass");
		// 21 old texts, the mention and the link, then part and rejoin add two info rows: 25 in
		// all, of which the first page holds the last 20, so row 16 is the mention, 17 the link,
		// 18 and 19 the leave and join.
		for (int i = 0; i < 21; i++)
			say(bob, LOUNGE, text("old " + i));
		say(bob, LOUNGE, text("hi ALICE, Alicea"));
		say(bob, LOUNGE, link());
		part(bob);
		bob.joinConversation(LOUNGE);

		MainActivity main = inPager("alice");
		ListView list = rows(list(main), 20);
		Spanned hi = (Spanned) row(list, 16, R.id.message_text);
		BackgroundColorSpan[] spans = hi.getSpans(0, hi.length(), BackgroundColorSpan.class);
		// One span, from 3 to 8, covers "ALICE" in "hi ALICE, Alicea": the name matches regardless
		// of case, and "Alicea" gets none.
		assertEquals("1 3 8", spans.length + " " + hi.getSpanStart(spans[0]) + " " + hi.getSpanEnd(spans[0]));
		assertEquals("a.png", "" + row(list, 17, R.id.message_link_filename));
		assertEquals("bob left, bob joined", row(list, 18, R.id.message_text) + ", " + row(list, 19, R.id.message_text));
		assertEquals(DateFormat.getTimeFormat(main).format(main.getCurrentConversation().getMessages().last().getTime()),
				"" + row(list, 19, R.id.message_timestamp));

		// From the top of the list, a 600 px drag down starts the refresh that loads the 5 older
		// rows.
		list.setSelection(0);
		shadowOf(main.getMainLooper()).idle();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
		drag(swipe, 100, 0, 100, 600);
		assertTrue(swipe.isRefreshing());
		// onRefresh ends an animation that runs only where frames are drawn.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		rows(list, 25);
		assertFalse(swipe.isRefreshing());
		assertEquals("old 0", "" + row(list, 0, R.id.message_text));
	}

	@Test
	public void sendShowsTextAndClearsField() throws Exception {
		final MainActivity main = inPager("alice");
		send(main, "hello bob");
		// The progress shows from the click until the server's copy arrives and the field is
		// cleared.
		assertTrue(spinning(main));
		waitFor(new Condition() { public boolean holds() { return field(main).isEmpty(); } });
		assertFalse(spinning(main));
		assertEquals("hello bob", "" + row(list(main), 0, R.id.message_text));
	}

	@Test
	public void sendRules() throws Exception {
		final MainActivity main = inPager("alice");
		send(main, "one");
		// Text typed while "one" is pending stays: the clear after delivery leaves "two" in the
		// field.
		type(main, R.id.send_message_text, "two");
		waitFor(new Condition() { public boolean holds() { return list(main).getCount() == 1 && !spinning(main); } });
		assertEquals("two", field(main));

		// Sending to the seed's deleted peer gives a toast and shows no progress.
		open(main, "/p/u0000000004", "dave");
		send(main, "hi dave");
		assertEquals("Peer has been deleted. Can not send a message!", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(main.findViewById(R.id.output_queue_progress)));
	}

	@Test
	public void receiveMarksUnreadUntilViewed() throws Exception {
		MainActivity main = inPager("alice");
		Session bob = peer("bob@example.com", "bobpass");
		// A message in the private conversation while lounge is shown highlights bob's title; once
		// that page is viewed, a new message leaves no mark.
		say(bob, ALICE, text("psst"));
		waitStrip(main, "lounge bob!");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		say(bob, ALICE, text("seen"));
		waitStrip(main, "lounge bob");
		assertEquals("psst", "" + row(list(main), 0, R.id.message_text));

		// The chats list marks rows with the same colours as the strip; row 1 is lounge here.
		shadowOf(main).clickMenuItem(R.id.show_chats);
		ListView chats = (ListView) next(main).findViewById(R.id.chat_list);
		say(bob, LOUNGE, text("hi all"));
		waitStrip(main, "lounge* bob");
		assertEquals(colour(R.color.conversation_unread), rowColour(chats, 1));
		// A mention turns unread into highlight; viewing lounge clears both the strip and the
		// chats row.
		say(bob, LOUNGE, text("ALICE: look"));
		waitStrip(main, "lounge! bob");
		pager.setCurrentItem(0);
		waitStrip(main, "lounge bob");
		assertEquals(0, rowColour(chats, 1));
	}

	@Test
	public void switchBySwipeAndTitleTap() throws Exception {
		MainActivity main = inPager("alice");
		open(main, "/c/c0000000002", "random");
		// Random is current after open, so a 300 px drag to the right pages back to lounge; the
		// zero-length drag on its title then taps it.
		drag(main.findViewById(R.id.pager), 0, 100, 300, 100);
		assertEquals("lounge", main.getCurrentConversation().getName());
		drag(main.findViewById(R.id.pager_title_strip), x(main, "random"), 5, x(main, "random"), 5);
		assertEquals("random", main.getCurrentConversation().getName());
	}

	@Test
	public void messageTapsViewAndMention() throws Exception {
		Session bob = peer("bob@example.com", "bobpass");
		say(bob, LOUNGE, link());
		say(bob, LOUNGE, text("hi"));
		SendMessage bare = new SendMessage(); // a message type the app has, without its payload
		bare.setChannelId(LOUNGE.getId());
		bare.setMessageType("text");
		final Conversation lounge = bob.findConversation(LOUNGE);
		final int n = lounge.getMessages().size();
		bob.getTransport().enqueue(bare);
		waitFor(new Condition() { public boolean holds() { return lounge.getMessages().size() > n; } });
		MainActivity main = inPager("alice");
		ListView list = rows(list(main), 3);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://localhost/a.png", viewer.getAction() + " " + viewer.getData());
		// The later assertNull also shows that this tap on the bare message started no activity.
		list.performItemClick(list.getChildAt(2), 2, 2);
		// Where no app opens the link, the tap does nothing.
		shadowOf(app()).checkActivities(true);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Tapping a peer's message puts its name into the empty field as a mention.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("bob: ", field(main));

		type(main, R.id.send_message_text, "");
		contextMenu(list, 1, "Copy");
		assertEquals("hi", main.getSystemService(ClipboardManager.class)
				.getPrimaryClip().getItemAt(0).getText().toString());
		contextMenu(list, 1, "Mention");
		assertEquals("bob: ", field(main));
	}

	@Test
	public void tapRules() throws Exception {
		part(peer("bob@example.com", "bobpass"));
		MainActivity main = inPager("alice");
		// An info row offers no mention or copy; a mention keeps a draft.
		ListView list = rows(list(main), 1);
		assertEquals("", contextMenu(list, 0, null));
		send(main, "mine");
		rows(list, 2);
		type(main, R.id.send_message_text, "draft");
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("draft", field(main));

		open(main, "/p/u0000000002", "bob");
		// Bob is already current after open, so a drag from the lounge title to bob's checks that
		// starting on lounge does not switch there.
		drag(main.findViewById(R.id.pager_title_strip), x(main, "lounge"), 5, x(main, "bob"), 5);
		assertEquals("bob", main.getCurrentConversation().getName());
	}
}
