/*
 * SMS-count limit: adds a sent, received or both direction, a limit and an offset to UsageLimit,
 * and stores them under dir, limit and off. UsageLimitManager compares message counts against
 * getRemaining.
 */
package app.datalimit;

import app.core.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLimit extends UsageLimit {

	public enum SmsDirection {
		SENT, RECEIVED, SUMOF
	}

	private SmsDirection direction = SmsDirection.SENT;

	private long limit = -1;
	private long offset = 0;

	public SmsLimit() {
		super();
		this.type = LimitType.SMS;
	}
	
	@Override
	void fromJson(JSONObject json) {
		super.fromJson(json);
		if (json != null) {
			// A missing dir key reads as 0, which is SENT.
			direction = SmsDirection.values()[json.optInt("dir")];
			// An absent limit key reads as 0, and isExhausted then reports the limit as exhausted.
			limit = json.optLong("limit");
			offset = json.optLong("off");
		}
	}

	@Override
	public boolean isExhausted() {
		return limit == 0;
	}

	@Override
	public void reset() {
		offset = 0;
	}

	@Override
	void toJson() {
		super.toJson();
		try {
			json.put("dir", direction.ordinal());
			json.put("limit", limit);
			json.put("off", offset);
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
	}

	public long getRemaining() {
		return Math.max(limit - offset, 0);
	}

	public long getLimit() {
		return limit;
	}

	public SmsDirection getDirection() {
		return direction;
	}
}
