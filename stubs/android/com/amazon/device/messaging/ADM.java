// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM): registration keeps an id made for the
// app's package in the app's preferences and delivers it to the app's ADM receiver as a broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ADM {
	// The broadcasts ADM sends to the app's ADMMessageReceiver, and the extras of a registration broadcast.
	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private final Context m_context;

	public ADM(Context context) {
		m_context = context.getApplicationContext();
	}

	// ADM can deliver only to an app that declares a receiver for its registration broadcasts.
	public boolean isSupported() {
		return !m_context.getPackageManager().queryBroadcastReceivers(registrationIntent(), 0).isEmpty();
	}

	// The id is the name-based UUID of "adm:<package>".
	public void startRegister() {
		String name = "adm:" + m_context.getPackageName();
		String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
		prefs().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
		m_context.sendBroadcast(registrationIntent().putExtra(EXTRA_REGISTRATION_ID, id));
	}

	// Null while the app is not registered.
	public String getRegistrationId() {
		return prefs().getString(EXTRA_REGISTRATION_ID, null);
	}

	public void startUnregister() {
		String id = getRegistrationId();
		if (id == null)
			return;
		prefs().edit().remove(EXTRA_REGISTRATION_ID).commit();
		m_context.sendBroadcast(registrationIntent().putExtra(EXTRA_UNREGISTERED, id));
	}

	private Intent registrationIntent() {
		return new Intent(ACTION_REGISTRATION).setPackage(m_context.getPackageName());
	}

	private SharedPreferences prefs() {
		return m_context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}
}
