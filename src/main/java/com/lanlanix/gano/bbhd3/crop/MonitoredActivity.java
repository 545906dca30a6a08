/*
 * Keeps a list of lifecycle listeners and notifies each of them, in the order they were added.
 * This happens after the base Activity's onStart, onStop and onDestroy have run. LifeCycleAdapter
 * supplies empty methods, so a listener can extend it and override only the events it cares about.
 */
package com.lanlanix.gano.bbhd3.crop;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells its registered listeners when it is started, stopped or
 * destroyed.
 */
public class MonitoredActivity extends Activity {
	private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

	public static interface LifeCycleListener {
		public void onActivityDestroyed(MonitoredActivity activity);

		public void onActivityStarted(MonitoredActivity activity);

		public void onActivityStopped(MonitoredActivity activity);
	}

	public static class LifeCycleAdapter implements LifeCycleListener {
		public void onActivityDestroyed(MonitoredActivity activity) {
		}

		public void onActivityStarted(MonitoredActivity activity) {
		}

		public void onActivityStopped(MonitoredActivity activity) {
		}
	}

	public void addLifeCycleListener(LifeCycleListener listener) {
		// A listener added twice is kept once, judged by equals, so it hears each event only once.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		// Removing a listener that is not registered leaves the list unchanged.
		mListeners.remove(listener);
	}

	// Each callback walks a copy, since a listener may remove itself while being told.
	@Override
	protected void onDestroy() {
		// The superclass runs first, so listeners learn of the destroy after the base Activity has
		// handled it.
		super.onDestroy();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityDestroyed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityStopped(this);
	}
}
