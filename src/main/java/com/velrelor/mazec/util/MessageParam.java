/*
 * Bundles the arguments of one message: the RACContext it acts on, the MessageHandler to reply to,
 * an optional payload, a timestamp and a cancel flag. The MSG_ constants are the type codes.
 * Replies use 2 to 4, handler lifecycle 11 and 12, context activation 21 and 22, handwriting
 * requests 53 to 63 and conversion requests 101 to 109. Constructors that omit obj or msgTime fill
 * in null and -1. cancel and isCanceled lock the instance so a flag set on one thread is seen on
 * another.
 */
package com.velrelor.mazec.util;

import com.velrelor.mazec.RACContext;

public class MessageParam implements MonitorTarget {
	public RACContext racContext = null;
	public MessageHandler replyTo = null;
	public Object obj = null;
	/**
	 * -1 when the constructor was not given a time.
	 */
	public long msgTime;

	public static final int MSG_CLOSE = 1;

	public static final int MSG_HW_RECOGNIZED = 2;
	public static final int MSG_CNV_CONVERTED = 3;
	public static final int MSG_CNV_PREDICTED = 4;
	public static final int MSG_INIT_HANDLER = 11;
	public static final int MSG_DESTROY_HANDLER = 12;

	public static final int MSG_ACTIVATE_CONTEXT = 21;
	public static final int MSG_DEACTIVATE_CONTEXT = 22;

	public static final int MSG_HW_RECOGNIZE_STRING = 53;
	public static final int MSG_HW_CLEAR_STROKES = 55;
	public static final int MSG_HW_SET_FILTER = 57;
	public static final int MSG_HW_SET_LANG = 58;
	public static final int MSG_HW_SET_GUIDELINES = 59;
	public static final int MSG_HW_SET_CAND_LETTER_SELECTION = 60;
	public static final int MSG_HW_SET_CAND_BLOCK_SELECTION = 61;
	public static final int MSG_HW_CLEAR_CANDIDATE_SELECTIONS = 62;
	public static final int MSG_HW_SET_WORDSPACING_COEF = 63;

	public static final int MSG_CNV_INPUT_CHAR = 101;
	public static final int MSG_CNV_PREDICT = 102;
	public static final int MSG_CNV_ENTER = 103;
	public static final int MSG_CNV_CONVERT = 104;
	public static final int MSG_CNV_CLEAR = 105;
	public static final int MSG_CNV_COMMIT_WORD = 106;
	public static final int MSG_CNV_BREAK_SEQUENCE = 107;
	public static final int MSG_CNV_SET_INPUT_TYPE = 108;
	public static final int MSG_CNV_RESET_CONVERTER = 109;

	/**
	 * Read and written only while holding this object's monitor.
	 */
	private boolean mIsCanceled = false;


	public MessageParam(RACContext racContext, MessageHandler replyTo) {
		this(racContext, replyTo, null, -1);
	}

	public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj) {
		this(racContext, replyTo, obj, -1);
	}

	public MessageParam(RACContext racContext, MessageHandler replyTo, long msgTime) {
		this(racContext, replyTo, null, msgTime);
	}

	public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj, long msgTime) {
		this.racContext = racContext;
		this.replyTo = replyTo;
		this.obj = obj;
		this.msgTime = msgTime;
	}

	/**
	 * Once set, the flag is never cleared.
	 */
	public void cancel() {
		synchronized (this) {
			mIsCanceled = true;
		}
	}

	public boolean isCanceled() {
		synchronized (this) {
			// Java monitors are reentrant, so the inner lock on the same object is acquired at
			// once.
			synchronized (this) {
				return mIsCanceled;
			}
		}
	}
}
