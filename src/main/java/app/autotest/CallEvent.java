/*
 * Records one call-related event, made of its type, timestamp, optional value and the ticket of
 * its call, and renders it as a JSON array line through toString.
 */
package app.autotest;

import java.text.SimpleDateFormat;

import app.core.CoreMediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallEvent {
	public enum EventType {
		CALL_STATE_CHANGED,
		CALL_RIL_ALERT,
		CALL_RIL_CONNECT,
		APC_INVOKE_CALL_START,
		APC_INVOKE_CALL_END,
		UNDEFINED
	};
	
	/**
	 * Formats the event time for the t_human entry, while t_epoch carries the same instant as a
	 * raw number string.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	private long time;
	private EventType eventType;
	private String eventValue;
	private CallTicket ticket;
	
	public CallEvent(EventType type, long time, CallTicket ticket) {
		this.time = 0;
		this.eventType = EventType.UNDEFINED;
		this.time = time;
		this.eventType = type;
		this.eventValue = null;
		this.ticket = ticket;
	}
	
	public CallEvent(EventType type, long time, String value, CallTicket ticket) {
		this.time = time;
		this.eventType = type;
		this.eventValue = value;
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		// Stays empty if building the JSON throws, so callers get an empty string rather than a
		// partial array.
		String result = "";
		try {
			JSONArray items_array = new JSONArray();
			
			// Each entry is its own single-key object, so the output is an ordered array such as
			// [{"v":1},{"t_epoch":"..."},...] rather than one object.
			items_array.put(new JSONObject().put("v", 1));
			items_array.put(new JSONObject().put("t_epoch", String.valueOf(time)));
			items_array.put(new JSONObject().put("t_human", timeFormat.format(time)));
			items_array.put(new JSONObject().put("event", eventType.toString()));
			// A null or empty value leaves the event_val entry out entirely.
			if (eventValue != null && eventValue.length() > 0) {
				items_array.put(new JSONObject().put("event_val", eventValue));
			}	
			// With a ticket the call_id is its taskInit number; without one it is the string "-1".
			if (ticket != null) {
				items_array.put(new JSONObject().put("call_id", ticket.taskInit));				
			} else {
				items_array.put(new JSONObject().put("call_id", "-1"));
			}
			
			result = items_array.toString();
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
		return result;
	}

}
