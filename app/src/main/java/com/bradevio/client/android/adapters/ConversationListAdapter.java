/*
 * Feeds a list view from two separate lists, with audience queues in the first rows and
 * conversations after them, so every conversation position is offset by the queue count. getCount,
 * getItem and both getPosition overloads all rely on that layout. getView picks a layout by the
 * item's type: queue and channel rows are inflated on every call, while dialogue rows reuse a
 * recycled view that carries a UserHolder tag. For any conversation, its activity status then sets
 * the row background.
 */
package com.bradevio.client.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradevio.client.android.R;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Realm;
import com.bradevio.client.model.User;

import java.util.Collections;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Empty defaults let getCount and getItem run before any setter is called, and the setters
     * swap null for an empty list for the same reason.
     */
    private List<AudienceQueue> audienceQueues = Collections.emptyList();
    private List<Conversation> conversations = Collections.emptyList();

    public ConversationListAdapter(Context context) {
        this.mContext = context;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {
        if (conversations != null) {
            this.conversations = conversations;
        } else {
            this.conversations = Collections.emptyList();
        }
    }

    public List<AudienceQueue> getAudienceQueues() {
        return audienceQueues;
    }

    public void setAudienceQueues(List<AudienceQueue> audienceQueues) {
        if (audienceQueues != null) {
            this.audienceQueues = audienceQueues;
        } else {
            this.audienceQueues = Collections.emptyList();
        }
    }

    @Override
    public int getCount() {
        return audienceQueues.size() + conversations.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 queues and 3 conversations, position 1 returns the second queue and
        // position 4 returns conversations.get(2).
        return (position < audienceQueues.size()) ? audienceQueues.get(position) : conversations.get(position - audienceQueues.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id no longer names the same item once either list
        // changes.
        return position;
    }

    /**
     * Queues fill the first rows, so the list index is already the row position, and an absent
     * queue gives -1.
     */
    public int getPosition(AudienceQueue queue) {
        return audienceQueues.indexOf(queue);
    }

    /**
     * Returns -1 when the conversation is absent.
     */
    public int getPosition(Conversation conversation) {
        int index = conversations.indexOf(conversation);
        // The check keeps -1 from being shifted by the queue count into a position that looks
        // valid.
        return index < 0 ? -1 : index + audienceQueues.size();
    }

    /**
     * A null realm name hides the realm view instead of showing empty text.
     */
    public static void fillInChannel(View row, String realmName, String channelName) {
        ((TextView) row.findViewById(R.id.chat_listitem_channelname)).setText(channelName);
        TextView realm = ((TextView) row.findViewById(R.id.chat_listitem_realm));
        if (realmName != null) {
            realm.setText(realmName);
            realm.setVisibility(View.VISIBLE);
        } else {
            realm.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object item = getItem(position);
        if (item instanceof AudienceQueue) {
            AudienceQueue queue = (AudienceQueue) item;
            // A new queue layout is inflated every time, so the recycled row is never reused here.
            row = inflater.inflate(R.layout.conversation_listitem_audiencequeue, null);
            // Without a realm, the realm view keeps whatever text the layout gives it.
            if (queue.getRealm() != null) {
                ((TextView) row.findViewById(R.id.chat_listitem_realm)).setText(queue.getRealm().getName());
            }
            ((TextView) row.findViewById(R.id.chat_listitem_queuename)).setText(queue.getName());
            ((TextView) row.findViewById(R.id.chat_listitem_queuelength)).setText(Integer.toString(queue.getLength()));
            // The queue id is stored under the user-id tag key.
            row.setTag(R.id.tag_userId, queue.getId());
            // Closed queues are drawn at quarter opacity and show the closed marker.
            row.setAlpha(queue.isClosed() ? .25f : 1f);
            row.findViewById(R.id.chat_listitem_closed).setVisibility(queue.isClosed() ? View.VISIBLE : View.GONE);

            // The count background depends on the length: any length above zero uses the filled
            // background, and zero uses the empty one.
            Drawable queueDrawable = row.getResources().getDrawable(
                    queue.getLength() > 0 ? R.drawable.audiencequeue_count_background : R.drawable.audiencequeue_count_background_empty
            );
            row.findViewById(R.id.chat_listitem_queuelength_layout).setBackgroundDrawable(queueDrawable);
        } else if (item instanceof Conversation) {
            Conversation conversation = (Conversation) item;
            if (conversation instanceof Channel) {
                row = inflater.inflate(R.layout.conversation_listitem_channel, null);
                Realm realm = ((Channel) conversation).getRealm();
                ConversationListAdapter.fillInChannel(row, realm != null ? realm.getName() : null, conversation.getName());
            } else {
                // Only dialogue rows try to reuse the recycled view, and the holder check below
                // decides whether that is possible.
                if (row == null) {
                    row = inflater.inflate(R.layout.conversation_listitem_dialogue, null);
                }
                UserHolder holder = (UserHolder) row.getTag();

                // A recycled row without a UserHolder tag, such as a queue or channel row, is
                // replaced by a fresh dialogue layout with its own holder.
                if (holder == null) {
                    row = inflater.inflate(R.layout.conversation_listitem_dialogue, null);
                    holder = new UserHolder(row);
                    row.setTag(holder);
                }

                // Every conversation that is not a Channel is cast to Dialogue, and its peer is
                // used without a null check.
                User conversationPeer = ((Dialogue) conversation).getPeer();
                UserHolder.Params userParams = new UserHolder.Params();
                userParams.userName = conversation.getName();
                userParams.userRealname = conversationPeer.getRealName();
                if (conversationPeer.getIconURL() != null) {
                    userParams.iconUrl = Uri.parse(conversationPeer.getIconURL().toString());
                }
                userParams.presence = conversationPeer.getPresence();

                holder.bindUser(row, userParams);
            }

            // The default branch clears the color, which matters for reused dialogue rows that may
            // still show a previous unread or highlight background.
            switch (conversation.getActivityStatus()) {
                case UNREAD:
                    row.setBackgroundResource(R.color.conversation_unread);
                    break;

                case HIGHLIGHT:
                    row.setBackgroundResource(R.color.conversation_highlight);
                    break;

                default:
                    row.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        } else {
            // getItem only returns items from the two typed lists, so reaching this branch means
            // an element of another runtime type is in a list.
            throw new IllegalStateException("Unknown item: " + item.getClass());
        }

        return row;
    }
}
