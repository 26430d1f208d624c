/*
 * Records why a measurement was interrupted and when, and writes it into a JSON object. An event
 * takes one InterruptReason and the creation time in milliseconds. It may also carry optional
 * extras, which fromException fills with the response code as text and the exception message.
 */
package app.video.test;

import java.util.Arrays;

import json.JsonConvertible;
import json.JsonObject;

public class InterruptEvent implements JsonConvertible {

	public enum InterruptReason {
		UNKNOWN(-1),
		DATA_LIMIT_REACHED(0),
		DURATION_LIMIT_REACHED(1),
		INNER_EXCEPTION(2);

		private int code;

		private InterruptReason(final int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}
	}

	private final long timestamp;
	private Object[] extras;
	private InterruptReason owner;

	public InterruptEvent(final InterruptReason owner) {
		super();
		this.owner = owner;
		this.timestamp = System.currentTimeMillis();
	}

	public InterruptEvent setExtras(final Object... extras) {
		this.extras = extras;
		return this;
	}

	/**
	 * Builds an INNER_EXCEPTION event whose extras are the code as a string, such as "502",
	 * followed by the exception message, which may be null.
	 */
	public static InterruptEvent fromException(final int responseCode, final Exception exception) {
		InterruptEvent event = new InterruptEvent(InterruptReason.INNER_EXCEPTION);
		event.setExtras(String.valueOf(responseCode), exception.getMessage());
		return event;
	}

	@Override
	public void writeJson(JsonObject json) {
		// Nests the fields under the "irq" key as "rsn" (the reason's numeric code, -1 to 2), "ts"
		// and, only when extras exist, "ext".
		JsonObject obj = new JsonObject();
		obj.putLong("rsn", owner.getCode());
		obj.putTimestamp("ts", timestamp);
		if (extras != null && extras.length > 0) {
			obj.putCollection("ext", Arrays.asList(extras));
		}
		json.putObject("irq", obj);
	}
}
