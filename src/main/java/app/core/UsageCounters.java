package app.core;

/**
 * The roaming field sums every counted value, and nonRoamingBase sums only the roaming ones.
 * getTotal, getRoaming and getNonRoaming return the first, the second and their difference, so 7
 * and 2 give 5.
 */
public class UsageCounters {
	long roaming = 0L;
	long nonRoamingBase = 0L;
	long work = 0L;
	long home = 0L;
	
	public long getNonRoaming() {
		return roaming - nonRoamingBase;
	}
	
	public long getWork() {
		return work;
	}
	
	public long getTotal() {
		return roaming;
	}
	
	public long getRoaming() {
		return nonRoamingBase;
	}
	
	public long getHome() {
		return home;
	}
	
	public void add(final UsageCounters counter) {
		roaming += counter.roaming;
		nonRoamingBase += counter.nonRoamingBase;
		home += counter.home;
		work += counter.work;
	}
	
}
