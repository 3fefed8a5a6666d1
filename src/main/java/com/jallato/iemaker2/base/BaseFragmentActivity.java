/*
 * FragmentActivity base with the same EventBus handling as BaseActivity: it registers in onCreate,
 * unregisters in onDestroy, and forwards every event to onTokenError. Only an EventTokenError
 * leads to opening the login screen.
 */
package com.jallato.iemaker2.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jallato.iemaker2.activity.LoginActivity;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.IEventBus;

import de.greenrobot.event.EventBus;

public class BaseFragmentActivity extends FragmentActivity implements IEventBus {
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
		// Receives every event type. onTokenError opens login only for EventTokenError.
		onTokenError(event);
	}

	/**
	 * An override replaces the login redirect for this activity, and it still receives events of
	 * every type.
	 */
	protected void onTokenError(Object event) {
		if (event == null || !(event instanceof EventTokenError)) {
			return;
		}
		LoginActivity.open(this);
	}
}
