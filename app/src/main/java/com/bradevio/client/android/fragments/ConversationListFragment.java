/*
 * Shows the session's conversations and audience queues in a ListView through
 * ConversationListAdapter and keeps the list current. onStart registers a session listener and an
 * activity status listener, and onStop removes them. Events that add or remove channels, dialogues
 * or attributes reload the adapter's lists from the session. User and queue updates only redraw,
 * and unread or highlight events also scroll to the affected conversation. Each listener posts its
 * work through the ListView, so adapter changes run on the UI thread. Taps and queue picks are
 * reported to the hosting activity, and the queue context menu sends UpdateQueue or AcceptAudience
 * through the session transport.
 */
package com.bradevio.client.android.fragments;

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
import com.bradevio.client.android.adapters.ConversationListAdapter;
import com.bradevio.client.model.ActivityStatusListener;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionListener;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.actions.AcceptAudience;
import com.bradevio.client.transport.actions.UpdateQueue;
import com.bradevio.client.transport.parameters.QueueAttrs;

import java.util.List;

public class ConversationListFragment extends Fragment {
    public static final String TAG = "ConversationListFragment";

    private View view;
    private ConversationListAdapter conversationListAdapter;
    private ListView conversationList;
    private Session session;

    /**
     * Callbacks reach conversationList, which onCreateView assigns. Registration happens in
     * onStart, after the view exists.
     */
    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void onAttributesLoaded(Session session) {
            updateAdapterContents();
        }

        @Override
        public void onChannelCreated(Session session, Channel channel) {
            updateAdapterContents();
        }

        @Override
        public void onChannelDestroyed(Session session, Channel channel) {
            updateAdapterContents();
        }

        @Override
        public void onDialogueCreated(Session session, Dialogue dialogue) {
            updateAdapterContents();
        }

        @Override
        public void onDialogueDestroyed(Session session, Dialogue dialogue) {
            updateAdapterContents();
        }

        @Override
        public void onUserUpdated(Session session, User who) {
            // The null check covers an adapter whose lists were never loaded.
            List<Conversation> conversations = conversationListAdapter.getConversations();
            if (conversations == null) {
                return;
            }

            // Iterates under the list's own monitor. The peer is compared by identity, so only the
            // same User instance counts. One redraw is posted for each matching dialogue.
            synchronized (conversations) {
                for (Conversation conversation : conversations) {
                    if (conversation instanceof Dialogue) {
                        if (((Dialogue) conversation).getPeer() == who) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onAudienceQueueCreated(Session session, AudienceQueue queue) {
            notifyDataSetChanged();
        }

        @Override
        public void onAudienceQueueDestroyed(Session session, AudienceQueue queue) {
            notifyDataSetChanged();
        }

        @Override
        public void onAudienceQueueUpdated(Session session, AudienceQueue queue) {
            notifyDataSetChanged();
        }

        // Redraws without reloading, because queue and user events change item contents rather
        // than the set of items.
        private void notifyDataSetChanged() {
            conversationList.post(new Runnable() {
                @Override
                public void run() {
                    conversationListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private ActivityStatusListener activityStatusListener = new ActivityStatusListener() {
        @Override
        public void onUnread(Conversation conversation, Message message) {
            onSomething(conversation);
        }

        @Override
        public void onHighlight(Conversation conversation, Message message) {
            onSomething(conversation);
        }

        @Override
        public void onNone(Conversation conversation) {
            onNothing();
        }

        // Redraws first and then scrolls, so the position looked up matches the refreshed list.
        private void onSomething(final Conversation conversation) {
            conversationList.post(new Runnable() {
                @Override
                public void run() {
                    conversationListAdapter.notifyDataSetChanged();
                    conversationList.smoothScrollToPosition(conversationListAdapter.getPosition(conversation));
                }
            });
        }

        private void onNothing() {
            conversationList.post(new Runnable() {
                @Override
                public void run() {
                    conversationListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * The hosting activity must implement this interface, because onItemClick and
     * onContextItemSelected cast getActivity() to it.
     */
    public interface ConversationListListener {
        void onConversationClick(Conversation conversation);

        void onAudienceAccepted(AudienceQueue queue);
    }

    public ConversationListFragment() {
    }

    public ListView getConversationList() {
        return conversationList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is filled only when the session is established. Otherwise it stays empty
        // until an event such as onAttributesLoaded runs updateAdapterContents.
        session = ((BradevioApplication) getActivity().getApplication()).getSession();
        conversationListAdapter = new ConversationListAdapter(getActivity());
        if (session.isEstablished() == true)
        {
            conversationListAdapter.setConversations(session.getConversations());
            conversationListAdapter.setAudienceQueues(session.getAudienceQueues());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.conversation_list_fragment, container, false);

        conversationList = (ListView) view.findViewById(R.id.chat_list);
        conversationList.setAdapter(conversationListAdapter);
        Log.i(TAG, "Item count: " + conversationList.getCount());
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only Conversation items are dispatched. A tap on a queue row does nothing, and
                // queues are handled through the context menu.
                Object object = adapterView.getItemAtPosition(position);

                if (object instanceof Conversation) {
                    Conversation conversation = (Conversation) object;

                    ConversationListListener listener = (ConversationListListener) getActivity();
                    listener.onConversationClick(conversation);
                }
            }
        });

        registerForContextMenu(conversationList);

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // A menu is built only for audience queue rows. Other rows get whatever super added.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Object object = conversationListAdapter.getItem(mi.position);

        if (object instanceof AudienceQueue) {
            MenuInflater inflater = getActivity().getMenuInflater();
            AudienceQueue audienceQueue = (AudienceQueue) object;

            inflater.inflate(R.menu.audience_queue_context_menu, menu);

            // Only one of open and close remains, chosen by the queue's current state. Pick is
            // enabled only when the queue has at least one waiting entry.
            if (audienceQueue.isClosed()) {
                menu.removeItem(R.id.menu_audience_queue_close);
            } else {
                menu.removeItem(R.id.menu_audience_queue_open);
            }

            menu.findItem(R.id.menu_audience_queue_pick).setEnabled(audienceQueue.getLength() > 0);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // Items of the other lists' context menus (members, messages) are offered here too.
        if (menuInfo.targetView.getParent() != conversationList) {
            // Returning false lets Android offer the selection to the other fragments.
            return false;
        }

        Object object = conversationListAdapter.getItem(menuInfo.position);

        if (object instanceof AudienceQueue) {
            AudienceQueue audienceQueue = (AudienceQueue) object;

            Log.i(TAG, "Audience queue: " + audienceQueue);

            switch (menuItem.getItemId()) {
                case R.id.menu_audience_queue_open: {
                    // Open and close send the same action and differ only in the closed flag set
                    // on a new QueueAttrs.
                    UpdateQueue updateQueue = new UpdateQueue();
                    updateQueue.setQueueAttrs(new QueueAttrs());
                    updateQueue.getQueueAttrs().setClosed(false);
                    updateQueue.setQueueId(audienceQueue.getId());

                    session.getTransport().enqueue(updateQueue);

                    return true; }

                case R.id.menu_audience_queue_close: {
                    UpdateQueue updateQueue = new UpdateQueue();
                    updateQueue.setQueueAttrs(new QueueAttrs());
                    updateQueue.getQueueAttrs().setClosed(true);
                    updateQueue.setQueueId(audienceQueue.getId());

                    session.getTransport().enqueue(updateQueue);

                    return true; }

                case R.id.menu_audience_queue_pick: {
                    AcceptAudience acceptAudience = new AcceptAudience();
                    acceptAudience.setQueueId(audienceQueue.getId());

                    // The activity is told right after the action is enqueued, without waiting for
                    // any reply.
                    session.getTransport().enqueue(acceptAudience);

                    ConversationListListener listener = (ConversationListListener) getActivity();
                    listener.onAudienceAccepted(audienceQueue);

                    return true; }
            }
        } else {
            Log.w(TAG, "Not an audience queue: " + object);
        }

        // Items that match no case, or any row that is not a queue, fall through to super.
        return super.onContextItemSelected(menuItem);
    }

    private void updateAdapterContents() {
        conversationList.post(new Runnable() {
            // The session reads happen inside the posted runnable as well, so the lists, the
            // adapter update and the redraw all occur together on the UI thread.
            public void run() {
                conversationListAdapter.setConversations(session.getConversations());
                conversationListAdapter.setAudienceQueues(session.getAudienceQueues());
                conversationListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are registered before the early return, so they are active even when the
        // adapter has no conversations yet.
        session.addSessionListener(sessionListener);
        session.addActivityStatusListener(activityStatusListener);

        List<Conversation> conversations = conversationListAdapter.getConversations();
        if (conversations == null) {
            return;
        }

        boolean selectionSet = false;

        // Selection prefers the first HIGHLIGHT conversation in list order and otherwise the first
        // UNREAD one. If neither exists, the scroll position is left alone.
        for (Conversation c : conversations) {
            if (c.getActivityStatus() == Conversation.ActivityStatus.HIGHLIGHT) {
                conversationList.setSelection(conversationListAdapter.getPosition(c));
                selectionSet = true;
                break;
            }
        }

        if (!selectionSet) {
            for (Conversation c : conversations) {
                if (c.getActivityStatus() == Conversation.ActivityStatus.UNREAD) {
                    conversationList.setSelection(conversationListAdapter.getPosition(c));
                    break;
                }
            }
        }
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
    public void onStop() {
        super.onStop();

        // Unregistering here matches onStart, so no callbacks post to the list while the fragment
        // is stopped.
        session.removeSessionListener(sessionListener);
        session.removeActivityStatusListener(activityStatusListener);
    }
}
