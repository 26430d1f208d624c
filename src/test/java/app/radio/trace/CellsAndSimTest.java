package app.radio.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.cell.CellRecord;
import app.core.CoreMediator;
import app.core.NetPerformTestSupport;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.telephony.sim.DualSimManager;
import app.telephony.sim.OperatorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Operator, SIMs and cells as the active SDK reads them from the phone. */
@RunWith(RobolectricTestRunner.class)
public class CellsAndSimTest {

    private static CellInfo cdmaNeighbour() {
        CellInfoCdma cell = new CellInfoCdma();
        ReflectionHelpers.callInstanceMethod(cell, "setCellIdentity",
                ReflectionHelpers.ClassParameter.from(CellIdentityCdma.class,
                        new CellIdentityCdma(7, 310, 4401, -1200, 9000, null, null)));
        CellSignalStrengthCdma signal = new CellSignalStrengthCdma();
        ReflectionHelpers.callInstanceMethod(signal, "setCdmaDbm", ReflectionHelpers.ClassParameter.from(int.class, -88));
        ReflectionHelpers.callInstanceMethod(cell, "setCellSignalStrength",
                ReflectionHelpers.ClassParameter.from(CellSignalStrengthCdma.class, signal));
        return cell;
    }

    @Test
    public void operatorSimsAndServingAndNeighbourCellsWithKeysAndLevels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager phone = shadowOf(tm);
        phone.setNetworkOperator("26201");
        phone.setNetworkOperatorName("Telekom.de");
        phone.setNetworkCountryIso("de");
        phone.setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(4711).setCi(1234567).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(310).setCid(2201).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("01").setLac(520).setCid(88001).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-93).build()).build(),
                cdmaNeighbour()));
        // the second SIM's operator: cells of 262 01 serve voice and SMS only
        TelephonyManager second = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(second).setNetworkOperator("26207");
        phone.setTelephonyManagerForSubscriptionId(1, tm);
        phone.setTelephonyManagerForSubscriptionId(2, second);
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("262").setMnc("01").setIccId("89490200001234567890").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("262").setMnc("07").setIccId("89492700009876543210").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);

        NetPerformTestSupport.grantRequiredPermissions();
        CoreMediator core = NetPerformTestSupport.startCore(NetPerformTestSupport.config("http://127.0.0.1:9"));
        core.startMonitoring(null);

        // the operator of the network
        OperatorInfo network = NetworkHelper.getNetworkOperatorInfo(DeviceInfo.getTelephonyProvider());
        assertEquals("26201", network.getFormattedCode());
        assertEquals("Telekom.de", network.getOperatorName());

        // the SIMs: two, the second one the data SIM, the first one for voice and SMS
        DualSimManager sims = core.getScheduledTask();
        core.runScheduledTask();
        assertTrue(sims.isDualSim());
        assertEquals(2, sims.getSubscriptions().size());
        assertEquals(2, sims.getDataSubscription().getSubscriptionId());
        assertEquals(1, sims.getVoiceSubscription().getSubscriptionId());
        assertEquals(7, sims.getDataSubscription().getMnc());

        // serving and neighbour cells with their identity keys and levels
        List<String> cells = new ArrayList<>();
        for (CellRecord cell : CellInfoTracker.readCells(CellRecord.ServiceType.VOICE)) {
            cells.add(cell.getLocation().getRadioTypeCode() + ":" + cell.getLocation() + ":" + cell.getSignalStrength().getDbm());
        }
        assertEquals(Arrays.asList("13:4711#1234567:-97", "16:310#2201:-81", "3:520#88001:-93",
                "4:310#7#4401#-1200#9000:-88"), cells);

        // the serving cell reaches the core's mobile tracker with the signal change
        phone.setSignalStrength(ReflectionHelpers.callConstructor(android.telephony.SignalStrength.class));
        CellInfoTracker tracker = CoreMediator.getCore().getMobileTracker();
        assertTrue(NetPerformTestSupport.await(() -> new ArrayList<>(tracker.getCells()).stream()
                .anyMatch(cell -> cell.getLocation().toString().equals("4711#1234567"))));
    }
}
