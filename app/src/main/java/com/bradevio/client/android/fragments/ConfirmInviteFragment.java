/*
 * Dialog that asks the user to accept or reject a channel invite. All its data comes from the
 * fragment arguments: realm and channel names, the inviting user's name, real name and icon, and
 * the channel id and access key. It fills one inflated layout with both the channel fields and a
 * user row. Accept passes the channel id and key to MainActivity.joinWithAccessKey, and Reject
 * cancels the dialog.
 */
package com.bradevio.client.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.bradevio.client.android.R;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.adapters.ConversationListAdapter;
import com.bradevio.client.android.adapters.UserHolder;

public class ConfirmInviteFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown, because a null bundle fails on the
		// next line. Note that the access key is read under the key "access_key", while the other
		// keys are camel case.
		final Bundle args = getArguments();
		final String accessKey = args.getString("access_key");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View inviteLayout = getActivity().getLayoutInflater().inflate(R.layout.access_found_channel, null);
		ConversationListAdapter.fillInChannel(inviteLayout, args.getString("realmName"), args.getString("channelName"));

		Uri iconUrl = null;
		if (args.getString("iconUrl") != null) {
			iconUrl = Uri.parse(args.getString("iconUrl"));
		}

		// The layout holds both the channel fields and the user row views, so the holder binds to
		// the same view. Presence is left null, which hides the indicator, and the badges stay
		// hidden.
		UserHolder userHolder = new UserHolder(inviteLayout);
		UserHolder.Params params = new UserHolder.Params();
		params.setUserName(args.getString("userName"));
		params.setUserRealname(args.getString("userRealname"));
		params.setIconUrl(iconUrl);
		userHolder.bindUser(inviteLayout, params);

		builder.setView(inviteLayout)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The hosting activity must be a MainActivity, or this cast throws when
						// Accept is pressed.
						MainActivity parent = (MainActivity) getActivity();
						parent.joinWithAccessKey(args.getString("channelId"), accessKey);
					}
				})
				.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ConfirmInviteFragment.this.getDialog().cancel();
					}
				});

		return builder.create();
	}
}
