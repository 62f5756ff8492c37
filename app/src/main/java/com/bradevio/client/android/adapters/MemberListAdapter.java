/*
 * Shows a channel's members as a sorted list. setMembers copies the given collection and sorts it,
 * add appends only members not already present and sorts again, and remove deletes without
 * sorting, because removal keeps the order. Sorting puts connected users first, then operators,
 * then names in case-insensitive alphabetical order. getView reuses recycled rows through a
 * UserHolder tag and also tags each row with the member's user id and name.
 */
package com.bradevio.client.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bradevio.client.android.R;
import com.bradevio.client.model.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Member> members = Collections.emptyList();
    private MemberComparator memberComparator = new MemberComparator();

    public MemberListAdapter(Context context) {
        mContext = context;
    }

    public void setMembers(Collection<Member> newMembers) {
        if (newMembers != null) {
            // The copy is what add, remove and sort change, so the caller's collection stays
            // untouched.
            members = new ArrayList<Member>();
            members.addAll(newMembers);
            sort();
        } else {
            members = Collections.emptyList();
        }
    }

    /**
     * Presence is decided by contains, so a duplicate returns false and leaves the list as it was.
     * The empty default list, used before setMembers or after setMembers(null), does not accept
     * additions.
     */
    public boolean add(Member member) {
        boolean added = false;

        if (!members.contains(member)) {
            members.add(member);
            sort();
            added = true;
        }

        return added;
    }

    /**
     * Removing an element keeps the rest in sorted order, so no sort follows.
     */
    public boolean remove(Member member) {
        return members.remove(member);
    }


    /**
     * The order uses the connected and operator flags as they are at sort time, so later changes
     * to those flags show only after another call.
     */
    public void sort() {
        Collections.sort(members, memberComparator);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.memberlist_listitem, null);
        }

        Member member = members.get(position);

        // A fresh row has no tag, so a holder is created once and then reused on every later bind
        // of that view.
        UserHolder holder = (UserHolder) row.getTag();

        if (holder == null) {
            holder = new UserHolder(row);
            row.setTag(holder);
        }

        UserHolder.Params memberViewParams = new UserHolder.Params();
        memberViewParams.userName = member.getUser().getName();
        memberViewParams.userRealname = member.getUser().getRealName();
        memberViewParams.admin = member.getUser().isAdmin();
        if (member.getUser().getIconURL() != null) {
            memberViewParams.iconUrl = Uri.parse(member.getUser().getIconURL().toString());
        }
        memberViewParams.presence = member.getUser().getPresence();
        memberViewParams.operator = member.isOperator();

        holder.bindUser(row, memberViewParams);
        // Keyed tags let click handlers read the user without going back to the adapter.
        row.setTag(R.id.tag_userId, member.getUser().getUserId());
        row.setTag(R.id.tag_username, member.getUser().getName());

        return row;
    }

    class MemberComparator implements Comparator<Member> {
        @Override
        public int compare(Member lhs, Member rhs) {
            // Subtracting lhs from rhs puts true before false. For example, lhs disconnected (0)
            // and rhs connected (1) gives 1, so rhs sorts first.
            int result = (rhs.getUser().isConnected() ? 1 : 0) - (lhs.getUser().isConnected() ? 1 : 0);

            if (result == 0) {
                result = (rhs.isOperator() ? 1 : 0) - (lhs.isOperator() ? 1 : 0);

                if (result == 0) {
                    // The name is the final tie-breaker, so two members only compare equal if both
                    // flags match and the names match when case is ignored.
                    result = lhs.getUser().getName().compareToIgnoreCase(rhs.getUser().getName());
                }
            }

            return result;
        }
    }
}
