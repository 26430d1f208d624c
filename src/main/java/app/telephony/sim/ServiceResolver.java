/*
 * Decides which services (voice, data, SMS) a given operator serves on this device. Without a
 * dual-SIM-capable manager, all three are assumed. Otherwise, below Android N it matches the
 * operator's MCC/MNC against the manager's subscriptions and their default flags. From N on, it
 * compares the formatted operator code with the network operator of the data, voice and SMS
 * telephony providers.
 */
package app.telephony.sim;

import android.os.Build;

import app.cell.CellRecord;
import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;

import java.util.HashSet;

public class ServiceResolver {

    public static HashSet<CellRecord.ServiceType> resolveServices(OperatorInfo operatorInfo) {
        HashSet<CellRecord.ServiceType> networkTypeSet = new HashSet<>();
        // getScheduledTask supplies the DualSimManager; null, or a manager that is not dual-SIM
        // capable, leads to the all-services branch.
        DualSimManager dualSim = CoreMediator.getInstance().getScheduledTask();
        if (dualSim != null && dualSim.isDualSimCapable()) {
            if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N) {
                return resolveByCell(operatorInfo.getMcc(), operatorInfo.getMnc());
            }
            return resolveByOperator(operatorInfo.getFormattedCode());
        } else {
            networkTypeSet.add(CellRecord.ServiceType.VOICE);
            networkTypeSet.add(CellRecord.ServiceType.DATA);
            networkTypeSet.add(CellRecord.ServiceType.SMS);
            return networkTypeSet;
        }
    }

    private static HashSet<CellRecord.ServiceType> resolveByOperator(String providerId) {
        HashSet<CellRecord.ServiceType> serviceList = new HashSet<>();
        TelephonyProvider dataProvider = DeviceInfo.getDataProvider();
        // Each service is added independently, so an operator can get any subset, including none;
        // unlike resolveByCell, an empty set is returned as is.
        if (dataProvider != null && providerId.equals(dataProvider.getNetworkOperator())) {
            serviceList.add(CellRecord.ServiceType.DATA);
        }
        TelephonyProvider voiceProvider = DeviceInfo.getVoiceProvider();
        if (voiceProvider != null && providerId.equals(voiceProvider.getNetworkOperator())) {
            serviceList.add(CellRecord.ServiceType.VOICE);
        }
        TelephonyProvider smsProvider = DeviceInfo.getSmsProvider();
        if (smsProvider != null && providerId.equals(smsProvider.getNetworkOperator())) {
            serviceList.add(CellRecord.ServiceType.SMS);
        }
        return serviceList;
    }

    private static HashSet<CellRecord.ServiceType> resolveByCell(int mcc, int mnc) {
        DualSimManager dualSimManager = CoreMediator.getInstance().getScheduledTask();
        HashSet<CellRecord.ServiceType> serviceList = new HashSet<>();
        if (dualSimManager != null) {
            // Every subscription with matching MCC/MNC contributes, so two SIMs of the same
            // operator merge their services into one set.
            for (SimSubscription simSubscription : dualSimManager.getSubscriptions()) {
                if (simSubscription.getMcc() == mcc && simSubscription.getMnc() == mnc) {
                    if (simSubscription.isDataDefault()) {
                        serviceList.add(CellRecord.ServiceType.DATA);
                    }
                    // Voice is also granted when no SIM is the voice default, as happens below API
                    // 24 where updateSubscriptions compares against an invalid default voice id.
                    if (simSubscription.isVoiceDefault() || !dualSimManager.hasService(CellRecord.ServiceType.VOICE)) {
                        serviceList.add(CellRecord.ServiceType.VOICE);
                    }
                    if (simSubscription.isSmsDefault() || !dualSimManager.hasService(CellRecord.ServiceType.SMS)) {
                        serviceList.add(CellRecord.ServiceType.SMS);
                    }
                    // Happens, for example, for a matching SIM while another SIM is default for
                    // data, voice and SMS; because the set accumulates, a later match can add
                    // services alongside NOT_IN_SERVICE.
                    if (serviceList.isEmpty()) {
                        serviceList.add(CellRecord.ServiceType.NOT_IN_SERVICE);
                    }
                }
            }
        }
        // Reached with an empty set only when no subscription matched the MCC/MNC, or the manager
        // was null.
        if (serviceList.isEmpty()) { //show information by default
            serviceList.add(CellRecord.ServiceType.VOICE);
            serviceList.add(CellRecord.ServiceType.DATA);
            serviceList.add(CellRecord.ServiceType.SMS);
            return serviceList;
        } else {
            return serviceList;
        }
    }

}
