package com.allalin.ssorest.common.thread;

/**
 * Told by a LifecycleThread when it has started, stopped or been interrupted.
 */
public interface LifecycleThreadListener {

	default void onThreadStartCompleted(LifecycleThread thread) {
	}

	void onThreadStopped(LifecycleThread thread);

	void onThreadInterrupted(LifecycleThread thread);
}
