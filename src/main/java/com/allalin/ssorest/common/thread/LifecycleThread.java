package com.allalin.ssorest.common.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread that tells its listeners when its work starts, when it stops and when it is
 * interrupted. Subclasses put their work in runLifecycleThread.
 */
public abstract class LifecycleThread extends Thread {

	private final List<LifecycleThreadListener> listeners = new CopyOnWriteArrayList<>();

	public void addLifecycleThreadListener(LifecycleThreadListener listener) {
		listeners.add(listener);
	}

	public abstract void runLifecycleThread();

	@Override
	public final void run() {
		listeners.forEach(listener -> listener.onThreadStartCompleted(this));
		try {
			runLifecycleThread();
		} finally {
			listeners.forEach(listener -> listener.onThreadStopped(this));
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		listeners.forEach(listener -> listener.onThreadInterrupted(this));
	}
}
