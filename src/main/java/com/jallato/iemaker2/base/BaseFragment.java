package com.jallato.iemaker2.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jallato.iemaker2.event.IEventBus;

import de.greenrobot.event.EventBus;

/**
 * Fragment base: fragments that implement IEventBus receive bus events from onCreate to
 * onDestroy. Others are not registered, since the bus rejects subscribers without onEvent.
 */
public class BaseFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (this instanceof IEventBus) {
			EventBus.getDefault().register(this);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (this instanceof IEventBus) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
}
