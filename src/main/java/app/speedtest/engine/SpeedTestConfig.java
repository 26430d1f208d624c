/*
 * Holds speed test settings as keyed entries in a PropertyBag. Each typed getter supplies a
 * default when its key is unset, and each setter stores its value under the same key. toJson
 * snapshots every getter into a JSONObject with booleans written as 1 or 0, and applyJson reads
 * that same shape back, so the two round-trip. Each key string appears in the getter, the setter,
 * toJson and applyJson, and all four must match; a mismatch silently yields the default instead of
 * the stored value. copy and clone both go through copyConfig.
 */
package app.speedtest.engine;

import android.annotation.SuppressLint;

import app.core.CoreMediator;
import app.speedtest.video.VideoQuality;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.PropertyBag;

import org.json.JSONObject;

public class SpeedTestConfig extends PropertyBag {
	/**
	 * Fallback list of web page entries. getWebPages returns it when the key is unset, and
	 * applyJson stores it when reading the array fails.
	 */
	private static final String[] defaultPages = { "testpage_km","testpage","testpage_k" };
	/**
	 * Evaluated once at class initialisation from the HD quality constant. It is the default in
	 * getVideoRes and the fallback in applyJson.
	 */
	private static final int defaultVideoRes = VideoQuality.HD.getValue();
	/**
	 * Single-entry fallback for getUrls and for a failed read of the URL array in applyJson.
	 */
	private static final String[] defaultUrls = { "0;;;" };
	
	// default flags
	public boolean isStoreToDb() { return getBoolean("tm.core.st.flag.storetodb", true); }
	/**
	 * Every flag below defaults to false until it is set, unlike storetodb above, which defaults
	 * to true.
	 */
	public boolean isForcedWeb() { return getBoolean("tm.core.st.flag.forcedweb", false); }
	public boolean isDl() { return getBoolean("tm.core.st.flag.dl", false); }
	public boolean isUl() { return getBoolean("tm.core.st.flag.ul", false); }
	public boolean isHttPing() { return getBoolean("tm.core.st.flag.httping", false); }
	public boolean isPing() { return getBoolean("tm.core.st.flag.ping", false); }
	public boolean isWeb() { return getBoolean("tm.core.st.flag.web", false); }
	public boolean isVideo() { return getBoolean("tm.core.st.flag.video", false); }
	public boolean isPingGateway() { return getBoolean("tm.core.st.flag.pinggetway", false); }
	public boolean isExitOnError() { return getBoolean("tm.core.st.flag.exitonerror", false); }
	public boolean isFeedback() { return getBoolean("tm.core.st.flag.feedback", false); }
	public boolean isGuiOpt() { return getBoolean("tm.core.st.flag.guiopt", false); }
	
	/**
	 * Defaults to manual when no type name is stored.
	 */
	public String getTypeName() { return getString("tm.core.st.typename", "manual"); }
	public int getConfigVersion() { return getInt("tm.core.st.cfgver", 1); }

	/**
	 * Defaults to true, as do storetodb, run.roaming and skip; every other boolean in this class
	 * defaults to false.
	 */
	public boolean isStart() { return getBoolean("tm.core.st.start", true); }

	public int getTputMethod() { return getInt("tm.core.st.tput.method", 1); }

	// fill data to json
	public JSONObject toJson() {
		// Builds a fresh object on every call. Each getter falls back to its default, so every key
		// is written even if it was never set, and the result is a full snapshot rather than only
		// the stored entries.
		JSONObject jobj = new JSONObject();
		
		try {
			// Booleans are written as 1 or 0, the form applyJson expects. A JSON true or false
			// would read back as false there, because optInt does not read a JSON boolean as 1.
			jobj.put("tm.core.st.flag.storetodb", isStoreToDb()?1:0);
			jobj.put("tm.core.st.flag.forcedweb", isForcedWeb()?1:0);
			jobj.put("tm.core.st.flag.dl", isDl()?1:0);
			jobj.put("tm.core.st.flag.ul", isUl()?1:0);
			jobj.put("tm.core.st.flag.httping", isHttPing()?1:0);
			jobj.put("tm.core.st.flag.ping", isPing()?1:0);
			jobj.put("tm.core.st.flag.web", isWeb()?1:0);
			jobj.put("tm.core.st.flag.video", isVideo()?1:0);
			jobj.put("tm.core.st.flag.pinggetway", isPingGateway()?1:0);
			jobj.put("tm.core.st.flag.exitonerror", isExitOnError()?1:0);
			jobj.put("tm.core.st.flag.feedback", isFeedback()?1:0);
			jobj.put("tm.core.st.flag.guiopt", isGuiOpt()?1:0);
			
			jobj.put("tm.core.st.typename", getTypeName());
			jobj.put("tm.core.st.cfgver", getConfigVersion());
			
			jobj.put("tm.core.st.start", isStart()?1:0);
			
			// String arrays are converted through ByteUtils.toJsonArray, and applyJson reads them
			// back with ByteUtils.optStringArray.
			jobj.put("core.st.webpages", ByteUtils.toJsonArray(getWebPages()));
			jobj.put("core.st.webpages.jsenable", isWebJsEnable()?1:0);
			jobj.put("core.st.dbsize", getDbSize());
			
			jobj.put("core.st.urls", ByteUtils.toJsonArray(getUrls()));
	
			jobj.put("core.st.ping.http.url", getHttpUrl());
			jobj.put("core.st.ping.icmp.url", getIcmpUrl());
			jobj.put("core.st.ping.icmp.params", getIcmpParams());

			jobj.put("core.st.video.res", getVideoRes());
			
			jobj.put("tm.core.st.tput.method", getTputMethod());
			
			jobj.put("core.st.dl.streams", getDlStreams());
			jobj.put("core.st.ul.streams", getUlStreams());
	
			jobj.put("core.st.dl.file.wifi", getDlFileWifi());
			jobj.put("core.st.dl.file.cell.4g", getDlFileCell4g());
			jobj.put("core.st.dl.file.cell.etc", getDlFileCellEtc());
			
			jobj.put("core.st.dl.mb.max.wifi", getDlMbMaxWifi());
			jobj.put("core.st.dl.mb.max.cell.4g", getDlMbMaxCell4g());
			jobj.put("core.st.dl.mb.max.cell.etc", getDlMbMaxCellEtc());
	
			jobj.put("core.st.ul.mb.max.wifi", getUlMbMaxWifi());
			jobj.put("core.st.ul.mb.max.cell.4g", getUlMbMaxCell4g());
			jobj.put("core.st.ul.mb.max.cell.etc", getUlMbMaxCellEtc());

			jobj.put("core.st.auto.uleval", getAutoUlEval());
			jobj.put("core.st.auto.pingeval", getAutoPingEval());
			jobj.put("core.st.auto.webeval", getAutoWebEval());
			jobj.put("core.st.auto.videoeval", getAutoVideoEval());
			
			jobj.put("tm.core.st.run.roaming", isRunRoaming()?1:0);
			
			jobj.put("core.st.video.url", getVideoUrl());
			jobj.put("core.st.video.title", getVideoTitle());
			jobj.put("core.st.video.yt", isVideoYt()?1:0);
			jobj.put("core.st.video.dur", getVideoDur());
			
			jobj.put("tm.core.st.iad.tae", isIadTae()?1:0);
			
			jobj.put("core.st.web.cust.ea", isWebCustEa()?1:0);
			jobj.put("core.st.web.cust", getWebCust());
			
			jobj.put("tm.core.st.skip", isSkip()?1:0);
		} catch (Exception e) {
			// Any exception from a put or conversion is logged and the method still returns, so
			// the object holds only the keys written before the failing call.
			CoreMediator.logException(e);
		}

		return jobj;
	}
	
	// core contract
	public String[] getWebPages() { return getStringArray("core.st.webpages", defaultPages); }
	public boolean isWebJsEnable() { return getBoolean("core.st.webpages.jsenable", false); }
	public String getWebCust() { return getString("core.st.web.cust", ""); }
	public boolean isWebCustEa() { return getBoolean("core.st.web.cust.ea", false); }
	public int getDbSize() { return getInt("core.st.dbsize", 100); }
	
	public String[] getUrls() { return getStringArray("core.st.urls", defaultUrls); }
	
	/**
	 * Ping targets and ICMP parameters default to fixed strings. The ICMP parameters are stored
	 * and returned as one string and are not split here.
	 */
	public String getHttpUrl() { return getString("core.st.ping.http.url", "https://www.google.com/favicon.ico"); }
	public String getIcmpUrl() { return getString("core.st.ping.icmp.url", "www.google.com"); }
	public String getIcmpParams() { return getString("core.st.ping.icmp.params", "-c 5 -w 10"); }
	
	/**
	 * Stream counts default to 2 each, for download and for upload.
	 */
	public int getDlStreams() { return getInt("core.st.dl.streams", 2); }
	public int getUlStreams() { return getInt("core.st.ul.streams", 2); }
	
	/**
	 * Download file paths are kept separately for wifi, 4g cellular and other cellular; the two
	 * cellular defaults are the same path.
	 */
	public String getDlFileWifi() { return getString("core.st.dl.file.wifi", "/testfolder/testvec_100M.bin"); }
	public String getDlFileCell4g() { return getString("core.st.dl.file.cell.4g", "/testfolder/testvec_25600.bin"); }
	public String getDlFileCellEtc() { return getString("core.st.dl.file.cell.etc", "/testfolder/testvec_25600.bin"); }

	/**
	 * Size caps are kept per network kind as ints. On download the defaults are 100 for wifi and
	 * 50 for both cellular kinds; on upload below they are 100 and 25.
	 */
	public int getDlMbMaxWifi() { return getInt("core.st.dl.mb.max.wifi", 100); }
	public int getDlMbMaxCell4g() { return getInt("core.st.dl.mb.max.cell.4g", 50); }
	public int getDlMbMaxCellEtc() { return getInt("core.st.dl.mb.max.cell.etc", 50); }
	
	public int getUlMbMaxWifi() { return getInt("core.st.ul.mb.max.wifi", 100); }
	public int getUlMbMaxCell4g() { return getInt("core.st.ul.mb.max.cell.4g", 25); }
	public int getUlMbMaxCellEtc() { return getInt("core.st.ul.mb.max.cell.etc", 25); }

	/**
	 * Each value is stored as a long and stays at -1 until it is set or applied.
	 */
	public long getAutoUlEval() { return getLong("core.st.auto.uleval", -1); }
	public long getAutoPingEval() { return getLong("core.st.auto.pingeval", -1); }
	public long getAutoWebEval() { return getLong("core.st.auto.webeval", -1); }
	public long getAutoVideoEval() { return getLong("core.st.auto.videoeval", -1); }
	
	public boolean isRunRoaming() { return getBoolean("tm.core.st.run.roaming", true); }
	
	/**
	 * Defaults to the HD value captured in defaultVideoRes.
	 */
	public int getVideoRes() { return getInt("core.st.video.res", defaultVideoRes); }
	public String getVideoUrl() { return getString("core.st.video.url", ""); }
	public String getVideoTitle() { return getString("core.st.video.title", ""); }
	public boolean isVideoYt() { return getBoolean("core.st.video.yt", false); }
	/**
	 * The default 30*1000 evaluates to 30000, which is stored and read back as a long.
	 */
	public long getVideoDur() { return getLong("core.st.video.dur", 30*1000); }
	
	public boolean isIadTae() { return getBoolean("tm.core.st.iad.tae", false); }

	public boolean isSkip() { return getBoolean("tm.core.st.skip", true); }
	// setters
	public void setStoreToDb(boolean en) { put("tm.core.st.flag.storetodb", en); }
	/**
	 * Each setter overwrites the entry under the key its getter reads, with no range or null
	 * checks. The value set here is what the next toJson writes.
	 */
	public void setForcedWeb(boolean en) { put("tm.core.st.flag.forcedweb", en); }
	public void setDl(boolean en) { put("tm.core.st.flag.dl", en); }
	public void setUl(boolean en) { put("tm.core.st.flag.ul", en); }
	public void setHttPing(boolean en) { put("tm.core.st.flag.httping", en); }
	public void setPing(boolean en) { put("tm.core.st.flag.ping", en); }
	public void setWeb(boolean en) { put("tm.core.st.flag.web", en); }
	public void setVideo(boolean en) { put("tm.core.st.flag.video", en); }
	public void setPingGateway(boolean en) { put("tm.core.st.flag.pinggetway", en); }
	public void setExitOnError(boolean en) { put("tm.core.st.flag.exitonerror", en); }
	public void setFeedback(boolean en) { put("tm.core.st.flag.feedback", en); }
	public void setGuiOpt(boolean en) { put("tm.core.st.flag.guiopt", en); }
	
	public void setTypeName(String typeName) { put("tm.core.st.typename", typeName); }
	public void setConfigVersion(int cfgver) { put("tm.core.st.cfgver", cfgver); }

	public void setStart(boolean en) { put("tm.core.st.start", en); }

	public void setTputMethod(int method) { put("tm.core.st.tput.method", method); }
	
	// core contract
	public void setWebPages(String[] urls) { put("core.st.webpages", urls); }
	public void setWebJsEnable(boolean en) { put("core.st.webpages.jsenable", en); }
	public void setWebCust(String cust) { put("core.st.web.cust", cust); }
	public void setWebCustEa(boolean en) { put("core.st.web.cust.ea", en); }
	public void setDbSize(int size) { put("core.st.dbsize", size); }
	
	public void setUrls(String[] urls) { put("core.st.urls", urls); }
	
	public void setHttpUrl(String url) { put("core.st.ping.http.url", url); }
	public void setIcmpUrl(String url) { put("core.st.ping.icmp.url", url); }
	public void setIcmpParams(String params) { put("core.st.ping.icmp.params", params); }
	
	public void setDlStreams(int cnt) { put("core.st.dl.streams", cnt); }
	public void setUlStreams(int cnt) { put("core.st.ul.streams", cnt); }
	
	public void setDlFileWifi(String url) { put("core.st.dl.file.wifi", url); }
	public void setDlFileCell4g(String url) { put("core.st.dl.file.cell.4g", url); }
	public void setDlFileCellEtc(String url) { put("core.st.dl.file.cell.etc", url); }

	public void setDlMbMaxWifi(int size) { put("core.st.dl.mb.max.wifi", size); }
	public void setDlMbMaxCell4g(int size) { put("core.st.dl.mb.max.cell.4g", size); }
	public void setDlMbMaxCellEtc(int size) { put("core.st.dl.mb.max.cell.etc", size); }
	
	public void setUlMbMaxWifi(int size) { put("core.st.ul.mb.max.wifi", size); }
	public void setUlMbMaxCell4g(int size) { put("core.st.ul.mb.max.cell.4g", size); }
	public void setUlMbMaxCellEtc(int size) { put("core.st.ul.mb.max.cell.etc", size); }

	public void setAutoUlEval(long eval) { put("core.st.auto.uleval", eval); }
	public void setAutoPingEval(long eval) { put("core.st.auto.pingeval", eval); }
	public void setAutoWebEval(long eval) { put("core.st.auto.webeval", eval); }
	public void setAutoVideoEval(long eval) { put("core.st.auto.videoeval", eval); }
	
	public void setRunRoaming(boolean en) { put("tm.core.st.run.roaming", en); }
	
	public void setVideoRes(int res) { put("core.st.video.res", res); }
	public void setVideoUrl(String url) { put("core.st.video.url", url); }
	public void setVideoTitle(String title) { put("core.st.video.title", title); }
	public void setVideoYt(boolean en) { put("core.st.video.yt", en); } 
	public void setVideoDur(long dur) { put("core.st.video.dur", dur); }
	
	public void setIadTae(boolean en) { put("tm.core.st.iad.tae", en); }
	public void setSkip(boolean en) { put("tm.core.st.skip", en); }

	/**
	 * Merges a JSON object over the current settings. A key that is present replaces the stored
	 * value, and a key that is absent leaves it unchanged, so feeding one config's toJson output
	 * into another copies every setting. The opt* fallbacks apply only when a key is present but
	 * its value cannot be read as the requested type.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void applyJson(JSONObject jobj) {
		try {
			// A null or empty object applies nothing and leaves every setting as it was.
			if(jobj != null && jobj.length() > 0) {
				
				if(jobj.has("tm.core.st.flag.storetodb")) {
					// Only a value that optInt reads as exactly 1 turns a flag on. Example: a
					// value of 1 enables the flag, while 2, 0, a JSON boolean or a non-numeric
					// string all give false.
					setStoreToDb(jobj.optInt("tm.core.st.flag.storetodb", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.forcedweb")) {
					setForcedWeb(jobj.optInt("tm.core.st.flag.forcedweb", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.dl")) {
					setDl(jobj.optInt("tm.core.st.flag.dl", 0) == 1 ? true : false);
				}
	
				if(jobj.has("tm.core.st.flag.ul")) {
					setUl(jobj.optInt("tm.core.st.flag.ul", 0) == 1 ? true : false);
				}
	
				if(jobj.has("tm.core.st.flag.httping")) {
					setHttPing(jobj.optInt("tm.core.st.flag.httping", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.ping")) {
					setPing(jobj.optInt("tm.core.st.flag.ping", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.web")) {
					setWeb(jobj.optInt("tm.core.st.flag.web", 0) == 1 ? true : false);
				}
	
				if(jobj.has("tm.core.st.flag.video")) {
					setVideo(jobj.optInt("tm.core.st.flag.video", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.pinggetway")) {
					setPingGateway(jobj.optInt("tm.core.st.flag.pinggetway", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.exitonerror")) {
					setExitOnError(jobj.optInt("tm.core.st.flag.exitonerror", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.feedback")) {
					setFeedback(jobj.optInt("tm.core.st.flag.feedback", 0) == 1 ? true : false);
				}
				
				if(jobj.has("tm.core.st.flag.guiopt")) {
					setGuiOpt(jobj.optInt("tm.core.st.flag.guiopt", 0) == 1 ? true : false);
				}
				
				// A present but non-string value is converted by optString rather than rejected,
				// so the number 7 becomes the type name 7.
				if(jobj.has("tm.core.st.typename")) {
					setTypeName(jobj.optString("tm.core.st.typename", "manual"));
				}
				
				if(jobj.has("tm.core.st.cfgver")) {
					setConfigVersion(jobj.optInt("tm.core.st.cfgver", 1));
				}
				
				if(jobj.has("tm.core.st.start")) {
					setStart(jobj.optInt("tm.core.st.start", 0) == 1 ? true : false);
				}
				
				if(jobj.has("core.st.webpages")) {
					// A failure while reading the array resets the pages to the defaults instead of
					// keeping the previous list.
					try { setWebPages(ByteUtils.optStringArray(jobj, "core.st.webpages", defaultPages));
						} catch(Exception e) { setWebPages(defaultPages); }
				}
				
				// If reading this flag throws, it falls back to false, like the page list above.
				// Keys without such a guard pass any exception to the outer catch.
				if(jobj.has("core.st.webpages.jsenable")) {
					try { setWebJsEnable(jobj.optInt("core.st.webpages.jsenable", 0) == 1 ? true : false);
						} catch(Exception e) { setWebJsEnable(false); }
				}
				
				// Example: the string abc is not a number, so optInt returns the fallback 100.
				if(jobj.has("core.st.dbsize")) {
					setDbSize(jobj.optInt("core.st.dbsize", 100));
				}
				
				// On failure the URL list resets to defaultUrls, the same rule as the page list
				// above.
				if(jobj.has("core.st.urls")) {
					try { setUrls(ByteUtils.optStringArray(jobj, "core.st.urls", null));
						} catch(Exception e) { setUrls(defaultUrls); }
				}
	
				if(jobj.has("tm.core.st.tput.method")) {
					setTputMethod(jobj.optInt("tm.core.st.tput.method", 1));
				}
				
				if(jobj.has("core.st.dl.streams")) {
					setDlStreams(jobj.optInt("core.st.dl.streams", 2));
				}
				
				if(jobj.has("core.st.ul.streams")) {
					setUlStreams(jobj.optInt("core.st.ul.streams", 2));
				}
				
				if(jobj.has("core.st.dl.file.wifi")) {
					setDlFileWifi(jobj.optString("core.st.dl.file.wifi", "/testfolder/testvec_100M.bin"));
				}
	
				if(jobj.has("core.st.dl.file.cell.4g")) {
					setDlFileCell4g(jobj.optString("core.st.dl.file.cell.4g", "/testfolder/testvec_25600.bin"));
				}
	
				if(jobj.has("core.st.dl.file.cell.etc")) {
					setDlFileCellEtc(jobj.optString("core.st.dl.file.cell.etc", "/testfolder/testvec_25600.bin"));
				}
	
				if(jobj.has("core.st.dl.mb.max.wifi")) {
					setDlMbMaxWifi(jobj.optInt("core.st.dl.mb.max.wifi", 100));
				}
	
				if(jobj.has("core.st.dl.mb.max.cell.4g")) {
					setDlMbMaxCell4g(jobj.optInt("core.st.dl.mb.max.cell.4g", 50));
				}
	
				if(jobj.has("core.st.dl.mb.max.cell.etc")) {
					setDlMbMaxCellEtc(jobj.optInt("core.st.dl.mb.max.cell.etc", 50));
				}
	
				if(jobj.has("core.st.ul.mb.max.wifi")) {
					setUlMbMaxWifi(jobj.optInt("core.st.ul.mb.max.wifi", 100));
				}
	
				if(jobj.has("core.st.ul.mb.max.cell.4g")) {
					setUlMbMaxCell4g(jobj.optInt("core.st.ul.mb.max.cell.4g", 25));
				}
	
				if(jobj.has("core.st.ul.mb.max.cell.etc")) {
					setUlMbMaxCellEtc(jobj.optInt("core.st.ul.mb.max.cell.etc", 25));
				}
	
				if(jobj.has("core.st.ping.http.url")) {
					setHttpUrl(jobj.optString("core.st.ping.http.url", "https://www.google.com/favicon.ico"));
				}
	
				if(jobj.has("core.st.ping.icmp.url")) {
					setIcmpUrl(jobj.optString("core.st.ping.icmp.url", "www.google.com"));
				}
				
				if(jobj.has("core.st.ping.icmp.params")) {
					setIcmpParams(jobj.optString("core.st.ping.icmp.params", "-c 5 -w 10"));
				}
				
				// An unreadable value falls back to defaultVideoRes, the same HD value the getter
				// uses.
				if(jobj.has("core.st.video.res")) {
					setVideoRes(jobj.optInt("core.st.video.res", defaultVideoRes));
				}
				
				// Values are read as longs, so numbers beyond the int range are kept whole.
				if(jobj.has("core.st.auto.uleval")) {
					setAutoUlEval(jobj.optLong("core.st.auto.uleval", -1));
				}
	
				if(jobj.has("core.st.auto.pingeval")) {
					setAutoPingEval(jobj.optLong("core.st.auto.pingeval", -1));
				}
	
				if(jobj.has("core.st.auto.webeval")) {
					setAutoWebEval(jobj.optLong("core.st.auto.webeval", -1));
				}
	
				if(jobj.has("core.st.auto.videoeval")) {
					setAutoVideoEval(jobj.optLong("core.st.auto.videoeval", -1));
				}
	
				if(jobj.has("tm.core.st.run.roaming")) {
					// optInt without a fallback yields 0 for an unreadable value, which turns the
					// flag off.
					setRunRoaming(jobj.optInt("tm.core.st.run.roaming") == 1);
				}
	
				if(jobj.has("tm.core.st.iad.tae")) {
					setIadTae(jobj.optInt("tm.core.st.iad.tae") == 1);
				}
				
				if(jobj.has("core.st.video.url")) {
					setVideoUrl(jobj.optString("core.st.video.url", ""));
				}
	
				if(jobj.has("core.st.video.title")) {
					setVideoTitle(jobj.optString("core.st.video.title", ""));
				}
	
				if(jobj.has("core.st.video.yt")) {
					setVideoYt(jobj.optInt("core.st.video.yt") == 1);
				}
	
				// An unreadable value falls back to 30000, matching the getter default.
				if(jobj.has("core.st.video.dur")) {
					setVideoDur(jobj.optLong("core.st.video.dur", 30*1000));
				}

				if(jobj.has("core.st.web.cust.ea")) {
					setWebCustEa(jobj.optInt("core.st.web.cust.ea") == 1);
				}
				
				if(jobj.has("core.st.web.cust")) {
					setWebCust(jobj.optString("core.st.web.cust", ""));
				}
				
				// When the key is absent the stored value stays, and if none was ever stored,
				// isSkip keeps returning true.
				if(jobj.has("tm.core.st.skip")) {
					setSkip(jobj.optInt("tm.core.st.skip") == 1);
				}
				
			}
			
		} catch(Exception e) {
			// An exception stops the merge midway and is only logged. Keys handled before it keep
			// their new values, and later keys keep their old ones.
			CoreMediator.logException(e);
		}
	}

	/**
	 * copy and clone both route through copyConfig, so either call returns a SpeedTestConfig.
	 */
	@Override
	public PropertyBag copy() throws CloneNotSupportedException {
		return copyConfig();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyConfig();
	}

	/**
	 * The cast relies on PropertyBag.copy producing an instance of this class; if it returns a
	 * plain PropertyBag, the cast throws ClassCastException.
	 */
	public SpeedTestConfig copyConfig() throws CloneNotSupportedException {
		return (SpeedTestConfig) super.copy();
	}

}
