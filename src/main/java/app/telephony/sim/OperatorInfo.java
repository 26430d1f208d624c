/*
 * Holds one mobile operator identity: source type, MCC, MNC, operator code, name and country. The
 * setters can be chained, and setOperatorCode also parses MCC and MNC out of the code string.
 * toJson and fromJson round-trip the fields under short keys. Equality and hashing rest on the
 * strings and the type, not on the numeric codes.
 */
package app.telephony.sim;

import app.core.CoreMediator;

import com.tm.netperform.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Current mobile network operator information
 */
public class OperatorInfo {
	
	public enum NetworkType {
		UNKNOWN(-1),
		SIM(0),
		NETWORK(1);

		private final int code;

		private NetworkType(int code) {
			this.code = code;
		}

		/**
		 * Any code other than 0 or 1, including -1, maps to UNKNOWN.
		 */
		public static NetworkType fromCode(int code) {
			switch (code) {
				case 0:
					return SIM;
				case 1:
					return NETWORK;
				default:
					return UNKNOWN;
			}
		}

		public int getCode() {
			return code;
		}
	}
	
	private NetworkType type = NetworkType.UNKNOWN;
	/**
	 * -1 marks an unknown value; isValid() requires mcc above 0 and mnc at least 0.
	 */
	private int mcc = -1;
	private int mnc = -1;
	private String operatorCode = "";
	private String operatorName = "";
	private String countryCode = "";
	
	
	public OperatorInfo() {}

	public OperatorInfo(NetworkType type) {
		
		this.type = type;
	}	

	/**
	 * The first three characters become the MCC and the rest the MNC, so "26201" gives 262 and 1.
	 * Strings shorter than four characters change nothing. If the MNC part is not numeric, the MCC
	 * is still updated and the MNC keeps its old value.
	 */
	private void parseMccMnc(String mccmnc) {
		
		try {
			if(mccmnc != null && (mccmnc.length()) >= 4) {
				mcc = Integer.parseInt(mccmnc.substring(0, 3));
				mnc = Integer.parseInt(mccmnc.substring(3));
			}
		}
		catch(Exception ex) {
			Logger.error(OperatorInfo.class.getSimpleName(), ex);
		}
	}
	
	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public String getOperatorCode() {
		// Built from both parts when no code is stored and both parts are valid. Leading zeros
		// of the MNC are lost there: 262 and 1 give "2621".
		if(operatorCode.isEmpty() && mcc > 0 && mnc >= 0) {
			return ""+mcc+mnc;
		}
		return operatorCode;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only when both objects have the same validity and their type, stored code, name
		// and country all match. mcc and mnc are not compared directly.
		OperatorInfo other = ((obj instanceof OperatorInfo) ? ((OperatorInfo)obj) : null );
		return (other != null && other.isValid() == isValid() && other.type.equals(type) && other.operatorCode.equals(operatorCode) &&
				other.operatorName.equals(operatorName) && other.countryCode.equals(countryCode));
	}
	
	public String getFormattedCode() {
		String out = "";
		// Pads a single-digit MNC to two digits: 262 and 1 give "26201", while 310 and 260 give
		// "310260". The result is empty while invalid.
		if(mcc > 0 && mnc >= 0) {
			out += String.valueOf(mcc);
			if(mnc < 10) {
				out += "0"+String.valueOf(mnc);
			}
			else {
				out += String.valueOf(mnc);	
			}
		}
		return out;
	}	
	
	public boolean isValid() {
		return (mcc > 0 && mnc >= 0);
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type.getCode());
			json.put("mcc", mcc);
			json.put("mnc", mnc);
			// getOperatorCode builds the code from mcc and mnc when none is stored.
			json.put("op", getOperatorCode());
			json.put("opName", operatorName);
			json.put("cc", countryCode);
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
		return json;
	}
	
	@Override
	public int hashCode() {
		// Uses the same type and string fields that equals compares, so equal objects get equal
		// hashes.
		int code = 1;
		code = (code * 2) + operatorCode.hashCode();
		code = (code * 3) + operatorName.hashCode();
		code = (code * 5) + countryCode.hashCode();
		code = (code * 7) + type.hashCode();
		return code;
	}
	
	public static OperatorInfo fromJson(String param) {
		// Missing or empty input yields an instance with type UNKNOWN and every field at its
		// default.
		OperatorInfo opinf = new OperatorInfo(NetworkType.UNKNOWN);
		if(param != null && param.length() > 0) {
			try {
				JSONObject json = new JSONObject(param);
				// Fields are set directly, so the MCC and MNC come from their own keys and are not
				// re-parsed from "op". Absent keys keep the defaults.
				opinf.type = NetworkType.fromCode(json.optInt("type", -1));
				opinf.mcc = json.optInt("mcc", -1);
				opinf.mnc = json.optInt("mnc", -1);
				opinf.operatorCode = json.optString("op", "");
				opinf.operatorName = json.optString("opName", "");
				opinf.countryCode = json.optString("cc", "");
			}
			catch(JSONException ex) {
				CoreMediator.logException(ex);
			}
		}
		return opinf;
	}
	
	/**
	 * Does not change the stored operator code; the code built by getOperatorCode follows the new
	 * value only while no code is stored.
	 */
	public OperatorInfo setMcc(int value) {
		
		mcc = value;
		return this;
	}
	
	public OperatorInfo setMnc(int value) {
		
		mnc = value;
		return this;
	}
	
	public OperatorInfo setOperatorCode(String value) {
		
		if(value == null) {
			return this;
		}
		operatorCode = value;
		// A non-null value always replaces the code, but the MCC and MNC change only when the new
		// value is long enough to parse.
		parseMccMnc(operatorCode);
		return this;
	}
	
	public OperatorInfo setOperatorName(String value) {
		
		if(value != null) {
			operatorName = value;
		}
		return this;
	}
	
	public OperatorInfo setCountryCode(String value) {
		
		if(value != null) {
			countryCode = value;
		}
		return this;
	}
}
