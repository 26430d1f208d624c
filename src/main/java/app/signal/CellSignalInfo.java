/*
 * Captures a signal-strength reading together with the network type, time and operator in effect
 * when it was made. Every constructor runs the no-argument one first, so the network type, clock
 * and operator snapshot exists before any reading is copied in. fromCellInfo picks a
 * per-technology subclass, while the SignalStrength constructor derives dbm from the captured
 * network type and can fall back to scanning the reading's text. toLogString builds a record whose
 * technology part comes from appendDetails, which subclasses replace.
 */
package app.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.cell.CellRecord;
import app.core.CoreMediator;
import app.net.NetworkTypes;
import app.telephony.sim.OperatorInfo;
import app.telephony.sim.ServiceResolver;
import app.platform.services.DeviceInfo;
import app.net.info.Clock;
import app.net.info.NetworkHelper;

import com.tm.netperform.DateFormatter;

import java.util.HashSet;

/**
 * Signal strength reading for the current network.
 */
public class CellSignalInfo {

	private long timestamp;
	private int networkType;
	/**
	 * Stays 99 (UNAVAILABLE_VALUE) unless a reading supplies a value; isUnavailable tests for
	 * exactly that number.
	 */
	int dbm = UNAVAILABLE_VALUE;

	private OperatorInfo cellState;
	static final int UNAVAILABLE_VALUE = 99;
	int cdmaDbm = -1; // RSSI (Received Signal Strength Indicator)
	int evdoDbm = -1;
	int asuLevel = UNAVAILABLE_VALUE;
	public int getUnavailableValue() {
		return UNAVAILABLE_VALUE;
	}

	public boolean isUnavailable() {
		return dbm == UNAVAILABLE_VALUE;
	}

	String description = "";
	private HashSet<CellRecord.ServiceType> networkTypes = new HashSet<CellRecord.ServiceType>();

	/**
	 * Labels to describe codes shortly.
	 */
	enum SignalLabel {

		/**
		 * GSM and WCDMA both log as "sg".
		 */
		UNKNOWN("na"), GSM("sg"), WCDMA("sg"), LTE("LTEsig2"), CDMA("s1");

		private String label = "";

		private SignalLabel(String l) {
			label = l;
		}

		/**
		 * Signal code
		 * 
		 * @return label used in the log string
		 */
		String getLabel() {
			return label;
		}
	}

	/**
	 * Create an instance of CellSignalInfo
	 */
	public CellSignalInfo() {
		networkTypes.add(CellRecord.ServiceType.UNKNOWN);
		// Network type and time are captured once here and have no setter, so the object keeps
		// describing the moment of its creation.
		networkType = NetworkTypes.getNetworkType();
		timestamp = Clock.now();
		cellState = NetworkHelper.getCurrentNetworkInfo();
		networkTypes = ServiceResolver.resolveServices(cellState);
	}

	/**
	 * Harvest signal strength info from API info
	 * 
	 * @param info
	 *            cell info, may be null
	 */
	@TargetApi(18)
	public static CellSignalInfo fromCellInfo(final CellInfo info) {
		// A null info, an SDK older than JELLY_BEAN_MR2, or a CellInfo of another kind falls
		// through to a base instance whose dbm and asu stay 99.
		if (info != null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (info instanceof CellInfoGsm) {
				final CellInfoGsm gsmInfo = (CellInfoGsm) info;
				return new GsmSignalInfo(gsmInfo.getCellSignalStrength());
			}
			if (info instanceof CellInfoWcdma) {
				final CellInfoWcdma wcdmaInfo = (CellInfoWcdma) info;
				return new WcdmaSignalInfo(wcdmaInfo.getCellSignalStrength());
			}
			if (info instanceof CellInfoLte) {
				final CellInfoLte lteInfo = (CellInfoLte) info;
				return new LteSignalInfo(lteInfo.getCellSignalStrength());
			}
			if (info instanceof CellInfoCdma) {
				final CellInfoCdma cdmaInfo = (CellInfoCdma) info;
				return new CdmaSignalInfo(cdmaInfo.getCellSignalStrength());
			}
		}
		return new CellSignalInfo();
	}

	@TargetApi(17)
	protected CellSignalInfo(CellSignalStrength signal) {
		// Runs the snapshot constructor first; a null strength leaves asu and dbm at 99.
		this();

		if (signal != null) {
			asuLevel = signal.getAsuLevel();
			dbm = signal.getDbm();
		}
	}

	public CellSignalInfo(SignalStrength signal) {
		this();

		if (signal != null) {
			this.description = signal.toString();
			asuLevel = signal.getGsmSignalStrength();
			// Relies on networkType already set by this(), which selects the conversion path in
			// computeDbm.
			dbm = computeDbm(signal, networkType);
			cdmaDbm = signal.getCdmaDbm();
			signal.getCdmaEcio();
			evdoDbm = signal.getEvdoDbm();
			signal.getEvdoEcio();
			signal.getEvdoSnr();
		}
	}

	/**
	 * Get current Operator/network info
	 * 
	 * @return operator info
	 */
	public OperatorInfo getCellState() {
		return cellState;
	}

	/**
	 * Allows setting of operator state
	 * 
	 * @param state
	 *            operator info
	 */
	public void setCellState(OperatorInfo state) {
		this.cellState = state;
	}

	void appendDetails(StringBuilder sb) {
		try {
			// Labels by the radio type of the captured network type; every type not listed, CDMA
			// included, falls into the CDMA-style output.
			switch (NetworkTypes.RadioType.fromValue(networkType)) {
			case LTE:
			case LTE_CA:
			case IWLAN:
				sb.append(SignalLabel.LTE.getLabel());
				sb.append("{").append(description).append("}");
				break;
			case GPRS:
			case EDGE:
			case GSM:
				sb.append(SignalLabel.GSM.getLabel());
				sb.append("{").append(asuLevel).append("}");
				break;
			case UMTS:
			case HSDPA:
			case HSUPA:
			case HSPA:
			case HSPAP:
				sb.append(SignalLabel.WCDMA.getLabel());
				sb.append("{").append(asuLevel).append("}");
				break;
			default:
				sb.append(SignalLabel.CDMA.getLabel());
				sb.append("{").append(cdmaDbm).append("#").append(evdoDbm).append("}");
				break;
			}
		} catch (final Exception e) {
			// A failing conversion of networkType is logged and leaves the builder with whatever
			// was appended so far.
			CoreMediator.logException(e);
		}
	}

	/**
	 * Get signal strength in dbm
	 * 
	 * @param signal
	 *            signal strength reading
	 * @param type
	 *            network type
	 * @return dbm, 99 if unavailable
	 */
	private int computeDbm(SignalStrength signal, int type) {
		if (signal == null) {
			return UNAVAILABLE_VALUE;

		} else {
			int dbm = UNAVAILABLE_VALUE;
			try {
				switch (type) {
				// These types leave dbm at 99.
				case TelephonyManager.NETWORK_TYPE_UNKNOWN: // network type unknown
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSPA: // current is UMTS using HSPA protocol
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					// For example, asu 10 gives -113 + 20 = -93 dbm.
					dbm = asuToDbm(signal.getGsmSignalStrength());
					// An unknown asu converts to 99, which the >= -1 test catches, and asu 0 gives
					// -113; both fall back to scanning the reading's text.
					if (dbm >= -1 || dbm <= -113) {
						dbm = pickDbm(type, signal.toString());
					}
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0: // current is EVDO revision 0
				case TelephonyManager.NETWORK_TYPE_EVDO_A: // current is EVDO revision A
				case TelephonyManager.NETWORK_TYPE_EVDO_B: // current is EVDO revision B
					dbm = signal.getEvdoDbm();
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA: // current network is CDMA: Either IS95A or IS95B
				case TelephonyManager.NETWORK_TYPE_1xRTT: // current is 1xRTT
					dbm = signal.getCdmaDbm();
					break;
				case TelephonyManager.NETWORK_TYPE_LTE: // current is LTE Network
					// The LTE value comes from SignalParser's token scan of the text form.
					dbm = SignalParser.parseIndex(signal.toString());
					break;
				default:
					// Types not listed yield a value only when the reading reports GSM; otherwise
					// 99.
					if (signal.isGsm()) {
						dbm = asuToDbm(signal.getGsmSignalStrength());
					}
					break;
				}
			} catch (final Exception e) {
				CoreMediator.logException(e);
			}

			return dbm;
		}
	}

	private int pickDbm(int networkType, String dataStore) {
		int dbm = UNAVAILABLE_VALUE;
		final NetworkTypes.CellGeneration generation = NetworkTypes.getGeneration(networkType);
		// The scan window depends on generation: -40 to -113 for 2G and 3G, -40 to -120 for 4G;
		// any other generation leaves 99.
		if (generation == NetworkTypes.CellGeneration.CLASS_2G || generation == NetworkTypes.CellGeneration.CLASS_3G) {
			dbm = findDbmInRange(dataStore, -40, -113);
		} else if (generation == NetworkTypes.CellGeneration.CLASS_4G) {
			dbm = findDbmInRange(dataStore, -40, -120);
		}
		// Values outside -130..-30 become 99; 99 itself also lands here since it exceeds -30.
		if (dbm > -30 || dbm < -130) {
			dbm = UNAVAILABLE_VALUE;
		}
		return dbm;
	}

	/**
	 * Tokens are split on single spaces and only whole-integer tokens count, so a token such as
	 * key=-85 is skipped; with 13 or fewer tokens nothing is searched. The first integer inside
	 * the window wins: for tokens "... 5 -85 -90 ..." with window -40..-113, 5 is skipped and -85
	 * is returned.
	 */
	private int findDbmInRange(String dataStore, int rangeMax, int rangeMin) {
		final String[] parts = dataStore.split(" ");
		if (parts.length > 13) {
			for (final String part : parts) {
				try {
					int dbm = Integer.parseInt(part);
					if (dbm <= rangeMax && dbm >= rangeMin) {
						return dbm;
					}
				} catch (final NumberFormatException e) {
					// scanning for dbm, number conversion errors not useful
				}
			}
		}
		return UNAVAILABLE_VALUE;
	}

	public int getDbm() {
		return dbm;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Converts signal strength in GSM asu to dbm
	 * 
	 * @param asu
	 *            signal strength in asu
	 * @return dbm
	 */
	private int asuToDbm(int asu) {
		// -1 and 99 are the asu values treated as not known.
		if (asu == -1 || asu == 99) {
			return UNAVAILABLE_VALUE;
		}
		// Each asu step is 2 dbm above -113, so asu 31 gives -51.
		return -113 + 2 * asu;
	}

	public String toLogString() {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append("rosig{");
		sb.append("ts{").append(DateFormatter.formatTimestamp(timestamp)).append("}");
		sb.append("nwt{").append(networkType).append("}");
		// Subclasses override appendDetails, so the technology part follows the object's class,
		// not the captured network type.
		appendDetails(sb);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Network types resolved for the current operator.
	 * 
	 * @return set of supported types
	 */
	public HashSet<CellRecord.ServiceType> getNetworkTypes() {
		return networkTypes;
	}

	public boolean supportsType(CellRecord.ServiceType type) {
		return networkTypes.contains(type);
	}

	@Override
	public String toString() {
		return description;
	}

}
