/*
 * Data-volume limit: adds a traffic direction, a connection type, a limit and an offset to the
 * common UsageLimit fields, and stores them under the JSON keys dir, con, lim and off.
 * UsageLimitManager reads getRemaining, the direction and the connection to compare byte counts
 * against it, and calls reset when a period rolls over.
 */
package app.datalimit;

import app.core.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLimit extends UsageLimit {
	
	public enum DataDirection {
		RX, TX, SUMOF
	}
	
	public enum DataConnection {
		MOBILE, WIFI
	}
	
	private DataDirection direction = DataDirection.SUMOF;
	private DataConnection connection = DataConnection.MOBILE;
	
	private long limit = -1;
	private long offset = 0;

	public DataLimit() {
		super();
		this.type = LimitType.DATA;
	}
	
	@Override
	void fromJson(JSONObject json) {
		super.fromJson(json);
		if (json != null) {
			// Missing dir or con keys read as 0, which gives RX and MOBILE rather than the field
			// defaults.
			direction = DataDirection.values()[json.optInt("dir")];
			connection = DataConnection.values()[json.optInt("con")];
			limit = json.optLong("lim", -1);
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
			json.put("con", connection.ordinal());
			json.put("lim", limit);
			json.put("off", offset);
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
	}

	public long getRemaining() {
		// Example: lim 1000 and off 300 give 700; an offset above the limit clamps the result to
		// 0.
		return Math.max(limit - offset, 0);
	}

	public long getLimit() {
		return limit;
	}
	
	public DataDirection getDirection() {
		return direction;
	}
	
	public DataConnection getConnection() {
		return connection;
	}

}
