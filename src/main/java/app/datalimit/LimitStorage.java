/*
 * Persists the three kinds of usage limits as JSON array strings in app preferences, one string
 * per kind. Each load parses the stored string, creates a fresh limit per element and fills it
 * through fromJson. Each save has every limit rebuild its json field through toJson and collects
 * those objects into one array. UsageLimitManager calls the loads in refreshLists and the saves
 * after an evaluation changed something.
 */
package app.datalimit;

import app.core.CoreMediator;
import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LimitStorage {

	// ----------------------------------------------------------------------
	// limits loading
	// ----------------------------------------------------------------------

	List<DataLimit> loadDataLimits() {
		// If an element is not a JSON object, getJSONObject throws and the list keeps only the
		// limits parsed before it.
		List<DataLimit> list = new ArrayList<DataLimit>();
		JSONArray array = parseJsonArray(AppPrefs.getLimitsData());
		try {
			list = new ArrayList<DataLimit>();
			for (int i = 0; i < array.length(); i++) {
				DataLimit limit = new DataLimit();
				limit.fromJson(array.getJSONObject(i));
				list.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
		return list;
	}

	/**
	 * Same scheme as loadDataLimits applied to the SMS string; an empty or unparseable string
	 * yields an empty list.
	 */
	List<SmsLimit> loadSmsLimits() {
		ArrayList<SmsLimit> list = new ArrayList<SmsLimit>();
		
		JSONArray array = parseJsonArray(AppPrefs.getLimitsSms());
		
		try {
			list = new ArrayList<SmsLimit>();
			for (int i = 0; i < array.length(); i++) {
				SmsLimit limit = new SmsLimit();
				limit.fromJson(array.getJSONObject(i));
				list.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
		
		return list;
	}

	List<VoiceLimit> loadVoiceLimits() {
		ArrayList<VoiceLimit> list = new ArrayList<VoiceLimit>();
		
		JSONArray array = parseJsonArray(AppPrefs.getLimitsVoice());
		
		try {
			list = new ArrayList<VoiceLimit>();
			for (int i = 0; i < array.length(); i++) {
				VoiceLimit limit = new VoiceLimit();
				limit.fromJson(array.getJSONObject(i));
				list.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
		
		return list;
	}

	// ----------------------------------------------------------------------
	// limits saving
	// ----------------------------------------------------------------------

	void saveDataLimits(List<DataLimit> limits) {
		// A null or empty list writes nothing, so the previously stored string stays in place.
		if ( limits != null && !limits.isEmpty() ) {
			JSONArray array = new JSONArray();
			for (DataLimit limit : limits) {
				// toJson must run first because it replaces limit.json, and that field is what
				// goes into the array.
				limit.toJson();
				array.put(limit.json);
			}
			AppPrefs.setLimitsData(array.toString());
		}
	}

	void saveVoiceLimits(List<VoiceLimit> limits) {
		if ( limits != null && !limits.isEmpty() ) {
			JSONArray array = new JSONArray();
			for (VoiceLimit limit : limits) {
				limit.toJson();
				array.put(limit.json);
			}
			AppPrefs.setLimitsVoice(array.toString());
		}
	}

	public void saveSmsLimits(List<SmsLimit> limits) {
		if ( limits != null && !limits.isEmpty() ) {
			JSONArray array = new JSONArray();
			for (SmsLimit limit : limits) {
				limit.toJson();
				array.put(limit.json);
			}
			AppPrefs.setLimitsSms(array.toString());
		}
	}

	// ----------------------------------------------------------------------
	// json parsing
	// ----------------------------------------------------------------------

	private JSONArray parseJsonArray(String json) {
		// Starts as an empty array, so null, empty or malformed input all give zero elements and
		// the callers' loops do nothing.
		JSONArray array = new JSONArray();

		if (json != null && json.length() > 0) {
			try {
				array = new JSONArray(json);
			} catch (JSONException e) {
				CoreMediator.logException(e);
			}
		}

		return array;
	}

}
