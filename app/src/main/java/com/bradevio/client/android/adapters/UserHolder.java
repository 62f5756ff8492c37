/*
 * Caches the child views of a user row and fills them from a Params bundle. The constructor looks
 * up each view once. bindUser then sets the name, the real name, the admin and operator badges,
 * the presence icon and the avatar. Each field is written in both branches, so a reused row keeps
 * nothing from the user shown before. SearchResultAdapter and ConfirmInviteFragment both fill rows
 * this way.
 */
package com.bradevio.client.android.adapters;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevio.client.android.R;
import com.bradevio.client.model.User;
import com.squareup.picasso.Picasso;

import java.io.Serializable;

public class UserHolder {
	private TextView userNameView;
	private TextView realNameView;
	private View adminView;
	private ImageView presenceView;
	private ImageView operatorView;
	private ImageView avatarView;
	
	/**
	 * Plain value bundle that bindUser reads field by field. Unset booleans are false and unset
	 * references are null.
	 */
	public static class Params implements Serializable {
		Uri iconUrl;
		User.Presence presence;
		String userName;
		String userRealname;
		boolean operator;
		boolean admin;
	
		public void setIconUrl(Uri iconUrl) {
			this.iconUrl = iconUrl;
		}

		public void setOperator(boolean operator) {
			this.operator = operator;
		}

		public void setPresence(User.Presence presence) {
			this.presence = presence;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setUserRealname(String userRealname) {
			this.userRealname = userRealname;
		}

		public void setAdmin(boolean admin) {
			this.admin = admin;
		}
	}

	public UserHolder(View v) {
		userNameView = (TextView) v.findViewById(R.id.user_listitem_name);
		realNameView = (TextView) v.findViewById(R.id.user_listitem_full_name);
		adminView = v.findViewById(R.id.user_listitem_admin);
		presenceView = (ImageView) v.findViewById(R.id.user_listitem_online);
		operatorView = (ImageView) v.findViewById(R.id.user_listitem_operator);
		avatarView = (ImageView) v.findViewById(R.id.user_listitem_avatar);
	}

	/**
	 * The v parameter only supplies the Context for Picasso. The row's views were already bound in
	 * the constructor.
	 */
	public void bindUser(View v, Params params) {
		userNameView.setText(params.userName);
		// A null or empty real name hides the line and also clears its text.
		if (params.userRealname != null && params.userRealname.length() > 0) {
			realNameView.setText(params.userRealname);
			realNameView.setVisibility(View.VISIBLE);
		} else {
			realNameView.setText("");
			realNameView.setVisibility(View.GONE);
		}

		// adminView is null-checked because the layout may lack it. operatorView and presenceView
		// are used unchecked, so any layout bound here must contain them.
		if (adminView != null) {
			adminView.setVisibility(params.admin ? View.VISIBLE : View.GONE);
		}

		operatorView.setVisibility(params.operator
				? View.VISIBLE
				: View.GONE);
		// A null presence hides the indicator, the same as OFFLINE.
		if (params.presence != null) {
			switch (params.presence) {
			case OFFLINE:
				presenceView.setVisibility(View.GONE);
				break;
			case IDLE:
				presenceView.setImageResource(R.drawable.idle);
				presenceView.setVisibility(View.VISIBLE);
				break;
			case ONLINE:
				presenceView.setImageResource(R.drawable.online);
				presenceView.setVisibility(View.VISIBLE);
				break;
			default:
				break;

			}
		} else {
			presenceView.setVisibility(View.GONE);
		}

		if (params.iconUrl != null) {
			// The default avatar serves as both placeholder and error image, so a slow or failed
			// load never leaves an earlier user's picture in the view.
			Picasso.with(v.getContext()).load(params.iconUrl.toString())
					.noFade()
					.placeholder(R.drawable.ic_default_avatar_bg)
					.error(R.drawable.ic_default_avatar_bg)
					.into(avatarView);
		} else {
			// Cancelling first stops an earlier load for this ImageView from overwriting the
			// default avatar after the row is rebound.
			Picasso.with(v.getContext()).cancelRequest(avatarView);
			avatarView.setImageResource(R.drawable.ic_default_avatar_bg);
		}
	}
}
