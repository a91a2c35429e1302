/*
 * Lets a caller stop a running fetch, interrupting it if allowed.
 */
package com.Daltalin.hatimiraqi2018;

/** A running track-info fetch; once cancelled it calls its listener no more. */
interface CancellableTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
