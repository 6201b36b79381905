/*
 * Receives one message, identified by an int type code, along with its time and an optional
 * payload object.
 */
package com.velrelor.mazec.util;

public interface MessageHandler {

	void handleMessage(int messageType, long msgTime, Object obj);
}
