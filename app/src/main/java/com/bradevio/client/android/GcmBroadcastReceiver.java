/*
 * Turns GCM push messages into message notifications while the app has no established session.
 * onReceive drops send-error and deleted messages, then sendNotification parses the "event" and
 * "payload" extras as JSON and keeps only "message_received" events. It builds a GcmChannel when
 * the event carries channel_id and a GcmDialogue otherwise, each allowed by a preference that
 * defaults to true. It stores a GcmMessage under that conversation in the application's
 * highlightMessages and calls fireMessageNotification.
 */
package com.bradevio.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Realm;
import com.bradevio.client.model.Session;
import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import java.util.Date;
import java.util.Map;

public class GcmBroadcastReceiver extends BroadcastReceiver {
  static final String TAG = "GcmBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    String messageType = gcm.getMessageType(intent);
    // Every other message type goes on to sendNotification, and the result code is set to OK in
    // all cases.
    if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
      sendNotification(context, intent.getExtras());
    }
    setResultCode(Activity.RESULT_OK);
  }

  private void sendNotification(Context ctx, Bundle extras) {

    final BradevioApplication app = BradevioApplication.getInstance();
    final Session session = app.getSession();
    // A push is ignored while the session is established; only a session that is null or not
    // established leads to a notification.
    if (session != null && session.isEstablished()) {
      return;
    }


    if (!extras.containsKey("event") || !extras.containsKey("payload")) {
      Log.w(TAG, "Event or payload missing from GCM message.");
      return;
    }

    JsonParser parser = new JsonParser();
    JsonObject event = parser.parse(extras.getString("event")).getAsJsonObject();
    JsonObject payload = parser.parse(extras.getString("payload")).getAsJsonObject();

    if (!event.has("event") || !"message_received".equals(event.getAsJsonPrimitive("event").getAsString())) {
      Log.w(TAG, "Not a 'message_received' event!");
      return;
    }

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    Conversation conversation = null;
    // The presence of channel_id decides between a channel message and a private message.
    if(event.has("channel_id")) {
      if (prefs.getBoolean("notify_highlight", true)) {
        conversation = new GcmChannel(extras.getString("channel_name"), event.getAsJsonPrimitive("channel_id").getAsString(), null);
      }

    } else {
      if (prefs.getBoolean("notify_private", true)) {
        conversation = new GcmDialogue(event.getAsJsonPrimitive("message_user_id").getAsString(),
          event.getAsJsonPrimitive("message_user_name").getAsString());
      }
    }

    if (conversation == null) {
      return;
    }

    // Avoid duplicate messages in notification inbox
    Map<Conversation, Message> msgs = app.getHighlightMessages();
    // A later push for a conversation already in the map is dropped, so the notification keeps the
    // first message stored for it.
    if (msgs.containsKey(conversation)) {
      return;
    }

    Message msg = new GcmMessage(event.getAsJsonPrimitive("message_id").getAsString(), payload.getAsJsonPrimitive("text").getAsString());
    msg.setUserId(event.getAsJsonPrimitive("message_user_id").getAsString());
    msg.setUserName(event.getAsJsonPrimitive("message_user_name").getAsString());
    // message_time is read in seconds and may have a fraction: 1.5 becomes 1500 ms.
    msg.setTime(new Date((long) (event.getAsJsonPrimitive("message_time").getAsDouble() * 1000)));

    msgs.put(conversation, msg);
    app.fireMessageNotification(ctx);

  }

  /**
   * Wraps the pushed text in a BradevioTextMessage payload, so it is formatted like any text
   * message.
   */
  private static class GcmMessage extends Message {
    public GcmMessage(String id, String text) {
      super(id, createPayload(text));
    }

    private static Payload createPayload(String text) {
      BradevioTextMessage payload = new BradevioTextMessage();
      payload.setText(text);
      return payload;
    }
  }

  /**
   * Keeps the pushed user name in its own field and returns it from getName.
   */
  public static class GcmDialogue extends Dialogue {
    private String name;

    public GcmDialogue(String id, String name) {
      super(null, id);
      this.name = name;
    }

    @Override
    public String getName() {
      return this.name;
    }


  }

  public static class GcmChannel extends Channel {

    /**
     * The receiver passes a null realm; name is an inherited field that is set after the super
     * call.
     */
    public GcmChannel(String name, String channelId, Realm realm) {
      super(null, channelId, realm);
      this.name = name;
    }
  }

}
