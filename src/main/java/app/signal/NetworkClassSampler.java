package app.signal;

import android.annotation.SuppressLint;

import app.net.NetworkTypes;
import app.net.info.Clock;
import app.prefs.AppPrefs;

import java.util.HashMap;

/**
 * Helper class to restrict the sampling of the signal level.
 * 
 * It stores the last signal level and timestamp, to allow
 * reproducing the histogram that would be conventionally 
 * recorded.
 */
public class NetworkClassSampler {

    private Integer lastLevel = null;
    private Long lastTimestamp = null;
    
    /**
     * Network classes are keyed by enum ordinal throughout.
     */
    private int currentNetworkClass = NetworkTypes.getGeneration(NetworkTypes.getNetworkType()).ordinal();
    private HashMap<Integer, SignalHistogram> samplesByClass = null;
    private HashMap<Integer, Boolean> enabledClasses = null;
    private HashMap<Integer, Long> countsByClass = null;
    private String storageKey = "";

    @SuppressLint("UseSparseArrays")
	public NetworkClassSampler(boolean flag_, String storageKey_) {
    	storageKey = storageKey_;
    	
    	enabledClasses = new HashMap<Integer, Boolean>(4);
    	enabledClasses.put(NetworkTypes.CellGeneration.CLASS_2G.ordinal(), flag_);
    	enabledClasses.put(NetworkTypes.CellGeneration.CLASS_3G.ordinal(), flag_);
    	enabledClasses.put(NetworkTypes.CellGeneration.CLASS_4G.ordinal(), flag_);
    	enabledClasses.put(NetworkTypes.CellGeneration.UNKNOWN.ordinal(), flag_);
    	// Stored flags override the constructor default, but only for the four known classes.
    	loadEnabledFlags();
    	
    	samplesByClass = new HashMap<Integer, SignalHistogram>(4);
    	countsByClass = new HashMap<Integer, Long>(4);
    	countsByClass.put(NetworkTypes.CellGeneration.CLASS_2G.ordinal(), 0L);
    	countsByClass.put(NetworkTypes.CellGeneration.CLASS_3G.ordinal(), 0L);
    	countsByClass.put(NetworkTypes.CellGeneration.CLASS_4G.ordinal(), 0L);
    	countsByClass.put(NetworkTypes.CellGeneration.UNKNOWN.ordinal(), 0L);
    }

    /**
     * Loads the stored feature flag states.
     */
    private void loadEnabledFlags() {
    	String data = AppPrefs.getSignalLevelSourceRatValidity(storageKey);
    	if (data == null) {
    		return;
    	}
    	
    	// Stored as "generation,flag#" per class, e.g. "1,1#2,0#". A non-numeric generation makes
    	// Integer.valueOf throw.
    	final String entries[] = data.split("#");
    	if (entries == null) {
    		return;
    	}
    	
    	for (String entry : entries) {
    		if (entry == null) {
    			continue;
    		}

    		final String values[] = entry.split(",");
    		if ((values == null) || (values.length != 2)) {
    			continue;
    		}
    		
    		final int generation = Integer.valueOf(values[0]);
    		if (enabledClasses.containsKey(generation)) {
    			// Only "1" counts as enabled.
    			enabledClasses.put(generation, values[1].equals("1"));
    		}
    	}
    }
    
    /**
     * Stores the current flag states.
     */
    private void saveEnabledFlags() {
    	if (enabledClasses == null) {
    		return;
    	}
    	
    	StringBuilder data = new StringBuilder();
    	for (int generation : enabledClasses.keySet()) {
    		final String state = enabledClasses.get(generation) ? "1" : "0";
    		
    		data.append(generation);
    		data.append(",");
    		data.append(state);
    		data.append("#");
    	}
    	
    	AppPrefs.setSignalLevelSourceRatValidity(storageKey, data.toString());
    }
    
    /**
     * Starts the next sampling period.
     * 
     * @param signalLevel_ the current signal level at interval begin.
     */
    private void startSample(int signalLevel_) {
        lastLevel = signalLevel_;
        lastTimestamp = Clock.uptime();
        currentNetworkClass = NetworkTypes.getGeneration(NetworkTypes.getNetworkType()).ordinal();
    }
    
    /**
     * Calculates if the currently selected network class 
     * is suitable as signal level source.
     * 
     * @return true if suitable
     */
    private boolean updateClassFlag() {
    	
    	if (!samplesByClass.containsKey(currentNetworkClass)) {
    		return false;
    	}
    	
    	final int qualityLevel = samplesByClass.get(currentNetworkClass).getQualityLevel();
    	// Levels below 2 and level 5 store a flag equal to (qualityLevel == 1); levels 2 to 4
    	// leave the stored flag unchanged.
    	final boolean isSignalLevelSource = (qualityLevel == 1) || (qualityLevel == 5);
    	
    	if ((qualityLevel < 2) || (qualityLevel == 5)) {
    		enabledClasses.put(currentNetworkClass, qualityLevel == 1);
    		saveEnabledFlags();
    	}
    	
    	return isSignalLevelSource;
    }
    
    /**
     * Returns the number of measurement for the currently
     * selected network class.
     * 
     * @return number of samples, or null if network class is not supported (e.g. network type unknown)
     */
    private Long getCountForClass() {
    	if (countsByClass.containsKey(currentNetworkClass)) {
    		return countsByClass.get(currentNetworkClass);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Increments the number of samples for the currently selected network class.
     * If network class is not supported or the maximum number of samples is 
     * reached no incrementing takes place.
     */
    private void incrementCount() {
    	final Long countWrap = getCountForClass();
    	if (countWrap == null) {
    		return;
    	}
    	
    	long count = countWrap;
    	
    	// The counter stops at 10 and is never evaluated again.
    	if (count >= 10L) {
    		return;
    	}
    	
    	// The tenth sample triggers evaluation. If the class is not a source, count becomes 0 and
    	// then 1, restarting the cycle.
    	if (count + 1L >= 10L) {    		
    		final boolean isSignalLevelSource = updateClassFlag();
    		if (!isSignalLevelSource) {
    			count = 0L;
    		}
    	}
    	
    	count++;
    	setCount(count);
    }
    
    /**
     * Stops the current sampling period and starts the next one.
     * 
     * @param signalLevel_ the current signal level at interval end.
     */
    public void endSample(int signalLevel_) {
    	// The first call only opens an interval.
    	if ((lastLevel == null) || (lastTimestamp == null)) {
    	    startSample(signalLevel_);
    	    return;
    	}
    	
    	final long timeDelta = Clock.uptime() - lastTimestamp;
    	// Rounded to seconds: 1499 ms gives 1, 500 ms gives 1, 499 ms gives 0 and is discarded.
    	final int timeSpent = (int)Math.round((double)timeDelta / 1000.0d);

    	// Intervals outside 1 to 300 s are discarded, but a new one still starts.
    	if ((timeSpent >= 1) && (timeSpent <= 300)) {
    		SignalHistogram histogram;
    		
    		if (samplesByClass.containsKey(currentNetworkClass)) {
    			histogram = samplesByClass.get(currentNetworkClass);
    		} else {
    			histogram = new SignalHistogram();
    		}
    		
			// Records the level from the interval start under the class that was current at the
			// start.
			histogram.addCount(lastLevel, timeSpent, Clock.now());
			samplesByClass.put(currentNetworkClass, histogram);
			
			incrementCount();
    		
        	startSample(signalLevel_);
    	} else {
    		startSample(signalLevel_);
    	}
    }
    
    /**
     * Returns if the given network class is suitable as a signal level source.
     * 
     * @param generation the network class to test
     * @return true if given network class is tested to be suitable as a signal level source
     */
    public boolean isEnabled(int generation) {
    	// Classes that were never configured are reported as disabled.
    	if (!enabledClasses.containsKey(generation)) {
    		return false;
    	}
    	
    	return enabledClasses.get(generation);
    }
    
    /**
     * Sets the value of the counter for the currently
     * selected network class.
     * 
     * @param value new value of the counter
     */
    private void setCount(long value) {
    	// Only the four known classes keep a counter.
    	if (countsByClass.containsKey(currentNetworkClass)) {
    		countsByClass.put(currentNetworkClass, value);
    	}
    }
}
