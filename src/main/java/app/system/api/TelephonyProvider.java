/*
 * Gathers telephony queries into one interface, from subscriber and SIM identity and operator
 * strings to cell info, signal, call and data state. forSubscription returns another provider of
 * the same type for one subscription id, so a per-SIM view is read through the same methods. The
 * TargetApi marks (17, 22, 24, 26) only silence lint and do not block calls on older SDK levels,
 * so callers must check the level first.
 */
package app.system.api;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;

import app.cell.CellLocationInfo;
import app.qos.ServiceStateHolder;

import java.util.List;

/**
 * An abstracted interface which controls access to the SIM state (e.g. IMSI)
 * as well as to cellular or telephony information (e.g. cell location, service state).
 */

public interface TelephonyProvider {


    String getSubscriberId();

    @TargetApi(22)
    boolean isVoiceCapable();

    String getNetworkOperator();

    void listenPhoneState(PhoneStateListener phoneStateListener, int i);

    void setOperatorBrandOverride(String simOperator);

    String getSubscriberIdForSubscription(int subscriptionId);

    String getSimOperator();

    String getDeviceIdForSlot(int slot);

    String getSimSerial();

    @TargetApi(24)
    TelephonyProvider forSubscription(int subscriptionId);

    /**
     * Boxed Boolean, so null is a third possible result besides true and false.
     */
    Boolean getSimSerialPlaceholder();


    CellLocationInfo getCellLocation();

    boolean hasIccCard();

    List<CellInfo> getAllCellInfo();

    String getNetworkOperatorName2();

    boolean isNetworkRoaming();

    int getNetworkType();

    int getDataState();

    int getSimState();

    String getSimCountryIso();

    String getLine1Number();

    String getSimOperatorName();

    String getNetworkCountryIso();

    String getNetworkOperatorName();

    int getPhoneType();

    List<NeighboringCellInfo> getNeighboringCellInfo();

    int getSignalStrength();

    void listenSignalChanges();

    int getCallState();

    ServiceStateHolder getServiceState();

    @TargetApi(17)
    List<CellInfo> getAllCellInfoList();

    int getDataActivity();

    int getDataNetworkType();


    @TargetApi(26)
    boolean isDataEnabled();
}
