/*
 * Pairs a cell location and a signal-strength reading with a timestamp and the kind of callback
 * that produced them. Two records count as duplicates when their timestamps are at most one second
 * apart and their locations are equal. Both constructors copy the location's network into the
 * signal object, so the location must not be null.
 */
package app.cell;

import android.telephony.CellInfo;

import app.signal.CellSignalInfo;
import app.telephony.cell.BaseCell;
import com.tm.netperform.DateFormatter;

public class CellRecord {

	/**
	 * Each service type carries a fixed numeric code, from 0 for VOICE to 4 for NOT_IN_SERVICE,
	 * returned by getCode.
	 */
	public static enum ServiceType {
		VOICE ( 0 ),
		DATA  ( 1 ),
		SMS   ( 2 ),
		UNKNOWN( 3 ),
		NOT_IN_SERVICE ( 4 );

		private final int code;

		ServiceType(int code) { this.code = code; }

		public int getCode() {
			return code;
		}

	}

	public static enum RecordKind {
		CELL_INFO (0),
		CELL_LOCATION ( 1 ),
		SIGNAL_STRENGTH ( 2 );
		RecordKind( int code ) {}
	}

	private long timestamp;
	private CellLocationInfo location;
	private CellSignalInfo signalStrength;
	private RecordKind source;

	/**
	 * Location and signal are both derived from the same CellInfo; fromCellInfo on
	 * CellLocationInfo never returns null, so reading location.network below is always possible.
	 */
	public CellRecord(long timeStamp, CellInfo cellInfo, RecordKind source){
		this.timestamp = timeStamp;
		CellIdentityHolder cellIdentityHolder = new CellIdentityHolder(cellInfo);
		cellIdentityHolder.getIdentity();
		location = CellLocationInfo.fromCellInfo(cellInfo);
		signalStrength =  CellSignalInfo.fromCellInfo(cellInfo);
		this.source = source;
		// pass the location's network to the signal strength
		signalStrength.setCellState(location.network);
	}

	public long getTimestamp(){
		return this.timestamp;
	}

	public CellLocationInfo getLocation(){
		return this.location;
	}

	public CellSignalInfo getSignalStrength(){
		return this.signalStrength;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || CellRecord.class != o.getClass()) return false;

		final CellRecord that = (CellRecord) o;

		// if timestamps differ more that 1 sec
		// then it can't be a duplicate record
		if (Math.abs(this.getTimestamp() - that.getTimestamp()) > 1000L) {
			return false;
		}

		return this.getLocation().equals(that.getLocation());
	}

	/**
	 * Uses only the location's hash, so records that equals treats as duplicates hash alike
	 * whatever their timestamps.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		result = 31 * result + this.getLocation().hashCode();
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(1024);
		result.append("Time stamp: ").append(DateFormatter.formatDate(timestamp));
		if (location != null) {
			result.append(" ROCellLocation: ").append(location.toString());
		}
		if (signalStrength != null) {
			result.append(" ROSignalStrength: ").append(signalStrength.toString());
		}
		return result.toString();
	}

	/**
	 * Compares by identity, which is sufficient because enum constants are singletons.
	 */
	public boolean matchesSource(final RecordKind otherSource) {
		return source == otherSource;
	}

    /**
     * cellLocation and cellSignalStrengthGsm must both be non-null, since the last statement reads
     * one and calls a method on the other.
     */
    public CellRecord(long timestamp, CellSignalInfo cellSignalStrengthGsm, CellLocationInfo cellLocation, RecordKind source) {
		this.timestamp = timestamp;
		new BaseCell();
		location = cellLocation;
		signalStrength = cellSignalStrengthGsm;
		this.source = source;
		// pass the location's network to the signal strength
		signalStrength.setCellState(cellLocation.network);
	}
}
