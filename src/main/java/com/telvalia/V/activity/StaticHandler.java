/*
 * Forwards each message to a listener held only through a weak reference, so pending messages
 * never keep the listener alive; once it has been collected, messages are dropped.
 */
package com.telvalia.V.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {

	public interface OnHandleStaticMessageListener {
		void onHandleMessage(Message msg);
	}

	private WeakReference<OnHandleStaticMessageListener> reference;

	public StaticHandler(OnHandleStaticMessageListener listener) {
		this.reference = new WeakReference<OnHandleStaticMessageListener>(listener);
	}

	@Override
	public void handleMessage(Message msg) {
		OnHandleStaticMessageListener listener = reference.get();
		if (listener != null) {
			listener.onHandleMessage(msg);
		}
	}

}
