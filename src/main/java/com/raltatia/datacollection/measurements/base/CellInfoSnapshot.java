/*
 * Captures one platform cell observation as flat per-technology fields and writes it out as one
 * ContentValues row keyed by CellInfoField names. The constructor copies the timestamp and name
 * from the measurement context and calls readCellInfo, which sets at most one technology flag per
 * call and fills only that technology's fields. toContentValues then walks every CellInfoField and
 * emits a technology's value only when its flag is set, and null otherwise. The record field is
 * never assigned in this class, so CN_RECORD carries JSON only if a caller has set it.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;
import com.raltatia.datacollection.network.NetworkTypeMapper;

import java.util.Locale;

public class CellInfoSnapshot implements MeasurementResult {

    /**
     * Caller-supplied string, used as CN_NETWORK_ID for any cell that is not LTE, WCDMA or GSM.
     */
    public final String networkType;

    public final long timeMillis;

    public final String networkName;

    /**
     * Source platform object, read once by the constructor through readCellInfo.
     */
    public CellInfo cellInfo;

    /**
     * The cell as a JSON record (see {@link CellInfoRecord}), written as CN_RECORD; null for a
     * technology without a record.
     */
    public CellInfoRecord record;

    /**
     * Primitive fields hold 0 when their technology was not read, so toContentValues checks the
     * matching flag rather than the value to decide between a reading and null.
     */
    public int gsmAsu, gsmDbm, gsmLevel, gsmCid, gsmLac, gsmMcc, gsmMnc;
    /**
     * Boxed so they stay null below Android N, where the ARFCN and BSIC getters are not called;
     * toContentValues writes them without checking isGsm.
     */
    public Integer gsmBsic, gsmArfcn;
    public int wcdmaAsu, wcdmaDbm, wcdmaLevel, wcdmaCid, wcdmaLac, wcdmaMcc, wcdmaMnc, wcdmaPsc;
    /**
     * Null unless a WCDMA cell was read on Android N or later, the only path that assigns it.
     */
    public Integer wcdmaUarfcn;
    public int lteAsu, lteDbm, lteLevel, lteCi, lteMcc, lteMnc, ltePci, lteTac, lteTimingAdvance;
    /**
     * Null unless a registered LTE cell was read on Android N or later.
     */
    public Integer lteEarfcn;
    public int cdmaAsu, cdmaDbm, cdmaEcio, cdmaLevel;
    /**
     * The CDMA identity getters return ints, widened to double here.
     */
    public double cdmaLat, cdmaLng;
    public int cdmaNetId, cdmaSysId, cdmaBsid;
    public int evdoDbm, evdoEcio, evdoLevel, evdoSnr;
    /**
     * Each technology flag is set only by its branch in readCellInfo; isRegistered is overwritten
     * on every readCellInfo call, whatever the cell type.
     */
    public boolean isGsm, isWcdma, isLte, isCdma, isRegistered;

    /**
     * readCellInfo runs before networkType is assigned; this order is harmless because
     * readCellInfo never reads networkType.
     */
    public CellInfoSnapshot(final MeasurementContext info,
                            final CellInfo cellInfo,
                            final String networkType) {

        this.cellInfo = cellInfo;
        this.timeMillis = info.getTimestamp();
        this.networkName = info.getName();
        readCellInfo(this.cellInfo);
        this.networkType = networkType;
    }

    /**
     * Fills and returns the passed-in object: "name" and "CN_RECORD" are put directly, then one
     * entry per CellInfoField goes through ContentValuesHelper.put, with val left null for fields
     * this cell has no value for.
     */
    @Override
    public ContentValues toContentValues(final ContentValues contentValues) {

        contentValues.put("name", networkName);
        contentValues.put("CN_RECORD", record != null ? record.json.toString() : null);

        // Visits the constants in declaration order, so every column in CellInfoField gets an
        // entry, including those the switch sends to default.
        for (CellInfoField field : CellInfoField.values()) {
            final Object val;
            switch (field) {
                case TIME:
                    val = this.timeMillis;
                    break;
                // Checks GSM, CDMA, WCDMA, then LTE. For example, an unregistered LTE cell sets no
                // flag in readCellInfo, so it lands on UNKNOWN.
                case CN_TYPE:
                    if (isGsm) {
                        val = NetworkTypeMapper.RadioTech.GSM;
                    } else if (isCdma) {
                        val = NetworkTypeMapper.RadioTech.CDMA;
                    } else if (isWcdma) {
                        val = NetworkTypeMapper.RadioTech.WCDMA;
                    } else if (isLte) {
                        val = NetworkTypeMapper.RadioTech.LTE;
                    } else {
                        val = NetworkTypeMapper.RadioTech.UNKNOWN;
                    }
                    break;
                // Written for every cell, including ones whose type is UNKNOWN.
                case CN_REGISTERED:
                    val = isRegistered;
                    break;
                // MCC and MNC are joined as decimal text, the MNC with at least two digits; for
                // example MCC 310 and MNC 260 give "310260", MCC 262 and MNC 1 give "26201". CDMA
                // and unknown cells fall back to the networkType string instead.
                case CN_NETWORK_ID:
                    if (isLte) {
                        val = String.format(Locale.US, "%d%02d", lteMcc, lteMnc);
                    } else if (isWcdma) {
                        val = String.format(Locale.US, "%d%02d", wcdmaMcc, wcdmaMnc);
                    } else if (isGsm) {
                        val = String.format(Locale.US, "%d%02d", gsmMcc, gsmMnc);
                    } else {
                        val = networkType;
                    }
                    break;
                // CDMA columns are null for other technologies even though the backing fields hold
                // 0.
                case CN_CDMA_LAT:
                    val = isCdma ? cdmaLat : null;
                    break;
                case CN_CDMA_LNG:
                    val = isCdma ? cdmaLng : null;
                    break;
                case CN_CDMA_NET_ID:
                    val = isCdma ? cdmaNetId : null;
                    break;
                case CN_CDMA_SYS_ID:
                    val = isCdma ? cdmaSysId : null;
                    break;
                case CN_CDMA_BSID:
                    val = isCdma ? cdmaBsid : null;
                    break;
                case CN_CDMA_ASU:
                    val = isCdma ? cdmaAsu : null;
                    break;
                case CN_CDMA_DBM:
                    val = isCdma ? cdmaDbm : null;
                    break;
                case CN_CDMA_ECIO:
                    val = isCdma ? cdmaEcio : null;
                    break;
                case CN_CDMA_LEVEL:
                    val = isCdma ? cdmaLevel : null;
                    break;
                case CN_EVDO_DBM:
                    val = isCdma ? evdoDbm : null;
                    break;
                case CN_EVDO_ECIO:
                    val = isCdma ? evdoEcio : null;
                    break;
                case CN_EVDO_LEVEL:
                    val = isCdma ? evdoLevel : null;
                    break;
                case CN_EVDO_SNR:
                    val = isCdma ? evdoSnr : null;
                    break;
                case CN_GSM_CID:
                    val = isGsm ? gsmCid : null;
                    break;
                case CN_GSM_LAC:
                    val = isGsm ? gsmLac : null;
                    break;
                case CN_GSM_MCC:
                    val = isGsm ? gsmMcc : null;
                    break;
                case CN_GSM_MNC:
                    val = isGsm ? gsmMnc : null;
                    break;
                // Not gated by isGsm; gsmArfcn is non-null only after a GSM cell was read on
                // Android N or later, so the null already marks other technologies.
                case CN_GSM_ARFCN:
                    val = gsmArfcn;
                    break;
                case CN_GSM_BSIC:
                    val = gsmBsic;
                    break;
                case CN_GSM_ASU:
                    val = isGsm ? gsmAsu : null;
                    break;
                case CN_GSM_DBM:
                    val = isGsm ? gsmDbm : null;
                    break;
                case CN_GSM_LEVEL:
                    val = isGsm ? gsmLevel : null;
                    break;
                // LTE columns are null unless readCellInfo accepted a registered LTE cell.
                case CN_LTE_CI:
                    val = isLte ? lteCi : null;
                    break;
                case CN_LTE_MCC:
                    val = isLte ? lteMcc : null;
                    break;
                case CN_LTE_MNC:
                    val = isLte ? lteMnc : null;
                    break;
                case CN_LTE_PCI:
                    val = isLte ? ltePci : null;
                    break;
                case CN_LTE_TAC:
                    val = isLte ? lteTac : null;
                    break;
                case CN_LTE_EARFCN:
                    val = lteEarfcn;
                    break;
                case CN_LTE_ASU:
                    val = isLte ? lteAsu : null;
                    break;
                case CN_LTE_DBM:
                    val = isLte ? lteDbm : null;
                    break;
                case CN_LTE_LEVEL:
                    val = isLte ? lteLevel : null;
                    break;
                case CN_LTE_TIMING_ADVANCE:
                    val = isLte ? lteTimingAdvance : null;
                    break;
                // WCDMA columns are null unless a WCDMA cell was read.
                case CN_WCDMA_CID:
                    val = isWcdma ? wcdmaCid : null;
                    break;
                case CN_WCDMA_LAC:
                    val = isWcdma ? wcdmaLac : null;
                    break;
                case CN_WCDMA_MCC:
                    val = isWcdma ? wcdmaMcc : null;
                    break;
                case CN_WCDMA_MNC:
                    val = isWcdma ? wcdmaMnc : null;
                    break;
                case CN_WCDMA_PSC:
                    val = isWcdma ? wcdmaPsc : null;
                    break;
                case CN_WCDMA_UARFCN:
                    val = wcdmaUarfcn;
                    break;
                case CN_WCDMA_ASU:
                    val = isWcdma ? wcdmaAsu : null;
                    break;
                case CN_WCDMA_DBM:
                    val = isWcdma ? wcdmaDbm : null;
                    break;
                case CN_WCDMA_LEVEL:
                    val = isWcdma ? wcdmaLevel : null;
                    break;
                // CN_CID, CN_LAC, CN_PSC, CN_RSSI, CN_NETWORK_TYPE_INT and CN_GSM_PSC have no case
                // above, so they arrive here and are written with a null value.
                default:
                    // Fields this snapshot does not fill
                    val = null;
                    break;
            }

            ContentValuesHelper.put(contentValues, field.getName(), val);
        }

        return contentValues;
    }

    /**
     * Always reports ConnectionState.EMPTY, whatever cell was read.
     */
    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    /**
     * Dispatches on the concrete CellInfo subclass. Each branch also requires its flag to be
     * false, so a second call with the same technology keeps the first values. The LTE branch
     * additionally needs the cell to be registered: an unregistered LTE cell matches none of the
     * other instanceof checks and leaves every technology flag false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void readCellInfo(CellInfo cellInfo) {
        isRegistered = cellInfo.isRegistered();

        if (cellInfo instanceof CellInfoLte && isRegistered && !isLte) {
            isLte = true;
            final CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;

            final CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
            lteCi = identityLte.getCi();
            ltePci = identityLte.getPci();
            lteTac = identityLte.getTac();
            lteMcc = identityLte.getMcc();
            lteMnc = identityLte.getMnc();

            // getEarfcn is only called on Android N and later; earlier versions leave lteEarfcn
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lteEarfcn = identityLte.getEarfcn();
            }

            final CellSignalStrengthLte ssLte = cellInfoLte.getCellSignalStrength();
            lteAsu = ssLte.getAsuLevel();
            lteDbm = ssLte.getDbm();
            lteLevel = ssLte.getLevel();

            // Timing advance is read for LTE only; no other technology branch stores one.
            lteTimingAdvance = ssLte.getTimingAdvance();

        } else if (cellInfo instanceof CellInfoCdma && !isCdma) {
            isCdma = true;
            final CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;

            final CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();
            cdmaBsid = identityCdma.getBasestationId();
            cdmaSysId = identityCdma.getSystemId();
            cdmaNetId = identityCdma.getNetworkId();
            cdmaLat = identityCdma.getLatitude();
            cdmaLng = identityCdma.getLongitude();

            final CellSignalStrengthCdma ssCdma = cellInfoCdma.getCellSignalStrength();
            cdmaAsu = ssCdma.getAsuLevel();
            // Uses getCdmaDbm rather than the generic getDbm, so CN_CDMA_DBM holds the
            // CDMA-specific reading.
            cdmaDbm = ssCdma.getCdmaDbm();
            cdmaEcio = ssCdma.getCdmaEcio();
            cdmaLevel = ssCdma.getCdmaLevel();
            evdoDbm = ssCdma.getEvdoDbm();
            evdoEcio = ssCdma.getEvdoEcio();
            evdoLevel = ssCdma.getEvdoLevel();
            evdoSnr = ssCdma.getEvdoSnr();

        } else if (cellInfo instanceof CellInfoGsm && !isGsm) {
            isGsm = true;
            final CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;

            final CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
            gsmCid = identityGsm.getCid();
            gsmLac = identityGsm.getLac();
            gsmMcc = identityGsm.getMcc();
            gsmMnc = identityGsm.getMnc();

            // ARFCN and BSIC share one version check, so on Android N and later both are set, and
            // below N both stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.gsmArfcn = identityGsm.getArfcn();
                gsmBsic = identityGsm.getBsic();
            }

            final CellSignalStrengthGsm ssGsm = cellInfoGsm.getCellSignalStrength();
            gsmAsu = ssGsm.getAsuLevel();
            gsmDbm = ssGsm.getDbm();
            gsmLevel = ssGsm.getLevel();

        } else if (cellInfo instanceof CellInfoWcdma && !isWcdma) {
            // Casting before the flag is set makes no difference, because nothing between the two
            // statements reads isWcdma.
            final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            isWcdma = true;

            final CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
            wcdmaCid = identityWcdma.getCid();
            wcdmaLac = identityWcdma.getLac();
            wcdmaMcc = identityWcdma.getMcc();
            wcdmaMnc = identityWcdma.getMnc();
            wcdmaPsc = identityWcdma.getPsc();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wcdmaUarfcn = identityWcdma.getUarfcn();
            }

            final CellSignalStrengthWcdma ssWcdma = cellInfoWcdma.getCellSignalStrength();
            wcdmaAsu = ssWcdma.getAsuLevel();
            wcdmaDbm = ssWcdma.getDbm();
            wcdmaLevel = ssWcdma.getLevel();
        }
    }

    /**
     * One constant per column: its name() is the ContentValues key, and each carries the value
     * type and the number returned as getMinVersion through FieldDefinition. Only CN_GSM_ARFCN,
     * CN_GSM_BSIC, CN_LTE_EARFCN and CN_WCDMA_UARFCN use 3016000; all others use 3000000.
     */
    public enum CellInfoField implements FieldDefinition {
        TIME(3000000, Long.class),
        CN_TYPE(3000000, String.class),
        CN_REGISTERED(3000000, Boolean.class),
        CN_CID(3000000, Integer.class),
        CN_LAC(3000000, Integer.class),
        CN_PSC(3000000, Integer.class),
        CN_RSSI(3000000, Integer.class),
        CN_NETWORK_TYPE_INT(3000000, Integer.class),
        CN_NETWORK_ID(3000000, String.class),

        CN_CDMA_LAT(3000000, Double.class),
        CN_CDMA_LNG(3000000, Double.class),
        CN_CDMA_NET_ID(3000000, Long.class),
        CN_CDMA_SYS_ID(3000000, Long.class),
        CN_CDMA_BSID(3000000, Long.class),
        CN_CDMA_ASU(3000000, Integer.class),
        CN_CDMA_DBM(3000000, Integer.class),
        CN_CDMA_ECIO(3000000, Integer.class),
        CN_CDMA_LEVEL(3000000, Integer.class),

        CN_EVDO_DBM(3000000, Integer.class),
        CN_EVDO_ECIO(3000000, Integer.class),
        CN_EVDO_LEVEL(3000000, Integer.class),
        CN_EVDO_SNR(3000000, Integer.class),

        CN_GSM_CID(3000000, Integer.class),
        CN_GSM_LAC(3000000, Integer.class),
        CN_GSM_PSC(3000000, Integer.class),
        CN_GSM_MCC(3000000, Integer.class),
        CN_GSM_MNC(3000000, Integer.class),
        CN_GSM_ARFCN(3016000, Integer.class),
        CN_GSM_BSIC(3016000, Integer.class),
        CN_GSM_ASU(3000000, Integer.class),
        CN_GSM_DBM(3000000, Integer.class),
        CN_GSM_LEVEL(3000000, Integer.class),

        CN_LTE_CI(3000000, Integer.class),
        CN_LTE_MCC(3000000, Integer.class),
        CN_LTE_MNC(3000000, Integer.class),
        CN_LTE_PCI(3000000, Integer.class),
        CN_LTE_TAC(3000000, Integer.class),
        CN_LTE_EARFCN(3016000, Integer.class),
        CN_LTE_ASU(3000000, Integer.class),
        CN_LTE_DBM(3000000, Integer.class),
        CN_LTE_LEVEL(3000000, Integer.class),
        CN_LTE_TIMING_ADVANCE(3000000, Integer.class),

        CN_WCDMA_CID(3000000, Integer.class),
        CN_WCDMA_LAC(3000000, Integer.class),
        CN_WCDMA_MCC(3000000, Integer.class),
        CN_WCDMA_MNC(3000000, Integer.class),
        CN_WCDMA_PSC(3000000, Integer.class),
        CN_WCDMA_UARFCN(3016000, Integer.class),
        CN_WCDMA_ASU(3000000, Integer.class),
        CN_WCDMA_DBM(3000000, Integer.class),
        CN_WCDMA_LEVEL(3000000, Integer.class);

        /**
         * Returned by getType.
         */
        public final Class valueType;

        /**
         * Returned by getMinVersion.
         */
        public final int version;

        CellInfoField(final int version, final Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        /**
         * Uses the constant's own name, so renaming a constant renames its column.
         */
        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getMinVersion() {
            return version;
        }
    }
}
