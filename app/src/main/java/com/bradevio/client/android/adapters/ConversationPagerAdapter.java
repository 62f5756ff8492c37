package com.bradevio.client.android.adapters;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bradevio.client.android.fragments.ConversationMessagesFragment;
import com.bradevio.client.android.ui.ConversationTitleStrip;
import com.bradevio.client.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ConversationMessagesFragment per conversation, in the order of the list given.
 */
public class ConversationPagerAdapter extends FragmentStatePagerAdapter {
    private List<Conversation> conversations = new ArrayList<Conversation>();
    // Live fragments, from instantiateItem until destroyItem.
    private Map<Conversation.WrappedId, Fragment> fragments = new HashMap<Conversation.WrappedId, Fragment>();
    private Map<Object, Integer> positions = new HashMap<Object, Integer>();
    private ConversationTitleStrip titleStrip;
    private Handler handler = new Handler();
    private FragmentManager fragmentManager;

    public ConversationPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public Conversation getConversationAt(int position) {
        return position < conversations.size() ? conversations.get(position) : null;
    }

    /**
     * Returns -1 when no conversation has the id.
     */
    public int getItemPosition(Conversation.WrappedId wid) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getWrappedId().equals(wid))
                return i;
        }
        return -1;
    }

    /**
     * A page keeps its fragment while the same conversation stays at its position; the others are
     * rebuilt. A rebuilt fragment would miss the messages arriving between its onCreate and its view.
     */
    @Override
    public int getItemPosition(Object object) {
        Integer position = positions.get(object);
        return position != null && position < conversations.size()
                && conversations.get(position) == ((ConversationMessagesFragment) object).getConversation()
                ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public Fragment findFragment(Conversation.WrappedId wid) {
        return fragments.get(wid);
    }

    /**
     * Called on session end, off the UI thread, so the pager is emptied there; after quit the
     * activity may be gone by then, and its pages with it.
     */
    public void clear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                conversations = new ArrayList<Conversation>();
                if (!fragmentManager.isDestroyed())
                    notifyDataSetChanged();
            }
        });
    }

    public void setTitleStrip(ConversationTitleStrip titleStrip) {
        this.titleStrip = titleStrip;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        titleStrip.notifyDatasetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(conversations.get(position).getWrappedId(), f);
        positions.put(f, position);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.values().remove(object);
        positions.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return ConversationMessagesFragment.newInstance(conversations.get(position).getWrappedId());
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return conversations.get(position).getName();
    }
}
