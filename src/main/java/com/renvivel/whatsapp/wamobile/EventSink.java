/*
 * WamobileBackend adapts its JsonSink to this interface with a method reference.
 */
package com.renvivel.whatsapp.wamobile;

/** Receives events from the Go side, one payload at a time. */
public interface EventSink {
	void onEvent(String event);
}
