/*
 * Orders scan results strongest signal first, so a PriorityQueue using it polls the highest level;
 * a null first argument sorts before the other one.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class LevelComparator implements Comparator {

	public int compareLevel(ScanResult a, ScanResult b) {
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		if (a.level > b.level)
			return -1;
		else if (a.level < b.level)
			return 1;
		return 0;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareLevel((ScanResult) o1, (ScanResult) o2);
	}

}
