/*
 * Call-duration limit: adds a call direction, a limit, an offset and a TimeAligner tariff to
 * UsageLimit, storing them under dir, limit, off, tf and tn. UsageLimitManager passes the first
 * voice limit's tariff to the usage loader and compares durations against getRemaining.
 */
package app.datalimit;

import app.core.CoreMediator;
import usage.stats.TimeAligner;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceLimit extends UsageLimit {

	public enum VoiceDirection {
		MO, MT, SUMOF
	}

	/**
	 * A missing dir key reads as 0, which is MO.
	 */
	private VoiceDirection direction = VoiceDirection.MO;

	private TimeAligner tariff = new TimeAligner();
	private long limit = -1;
	private long offset = 0;

	public VoiceLimit() {
		super();
		this.type = LimitType.VOICE;
	}
	
	@Override
	void fromJson(JSONObject json) {
		super.fromJson(json);
		if (json != null) {
			direction = VoiceDirection.values()[json.optInt("dir")];
			limit = json.optLong("limit");
			offset  = json.optLong("off");
			// The tariff's first step and step size round-trip through tf and tn; missing keys
			// read as 0.
			if (tariff != null) {
				tariff.setFirstStep(json.optInt("tf"));
				tariff.setStepSize(json.optInt("tn"));
			}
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
			if (tariff != null) {
				json.put("tf", tariff.getFirstStep());
				json.put("tn", tariff.getStepSize());
			}
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
	}
	
	public TimeAligner getTariff() {
		return tariff;
	}
	
	public long getLimit() {
		return limit;
	}

	public long getRemaining() {
		return Math.max(limit - offset, 0);
	}

	public VoiceDirection getDirection() {
		return direction;
	}

}
