/*
 * Presents one search result list in which channel matches come first and user matches follow.
 * importSearchResults turns each map in a SearchResults event into WrappedObject entries and
 * appends them to the two lists, and clear empties both lists. getItem maps a single position
 * across the two lists. getView then checks the wrapped object's type to build either a channel
 * row or a user row, and it binds the user row through UserHolder. The session is fetched from the
 * application once, in the constructor, and is used only to look up realm names for channel rows.
 */
package com.bradevio.client.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.model.Realm;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.attributes.ChannelAttrs;
import com.bradevio.client.transport.attributes.UserAttrs;
import com.bradevio.client.transport.events.SearchResults;
import com.bradevio.client.transport.parameters.Channels;
import com.bradevio.client.transport.parameters.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a search result list.
 * This is kind of like an Either type.
 */
public class SearchResultAdapter extends BaseAdapter {
    private static final String TAG = "SearchResultAdapter";

    private Context mContext;
    private Session session;

    /**
     * Entries keep their insertion order across imports, and repeated imports append without
     * dropping ids that are already present.
     */
    private List<WrappedObject<Users.Parameters>> userResults = new ArrayList<>();
    private List<WrappedObject<Channels.Parameters>> channelResults = new ArrayList<>();

    /**
     * Pairs a result's map key, its id, with its parameter object, so each list entry still
     * carries the id it had in the event's map.
     */
    public static class WrappedObject<T> {
        private final String id;
        private final T object;

        public WrappedObject(String id, T object) {
            this.id = id;
            this.object = object;
        }

        public String getId() {
            return id;
        }

        public T getObject() {
            return object;
        }
    }

    public SearchResultAdapter(Context context) {
        mContext = context;
        session = ((BradevioApplication) context.getApplicationContext()).getSession();
    }

    /**
     * Builds a list presized to the map and follows the map's iteration order. An empty map yields
     * an empty list.
     */
    private static <T> List<WrappedObject<T>> wrapAll(Map<String, T> map) {
        List<WrappedObject<T>> list = new ArrayList<>(map.size());

        for (Map.Entry<String, T> e : map.entrySet()) {
            list.add(new WrappedObject<>(e.getKey(), e.getValue()));
        }

        return list;
    }

    /**
     * Does not notify the ListView. The caller must call notifyDataSetChanged for the change to
     * show.
     */
    public void clear() {
        userResults.clear();
        channelResults.clear();
    }

    /**
     * Adds the channels and users of a search result event.
     */
    public boolean importSearchResults(SearchResults event) {
        // The non-short-circuit |= makes both addAll calls run. The method returns true if either
        // list grew, so an event with null or empty maps returns false.
        boolean imported = false;

        if (event.getChannels() != null) {
            imported |= channelResults.addAll(wrapAll(event.getChannels()));
        }
        if (event.getUsers() != null) {
            imported |= userResults.addAll(wrapAll(event.getUsers()));
        }

        return imported;
    }

    @Override
    public int getCount() {
        return channelResults.size() + userResults.size();
    }

    @Override
    public Object getItem(int i) {
        // Channels occupy the low positions. With 3 channels and 2 users, position 2 is the last
        // channel, 3 maps to userResults.get(0) and 4 to userResults.get(1).
        return i < channelResults.size() ? channelResults.get(i) : userResults.get(i - channelResults.size());
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to a particular result once the
        // lists change.
        return position;
    }

    private User.Presence getPresence(UserAttrs attrs) {
        // A disconnected user is OFFLINE whatever the idle value. A connected user with a null
        // idle value is ONLINE, and a connected user with any non-null idle value is IDLE.
        return !attrs.getConnected() ? User.Presence.OFFLINE : (attrs.getIdle() == null ? User.Presence.ONLINE : User.Presence.IDLE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WrappedObject<?> result = (WrappedObject<?>) getItem(i);

        // Any object that is not Channels.Parameters is treated as a user result.
        if (result.getObject() instanceof Channels.Parameters) {
            // Channel
            Channels.Parameters params = (Channels.Parameters) result.getObject();

            // Channel rows always inflate a new view and never reuse the recycled one.
            view = inflater.inflate(R.layout.conversation_listitem_channel, null);
            ChannelAttrs attrs = params.getChannelAttrs();
            if (attrs != null) {
                TextView channelName = (TextView) view.findViewById(R.id.chat_listitem_channelname);
                channelName.setText(attrs.getName());
            }

            // Show realm name
            Realm realm = session.getRealms().get(params.getRealmId());
            TextView realmName = (TextView) view.findViewById(R.id.chat_listitem_realm);
            if (realm != null ) {
                realmName.setText( realm.getName() );
                realmName.setVisibility( View.VISIBLE );
            } else {
                realmName.setVisibility( View.GONE );
            }

            // Clearing the tag marks this view as having no UserHolder, so if it is later recycled
            // into a user row, the user branch replaces it.
            view.setTag(null);

        } else {
            // User
            Users.Parameters params = (Users.Parameters) result.getObject();
            UserAttrs attrs = params.getUserAttrs();

            if (view == null) {
                view = inflater.inflate(R.layout.conversation_listitem_dialogue, null);
            }

            // Only a view that already carries a UserHolder tag is reused. Any other view,
            // including one just inflated above, is replaced by a fresh inflation with a new
            // holder attached.
            UserHolder h = (UserHolder) view.getTag();

            if (h == null) {
                view = inflater.inflate(R.layout.conversation_listitem_dialogue, null);
                h = new UserHolder(view);
                view.setTag(h);
            }
            // A fresh Params is built for each bind. Operator and admin stay false, so those
            // badges are hidden for search results.
            UserHolder.Params p = new UserHolder.Params();
            p.setUserName(attrs.getName());
            p.setUserRealname(attrs.getRealname());
            // When the icon URL is absent, the field stays null, so bindUser cancels any pending
            // load and shows the default avatar.
            if (attrs.getIconurl() != null) {
                p.setIconUrl(Uri.parse(attrs.getIconurl()));
            }
            p.setPresence(getPresence(attrs));
            h.bindUser(view, p);

        }

        return view;

    }
}
