/*
 * Something whose work can be flagged as canceled and later asked for that flag.
 */
package com.velrelor.mazec.util;

public interface MonitorTarget {

	void cancel();

	boolean isCanceled();
}
