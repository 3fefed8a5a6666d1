/*
 * Activity base that registers itself with the default EventBus in onCreate and unregisters in
 * onDestroy, so events are delivered only while the activity exists. Every event reaches onEvent,
 * which hands it to onTokenError; that method opens the login screen for EventTokenError and can
 * be overridden by subclasses.
 */
package com.jallato.iemaker2.base;

import android.app.Activity;
import android.os.Bundle;

import com.jallato.iemaker2.activity.LoginActivity;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.IEventBus;

import de.greenrobot.event.EventBus;

public class BaseActivity extends Activity implements IEventBus {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (this instanceof IEventBus) {
			EventBus.getDefault().register(this);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		if (this instanceof IEventBus) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	@Override
	public void onEvent(Object event) {
		// Every posted event arrives here. Only EventTokenError has an effect; all other events
		// are ignored.
		onTokenError(event);
	}

	/**
	 * Subclasses that override this must do their own type check, because onEvent passes every
	 * event here unfiltered.
	 */
	protected void onTokenError(Object event) {
		if (event == null || !(event instanceof EventTokenError)) {
			return;
		}
		LoginActivity.open(this);
	}
}
