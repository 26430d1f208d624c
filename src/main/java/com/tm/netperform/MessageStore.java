/*
 * Holds tagged messages in memory until they are appended to an outgoing report. The total tag and
 * payload length is capped at 20000 characters. Messages marked persistent are also written to
 * "ro_extmeta.dat" through PayloadEncoder, with the send policy stored as a leading byte. The
 * constructor reloads that file on a background thread. appendTo drops ONLY_ONCE messages after
 * writing them, so only TO_EACH_MESSAGE messages are repeated in later reports. All changes to the
 * list go through the static LOCK.
 */
package com.tm.netperform;

import android.content.Context;
import android.text.TextUtils;

import app.core.CoreMediator;
import app.flags.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageStore {

	List<PendingMessage> pending = new ArrayList<PendingMessage>();

	int totalSize = 0;
	
	/**
	 * This is set only from the feature flag in the constructor. While it is false, submit ignores
	 * every message.
	 */
	boolean enabled = false;

	private static final Object LOCK = new Object();

	private Context context = null;

	public MessageStore(){
		this.context = CoreMediator.getContext();
		final FeatureFlags features = CoreMediator.getFeatureFlags();
		if(features != null){
			enabled = features.isExtDataEnabled();
		}
		// The load runs on its own thread, so stored messages can arrive after the constructor
		// returns. They join the list under LOCK.
		loadFromStorage();
	}

	private void addToStore(PendingMessage pm){
		synchronized (LOCK) {
			pending.add(pm);
			totalSize += pm.size();
		}
	}

	private String serialize(){
		if(pending.isEmpty()){
			return "";
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("MPSH{");
		// For example, one message with tag "t" and payload "A" serializes as "MPSH{v{1}t{QQ==}}".
		sb.append("v").append("{").append(1).append("}");
		for(PendingMessage message : pending){
			sb.append(message.serialize());
		}

		return sb.append("}").toString();
	}

	private void rewritePersisted(){
		// The file is deleted first, then every persistent message still in the list is persisted
		// again in list order.
		clearStorage();
		for(PendingMessage pm : pending){
			if(pm.persistence == PendingMessage.Persistence.PERSISTENT){
				persistToDisk(pm);
			}
		}
	}

	private void loadFromStorage(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] extMetaContent = PayloadEncoder.readFile("ro_extmeta.dat");
					if(extMetaContent == null || extMetaContent.length <= 0){
						return;
					}
					final HashMap<String, ByteArrayOutputStream> metaContentMap = PayloadEncoder.decode(extMetaContent);
					if(metaContentMap != null){
						for(Map.Entry<String, ByteArrayOutputStream> entry : metaContentMap.entrySet()){
							try {
								final PendingMessage pm = new PendingMessage();
								pm.persistence = PendingMessage.Persistence.PERSISTENT;
								pm.tag = entry.getKey();
								final byte[] raw = entry.getValue().toByteArray();
								// The first byte is the policy ordinal written by persistToDisk: 0
								// means ONLY_ONCE and 1 means TO_EACH_MESSAGE. Any failure on one
								// entry is logged and only that entry is skipped.
								pm.policy = PendingMessage.SendPolicy.values()[raw[0]];
								final byte[] fixedPayload = new byte[raw.length - 1];
								System.arraycopy(raw, 1, fixedPayload, 0, fixedPayload.length);
								pm.payload = new String(fixedPayload);
								synchronized (LOCK) {
									pending.add(pm);
									totalSize += pm.size();
								}
							} catch (Exception e) {
								CoreMediator.logException(e);
							}
						}
					}
				} catch (Exception e) {
					CoreMediator.logException(e);
				}
			}
		}).start();
	}

	void submit(PendingMessage message) throws Exception {
		if(!enabled){
			return;
		}
		synchronized (LOCK) {
			// A message whose tag already exists replaces the old one. A new tag is added only if
			// it fits. When the capacity is exceeded, checkCapacity throws and the exception
			// reaches the caller.
			PendingMessage existing = findByTag(message.tag);
			if (existing != null) {
				replace(message, existing);
			} else if (checkCapacity(message.size())){
				addToStore(message);
				if (message.persistence == PendingMessage.Persistence.PERSISTENT) {
					persistToDisk(message);
				}
			}
		}
	}

	private void removeExisting(PendingMessage pendingMessage){
		synchronized (LOCK){
			PendingMessage existing = findByTag(pendingMessage.tag);
			if(existing != null){
				pending.remove(existing);
				totalSize -= existing.size();
			}
		}
	}

	void clearStorage(){
		context.deleteFile("ro_extmeta.dat");
	}

	private void persistToDisk(PendingMessage pendingItem){
		// For example, tag "t", payload "ab" and policy TO_EACH_MESSAGE are encoded under key "t"
		// as the bytes [1, 'a', 'b'].
		final byte[] key = pendingItem.tag.getBytes();
		final byte[] payload = pendingItem.payload.getBytes();
		// the first byte carries the send policy
		final byte prefix = (byte) pendingItem.policy.ordinal();
		final byte[] prefixedPayload = new byte[payload.length + 1];
		prefixedPayload[0] = prefix;
		System.arraycopy(payload, 0, prefixedPayload, 1, payload.length);
		final byte[] encoded = PayloadEncoder.encode(key, prefixedPayload);
		if (encoded != null) {
			PayloadEncoder.writeFile(encoded, "ro_extmeta.dat");
		}
	}

	private void replace(PendingMessage pendingMessage, PendingMessage existing) throws Exception{
		// Only growth counts against the cap. A new size of 120 replacing 80 checks 40; a new size
		// of 50 replacing 80 checks 0.
		final int diff = Math.max(pendingMessage.size() - existing.size(), 0);
		if(checkCapacity(diff)) {
			synchronized (LOCK) {
				removeExisting(existing);
				addToStore(pendingMessage);
				// The whole file is rebuilt, so the replaced message's old stored copy is not
				// kept.
				rewritePersisted();
			}
		}
	}

	private boolean checkCapacity(int newDataSize) throws Exception {
		// For example, a total of 19990 plus a new 15 is 20005, which throws. Reaching exactly
		// 20000 is allowed.
		if((newDataSize + totalSize) > 20000){
			throw new Exception("Maximum sharepoint capacity reached.");
		}

		return true;
	}

	public void appendTo(StringBuilder sb){
		synchronized (LOCK) {
			if (sb == null) {
				return;
			}
			final String extData = serialize();
			if (!TextUtils.isEmpty(extData)) {
				sb.append(extData);
			}
			// This runs after every append, including when nothing was serialized, so ONLY_ONCE
			// messages are delivered to one report at most.
			retainPerMessage();
		}
	}

	void retainPerMessage(){
		if(pending.isEmpty()){
			return;
		}
		final List<PendingMessage> retained = new ArrayList<PendingMessage>();
		int overallSize = 0;
		PendingMessage pendingMsg;
		for(Iterator<PendingMessage> iterator = pending.iterator(); iterator.hasNext(); ){
			pendingMsg = iterator.next();
			if(pendingMsg.policy == PendingMessage.SendPolicy.TO_EACH_MESSAGE){
				retained.add(pendingMsg);
				overallSize += pendingMsg.size();
			}
		}
		// The file and list are emptied before the kept messages are restored and rewritten, so
		// ONLY_ONCE messages disappear from disk as well.
		clearStorage();
		pending.clear();
		totalSize = 0;
		if(!retained.isEmpty()) {
			pending = retained;
			totalSize = overallSize;
			rewritePersisted();
		}
	}

	private PendingMessage findByTag(String tag){
		synchronized (LOCK){
		for (PendingMessage pm : pending) {
			// Tags are matched exactly, and the first match is returned.
			if (pm.tag.equals(tag)) {
				return pm;
			}
		}
		}
		return null;
	}
}
