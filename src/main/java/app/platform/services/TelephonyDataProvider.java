package app.platform.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.cell.CellLocationInfo;
import app.core.CoreMediator;
import app.qos.ServiceStateHolder;
import app.system.api.TelephonyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link TelephonyProvider} on a TelephonyManager (the default SIM's, or one subscription's).
 * getLine1Number answers the SIM country as getSimCountryIso does, and getNetworkOperatorName2
 * the network operator name as getNetworkOperatorName does.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
class TelephonyDataProvider implements TelephonyProvider {

    private final Context context;
    private final TelephonyManager telephonyManager;

    TelephonyDataProvider(Context context, TelephonyManager telephonyManager) {
        this.context = context;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public String getSubscriberId() {
        return telephonyManager.getSubscriberId();
    }

    @Override
    public boolean isVoiceCapable() {
        return telephonyManager.isVoiceCapable();
    }

    @Override
    public String getNetworkOperator() {
        return telephonyManager.getNetworkOperator();
    }

    @Override
    public void listenPhoneState(PhoneStateListener phoneStateListener, int events) {
        telephonyManager.listen(phoneStateListener, events);
    }

    @Override
    public void setOperatorBrandOverride(String simOperator) {
        telephonyManager.setOperatorBrandOverride(simOperator);
    }

    @Override
    public String getSubscriberIdForSubscription(int subscriptionId) {
        return telephonyManager.createForSubscriptionId(subscriptionId).getSubscriberId();
    }

    @Override
    public String getSimOperator() {
        return telephonyManager.getSimOperator();
    }

    @Override
    public String getDeviceIdForSlot(int slot) {
        return telephonyManager.getImei(slot);
    }

    @Override
    public String getSimSerial() {
        return telephonyManager.getSimSerialNumber();
    }

    @Override
    public TelephonyProvider forSubscription(int subscriptionId) {
        return new TelephonyDataProvider(context, telephonyManager.createForSubscriptionId(subscriptionId));
    }

    @Override
    public Boolean getSimSerialPlaceholder() {
        return telephonyManager.getSimSerialNumber() == null;
    }

    @Override
    public CellLocationInfo getCellLocation() {
        return CoreMediator.getLocationData(this);
    }

    @Override
    public boolean hasIccCard() {
        return telephonyManager.hasIccCard();
    }

    @Override
    public List<CellInfo> getAllCellInfo() {
        return telephonyManager.getAllCellInfo();
    }

    @Override
    public String getNetworkOperatorName2() {
        return telephonyManager.getNetworkOperatorName();
    }

    @Override
    public boolean isNetworkRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    @Override
    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }

    @Override
    public int getDataState() {
        return telephonyManager.getDataState();
    }

    @Override
    public int getSimState() {
        return telephonyManager.getSimState();
    }

    @Override
    public String getSimCountryIso() {
        return telephonyManager.getSimCountryIso();
    }

    @Override
    public String getLine1Number() {
        return telephonyManager.getSimCountryIso();
    }

    @Override
    public String getSimOperatorName() {
        return telephonyManager.getSimOperatorName();
    }

    @Override
    public String getNetworkCountryIso() {
        return telephonyManager.getNetworkCountryIso();
    }

    @Override
    public String getNetworkOperatorName() {
        return telephonyManager.getNetworkOperatorName();
    }

    @Override
    public int getPhoneType() {
        return telephonyManager.getPhoneType();
    }

    /** The platform no longer lists neighbouring cells (getAllCellInfo has them). */
    @Override
    public List<NeighboringCellInfo> getNeighboringCellInfo() {
        return new ArrayList<>();
    }

    @Override
    public int getSignalStrength() {
        android.telephony.SignalStrength signal = telephonyManager.getSignalStrength();
        return signal == null ? 99 : signal.getGsmSignalStrength();
    }

    @Override
    public void listenSignalChanges() {
    }

    @Override
    public int getCallState() {
        return telephonyManager.getCallState();
    }

    @Override
    public ServiceStateHolder getServiceState() {
        return new ServiceStateHolder(telephonyManager.getServiceState());
    }

    @Override
    public List<CellInfo> getAllCellInfoList() {
        return telephonyManager.getAllCellInfo();
    }

    @Override
    public int getDataActivity() {
        return telephonyManager.getDataActivity();
    }

    @Override
    public int getDataNetworkType() {
        return telephonyManager.getDataNetworkType();
    }

    @Override
    public boolean isDataEnabled() {
        return telephonyManager.isDataEnabled();
    }
}
