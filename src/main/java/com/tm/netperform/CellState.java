/*
 * Holds one cell location snapshot together with three values tied to it: a key taken from the
 * snapshot's network code, a version taken from its radio type code, and a restored flag. update
 * sets all four together; equals, hashCode and toString each use all four; copyFrom takes them
 * over from another state. The static helpers turn a cell location into a semicolon-separated
 * description, for the current telephony data or for given values.
 */
package com.tm.netperform;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.cell.CellLocationInfo;
import app.core.CoreMediator;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;

public class CellState {

    private CellLocationInfo snapshot;
    private String snapshotKey;
    public int version;
    public boolean restored;

    /**
     * Defaults to an empty snapshot and the key "0", so equals and toString work before the first
     * update.
     */
    public CellState() {
        snapshot = new CellLocationInfo();
        snapshotKey = "0";
        version = 0;
        restored = false;
    }

    public void update(CellLocationInfo snapshot, boolean restored) {
        this.snapshot = snapshot;
        // Key and version come from the same snapshot, so they stay in step with it after every
        // update.
        this.snapshotKey = snapshot.getNetwork().getFormattedCode();
        this.version = snapshot.getRadioTypeCode();
        this.restored = restored;
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof CellState)
                && this.snapshot.equals(((CellState) obj).snapshot)
                && this.snapshotKey.equals(((CellState) obj).snapshotKey)
                && (this.version == ((CellState) obj).version)
                && (this.restored == ((CellState) obj).restored);
    }

    @Override
    public int hashCode() {
        // Folds the key, snapshot, version and restored flag in a fixed order; these are the same
        // fields equals compares, so equal states hash the same.
        int result = (713 + snapshotKey.hashCode()) * 31;
        result = (result + (snapshot == null ? 0 : snapshot.hashCode())) * 31 + version;
        result = result * 32 + (restored ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return snapshotKey + "|" + snapshot + "|" + version + "|" + (restored ? "1" : "0");
    }

    public void copyFrom(CellState newState) {
        // Takes over the other state's snapshot reference, so both states share one snapshot
        // object.
        this.snapshot = newState.snapshot;
        this.snapshotKey = newState.snapshotKey;
        this.version = newState.version;
        this.restored = newState.restored;
    }

    /**
     * Describes the cell location value passed into the function as String.
     *
     * @param cellLocation the cell to be described.
     * @return the String description of the cell.
     */
    public static String describeCell(CellLocation cellLocation, String networkString, int version) {

        // For example, network "26201", a GSM cell with LAC 100 and CID 200, version 13 and no
        // roaming give "26201;100;200;13"; when roaming the end becomes "r13".
        StringBuilder msg = new StringBuilder();
        msg.append(networkString);
        msg.append(";");

        if (cellLocation != null && cellLocation instanceof GsmCellLocation) {

            GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;

            msg.append(gsmLocation.getLac());
            msg.append(";");

            msg.append(gsmLocation.getCid());
            msg.append(";");

        } else if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {

            CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;

            msg.append(cdmaLocation.getSystemId());
            msg.append(";");

            msg.append(cdmaLocation.getNetworkId());
            msg.append(";");

            msg.append(cdmaLocation.getBaseStationId());
            msg.append(";");

        } else {
            // A null or unknown location yields "network;;;version", with the same number of
            // fields as the GSM layout.
            msg.append(";;");
        }

        if (NetworkHelper.isCurrentlyRoaming()) {
            msg.append("r");
        }
        msg.append(version);

        return msg.toString();
    }

    public static String currentDescription() {
        final CellLocationInfo locationData = CoreMediator.getLocationData(DeviceInfo.getTelephonyProvider());
        if (locationData != null) {
            return describeCell(locationData.getCellLocation(), locationData.getNetwork().getFormattedCode(),
                    locationData.getRadioTypeCode());
        }
        // Empty when no location data is available.
        return "";
    }
}
