/*
 * Holds a conversation's messages in time order and renders each one as an info, text or link row.
 * addMessage and addMessages only grow the list at either end, judged by Message.compareTo against
 * the current first and last items. Anything that would fall in between is logged and dropped, and
 * the return value tells the caller which end grew. getView reuses a recycled row only when its
 * holder class matches the payload type. It fills the type's fields, then the sender's avatar and
 * admin marker looked up in the session, then a timestamp. Payloads of any other type get a blank
 * view.
 */
package com.bradevio.client.android.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.payloads.BradevioInfoChannelMessage;
import com.bradevio.client.transport.payloads.BradevioInfoJoinMessage;
import com.bradevio.client.transport.payloads.BradevioInfoMessage;
import com.bradevio.client.transport.payloads.BradevioInfoPartMessage;
import com.bradevio.client.transport.payloads.BradevioInfoUserMessage;
import com.bradevio.client.transport.payloads.BradevioLinkMessage;
import com.bradevio.client.transport.payloads.BradevioTextMessage;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MessageArrayAdapter extends ArrayAdapter<Message> {
    public static final String TAG = "MessageArrayAdapter";
	private Context context;
    private Conversation conversation;
    /**
     * df gives the date and tf the time, both in the device's locale format.
     */
    private DateFormat tf, df;
    /**
     * Hours, minutes and seconds are cleared in the constructor and never updated, so "today"
     * means the day the adapter was created.
     */
    private Date today = new Date();
    private Session session;

	public MessageArrayAdapter(Context context, Conversation conversation) {
		super(context, 0);
		this.context = context;
        this.conversation = conversation;

        df = android.text.format.DateFormat.getDateFormat(context);
        tf = android.text.format.DateFormat.getTimeFormat(context);

        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        // The cast requires the application object to be a BradevioApplication. The session
        // supplies both user lookups and highlight tokens.
        session = ((BradevioApplication) context.getApplicationContext()).getSession();
    }

    /**
     * @return -1 if the message was put to the head of the list, 1 if to the tail, 0 if it failed
     */
	public int addMessage(Message message) {
        // Stays 0 when the message fits at neither end.
        int position = 0;
        // Make sure that the message goes to the correct position in the bundle
        if (getCount() > 0) {
            Message topMessage = getItem(0);
            Message tailMessage = getItem(getCount() - 1);
            
            // Older than anything in the adapter goes to the head, newer than anything goes to the tail
            if (message.compareTo(topMessage) < 0) {
                insert(message, 0);
                position = -1;
            } else if (message.compareTo(tailMessage) > 0) {
                add(message);
                position = 1;
            } else {
                Log.e(TAG, "Don't know where to put the message: " + message);
            }
        } else {
            add(message);
            position = 1;
        }

        return position;
	}

    /**
     * Returns the same codes as addMessage. Only the bundle's first and last items are compared,
     * so the bundle must already be in ascending order. An empty bundle returns 0 without touching
     * the list.
     */
    public int addMessages(List<Message> messages) {
        int position = 0;

        if (messages.size() == 0) {
            return position;
        }

        Message messageBundleTop = messages.get(0);
        Message messageBundleTail = messages.get(messages.size() - 1);

        if (getCount() > 0) {
            Message topMessage = getItem(0);
            Message tailMessage = getItem(getCount() - 1);

            // A bundle entirely older than the current head is inserted at indices 0 to n-1, which
            // keeps its own order ahead of the existing items.
            if (messageBundleTail.compareTo(topMessage) < 0) {
                for (int i = 0; i < messages.size(); i++) {
                    insert(messages.get(i), i);
                }

                position = -1;
            } else if (messageBundleTop.compareTo(tailMessage) > 0) {
                for (Message message : messages) {
                    add(message);
                }

                position = 1;
            } else {
                Log.e(TAG, "Don't know where to put the bundle of messages. " +
                        "firstNew: " + messageBundleTop + ", lastNew: " + messageBundleTail);
            }
        } else {
            for (Message message : messages) {
                add(message);
            }

            position = 1;
        }

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Message message = getItem(position);
        Payload payload = message.getPayload();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row has no holder, so the class checks below force inflation.
        ViewHolder holder = (row != null) ? (ViewHolder) row.getTag() : null;

        // The payload checks run in this order, and a payload that matches none of them falls to
        // the blank-view branch.
        if (payload instanceof BradevioInfoMessage) {
            // If the view is of wrong type, create a new one
            if (!(holder instanceof InfoHolder)) {
                row = inflater.inflate(R.layout.channel_info_message, null);

                InfoHolder infoHolder = new InfoHolder();
                infoHolder.info = (TextView) row.findViewById(R.id.message_text);
                infoHolder.timestamp = (TextView) row.findViewById(R.id.message_timestamp);
                holder = infoHolder;

                row.setTag(holder);
            }

            ((InfoHolder) holder).info.setText(formatInfoMessage((BradevioInfoMessage) payload));
        } else if (payload instanceof BradevioTextMessage) {
            // If the view is of wrong type, create a new one
            if (!(holder instanceof TextHolder)) {
                row = inflater.inflate(R.layout.channel_text_message, null);

                TextHolder textHolder = new TextHolder();
                textHolder.text = (TextView) row.findViewById(R.id.message_text);
                textHolder.timestamp = (TextView) row.findViewById(R.id.message_timestamp);
                textHolder.username = (TextView) row.findViewById(R.id.message_nickname);
                textHolder.avatar = (ImageView) row.findViewById(R.id.message_thumb);
                textHolder.admin = row.findViewById(R.id.message_admin);
                holder = textHolder;

                row.setTag(holder);
            }

            ((TextHolder) holder).text.setText(emphasizeHighlights(message.getText()));
        } else if (payload instanceof BradevioLinkMessage) {
            // If the view is of wrong type, create a new one
            if (!(holder instanceof LinkHolder)) {
                row = inflater.inflate(R.layout.channel_link_message, null);

                LinkHolder linkHolder = new LinkHolder();
                linkHolder.size = (TextView) row.findViewById(R.id.message_link_size);
                linkHolder.name = (TextView) row.findViewById(R.id.message_link_filename);
                linkHolder.icon = (ImageView) row.findViewById(R.id.message_link_icon);
                linkHolder.thumbnail = (ImageView) row.findViewById(R.id.message_link_thumbnail);
                linkHolder.timestamp = (TextView) row.findViewById(R.id.message_timestamp);
                linkHolder.username = (TextView) row.findViewById(R.id.message_nickname);
                linkHolder.avatar = (ImageView) row.findViewById(R.id.message_thumb);
                linkHolder.admin = row.findViewById(R.id.message_admin);
                holder = linkHolder;

                row.setTag(holder);
            }

            BradevioLinkMessage linkMessage = (BradevioLinkMessage) payload;

            // A size of zero or below shows as "()".
            String size = "";
            if (linkMessage.getSize() > 0) {
                // Binary units: 1536 becomes "1.5 KiB".
                size = humanReadableByteCount(linkMessage.getSize(), false);
            }

            ((LinkHolder) holder).size.setText("(" + size + ")");
            ((LinkHolder) holder).name.setText(linkMessage.getName());

            // Clearing the drawable when there is no icon stops a recycled row from keeping the
            // previous message's icon.
            if (linkMessage.getIcon() != null) {
                Picasso.with(row.getContext())
                    .load(linkMessage.getIcon())
                    .noFade()
                    .into(((LinkHolder) holder).icon);
            } else {
                ((LinkHolder) holder).icon.setImageDrawable(null);
            }

            if (linkMessage.getThumbnail() != null) {
                Picasso.with(row.getContext())
                    .load(linkMessage.getThumbnail())
                    .noFade()
                    .into(((LinkHolder) holder).thumbnail);
                ((LinkHolder) holder).thumbnail.setVisibility(View.VISIBLE);
            } else {
                ((LinkHolder) holder).thumbnail.setVisibility(View.GONE);
            }
        } else {
            // Payloads of any other type get an empty row.
            row = new View(getContext());
            // Blank rows still carry the message tag so code that reads tag_message works for
            // every row. They return early because they have no holder or timestamp.
            row.setTag(R.id.tag_message, message);
            return row;
        }

        // Text and link holders extend UserHolder, so info rows skip the sender fields.
        if (holder instanceof UserHolder) {
            UserHolder userHolder = (UserHolder) holder;
            userHolder.username.setText(message.getUserName());

            // On a recycled row, any pending avatar load is cancelled so it cannot land on the new
            // message, and the placeholder shows until the new load finishes.
            if (convertView != null) {
                Picasso.with(row.getContext()).cancelRequest(userHolder.avatar);
                userHolder.avatar.setImageResource(R.drawable.ic_default_avatar_bg);
            }

            // The session may not know the sender. In that case no avatar load starts and the
            // admin marker is hidden.
            User messageUser = session.getUser(message.getUserId());

            if (messageUser != null) {
                URL iconUrl = messageUser.getIconURL();
                if (iconUrl != null) {
                    Picasso.with(row.getContext())
                        .load(iconUrl.toString())
                        .noFade()
                        .into(userHolder.avatar);
                } else {
                    userHolder.avatar.setImageResource(R.drawable.ic_default_avatar_bg);
                }

                userHolder.admin.setVisibility(messageUser.isAdmin() ? View.VISIBLE : View.GONE);
            } else {
                userHolder.admin.setVisibility(View.GONE);
            }
        }

        row.setTag(R.id.tag_message, message);
        row.setTag(R.id.tag_userId, message.getUserId());

        String timestamp = "";
        if (message.getTime() != null) {
            // Example: a message from yesterday at 23:00 shows its date, and one from today at
            // 08:00 shows its time.
            if (message.getTime().before(today)) {
                timestamp = df.format(message.getTime());
            } else {
                timestamp = tf.format(message.getTime());
            }
        }

        // Every holder type reaching this point has a timestamp view, since the blank-view branch
        // has already returned.
        holder.timestamp.setText(timestamp);

        return row;
    }

    /**
     * Marks whole words equal to a highlight token, ignoring case. The contains check, also
     * ignoring case, only decides whether the text is split at all.
     */
    private SpannableString emphasizeHighlights(CharSequence text) {
        String originalText = text instanceof String ? (String) text : text.toString();
        SpannableString spannableString = new SpannableString(text);

        for (String token : session.getHighlightTokens()) {
            // Each token is checked on its own, with both sides lower-cased in the default locale,
            // so several tokens can each add spans.
            if (originalText.toLowerCase().contains(token.toLowerCase())) {
                // The split is on single whitespace or punctuation characters, so adding word
                // length plus one keeps start equal to each word's offset. Example: "hi, bob"
                // gives "hi" at 0, "" at 3 and "bob" at 4, so "bob" is marked from 4 to 7.
                String[] words = originalText.split("[\\s\\p{Punct}]");

                int start = 0;
                for (String word : words) {
                    if (word.equalsIgnoreCase(token)) {
                        // Every matching word gets its own span in the highlight color.
                        spannableString.setSpan(
                            new BackgroundColorSpan(getContext().getResources().getColor(R.color.conversation_highlight)),
                            start,
                            start + word.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        );
                    }
                    start += word.length() + 1;
                }
            }
        }

        return spannableString;
    }

    private static class InfoHolder extends ViewHolder {
        TextView info;
    }

    private static class TextHolder extends UserHolder {
        TextView text;
    }

    private static class LinkHolder extends UserHolder {
        TextView name;
        TextView size;
        ImageView icon;
        ImageView thumbnail;
    }

    /**
     * Within this adapter, this nested class is the one named UserHolder, not the package-level
     * holder the other adapters use.
     */
    private static abstract class UserHolder extends ViewHolder {
        TextView username;
        ImageView avatar;
        View admin;
    }

    /**
     * The shared timestamp field is what lets getView set the time on any holder type.
     */
    private static abstract class ViewHolder {
        TextView timestamp;
    }

    private String formatInfoMessage(BradevioInfoMessage message) {
        // The default text stays for channel info messages and for any info type not matched
        // below.
        String msgText = "---";

        if (message instanceof BradevioInfoJoinMessage) {
            msgText = String.format(context.getString(R.string.info_msg_joined), ((BradevioInfoJoinMessage) message).getUserName());
        } else if (message instanceof BradevioInfoPartMessage) {
            msgText = String.format(context.getString(R.string.info_msg_parted), ((BradevioInfoPartMessage) message).getUserName());
        } else if (message instanceof BradevioInfoUserMessage) {
            if (((BradevioInfoUserMessage) message).isUserDeleted()) {
                msgText = context.getString(R.string.info_msg_deleted);
            } else {
                // A missing old name shows as "Unnamed".
                String oldName = ((BradevioInfoUserMessage) message).getUserNameOld();
                msgText = String.format(
                    context.getString(R.string.info_msg_now_known_as),
                    oldName != null ? oldName : "Unnamed",
                    ((BradevioInfoUserMessage) message).getUserName()
                );
            }
        } else if (message instanceof BradevioInfoChannelMessage) {
            BradevioInfoChannelMessage channelMessage = (BradevioInfoChannelMessage) message;
            channelMessage.getChannelAttrsOld();
            channelMessage.getChannelAttrsNew();
        }

        return msgText;
    }

    /**
     * Values below the unit are printed as whole bytes, including negative ones.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the unit that fits. For example, 1500 with si gives exp 1,
        // so the output is "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // For any long, exp is at most 6, so exp-1 stays within the six prefix letters. Binary
        // prefixes add "i", as in "Ki".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
