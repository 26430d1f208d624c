/*
 * Keeps InfoProviders keyed by their app name and answers lookups for each provider's report
 * writer and app version. Every public method is synchronized on the registry.
 */
package com.tm.netperform;

import app.core.InfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageRegistry {
	
	private Map<String, InfoProvider> messages = new HashMap<String, InfoProvider>();

	public synchronized void register(InfoProvider provider){
    // A provider needs both a name and a version, because the name is the key and the version is
    // returned by getHeader.
    if(provider == null || provider.getAppName() == null || provider.getAppVersion() == null) {
      throw new NullPointerException("Supplied message must be non-null and provide non-null tag and header!");
    }

		// The first provider registered under a name wins. A later provider with the same name is
		// silently ignored.
		putIfAbsent(provider.getAppName(), provider);
	}
	
	public synchronized InfoProvider.TextSink getType(String tag){
		if(messages.containsKey(tag)){
			return messages.get(tag).getReportWriter();
		}
		
		// Returns null for an unknown tag, while getHeader returns "" for an unknown tag.
		return null;
	}

  private void putIfAbsent(String tag, InfoProvider provider) {
    if (!messages.containsKey(tag)) {
      messages.put(tag, provider);
    }
  }

  public synchronized String getHeader(String tag){
		if(messages.containsKey(tag)){
			return messages.get(tag).getAppVersion();
		}
		
		return "";
	}

  public synchronized List<InfoProvider> getAll(){
    // Returns a copy of the values, so callers can iterate over it while other threads register
    // providers.
    return new ArrayList<InfoProvider>(messages.values());
  }

}
