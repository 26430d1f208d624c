/*
 * Holds one tagged payload with a send policy and a persistence mode. persist hands it to the
 * core's MessageStore, which may throw when the store is full.
 */
package com.tm.netperform;

import android.util.Base64;

import app.core.CoreMediator;

public class PendingMessage {

	public enum Persistence {NON_PERSISTENT, PERSISTENT}

	public enum SendPolicy {ONLY_ONCE, TO_EACH_MESSAGE}

	public String tag = "";

	public String payload = "";

	public SendPolicy policy = SendPolicy.ONLY_ONCE;

	public Persistence persistence = Persistence.NON_PERSISTENT;

	public void persist() throws Exception {
		persistence = Persistence.PERSISTENT;
		MessageStore msgLog = CoreMediator.getInstance().getLogger();
		if(msgLog != null){
			msgLog.submit(this);
		}
	}

	public int size(){
		// The size counts characters. For example, tag "ab" with payload "xyz" has size 5.
		return tag.length() + payload.length();
	}

	/**
	 * The payload is Base64-encoded, so braces inside it cannot break the surrounding
	 * brace-delimited report.
	 */
	public String serialize(){
		return tag + "{" +
				Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + "}";
	}

}
