// Stand-in for ADM's receiver base (com.amazon.device.messaging.ADMMessageReceiver): hands each ADM broadcast,
// with its action and extras, to the handler service whose class the subclass names.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<? extends ADMMessageHandlerBase> m_handlerClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
		m_handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, m_handlerClass));
	}
}
