// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): registration gives an id made from the
// sender and the app's package; the type of a received message is read from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	// The action and extra of the broadcasts that carry GCM messages to the app.
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context m_context;

	private GoogleCloudMessaging(Context context) {
		m_context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	// The same sender and package always give the same id: the name-based UUID of "<senderId>:<package>".
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty())
			throw new IOException("INVALID_SENDER");
		String name = senderId + ":" + m_context.getPackageName();
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	// Null for an intent that is not a GCM message broadcast; its "message_type" extra, or a plain message without one.
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
