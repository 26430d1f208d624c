package com.raltatia.datacollection.measurements.base;

import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoNr;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.CellDataContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.routines.RoutineManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CellScanTest {
    private Application app;

    @Before
    public void setUp() {
        app = freshSdk();
    }

    private static CellInfoGsm gsm(boolean registered, String mnc, int cid) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("208").setMnc(mnc).setLac(17).setCid(cid).setArfcn(60).build())
                .build();
    }

    private static CellInfoNr nr() {
        return CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("208").setMnc("01").setNci(77L).setPci(3).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).build())
                .build();
    }

    private static void sim(TelephonyManager tm, String operator) {
        ShadowTelephonyManager shadow = shadowOf(tm);
        shadow.setSimOperator(operator);
        shadow.setNetworkOperator(operator);
        shadow.setSimOperatorName(operator);
        shadow.setSimCountryIso("fr");
        shadow.setNetworkCountryIso("fr");
    }

    @Test
    public void routineRecordsServingAndNeighbourCellsOfEachSimAsJson() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager first = app.getSystemService(TelephonyManager.class);
        TelephonyManager second = Shadow.newInstanceOf(TelephonyManager.class);
        sim(first, "20801");
        sim(second, "20810");
        // Robolectric keeps one cell list for every TelephonyManager, so both SIMs see these cells
        shadowOf(first).setAllCellInfo(Arrays.<CellInfo>asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc("01").setCi(123456).setPci(7).setTac(100).setEarfcn(6300).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).build())
                        .build(),
                gsm(false, "01", 4242),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("208").setMnc("01").setLac(5).setCid(999).setUarfcn(10700).build())
                        .build(),
                nr()));
        shadowOf(first).setTelephonyManagerForSubscriptionId(2, second);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());

        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        Map<String, JSONObject> records = new HashMap<>();
        List<String> operators = new ArrayList<>();
        Set<String> networkIds = new HashSet<>();
        Cursor cursor = MeasurementDatabase.db.rawQuery("SELECT CN_RECORD, TRIGGER, CN_NETWORK_ID FROM cell_scan", null);
        while (cursor.moveToNext()) {
            JSONObject record = new JSONObject(cursor.getString(0));
            records.put(record.getString("type") + record.getString("operator"), record);
            assertEquals("periodic", cursor.getString(1));
            networkIds.add(cursor.getString(2));
        }
        cursor.close();
        assertEquals(8, records.size());
        // the cells' MCC and MNC (its leading zero kept), or the SIM's operator for NR
        assertEquals(new HashSet<>(Arrays.asList("20801", "20810")), networkIds);
        JSONObject lte = records.get("lte20801");
        assertTrue(lte.getBoolean("registered"));
        assertEquals(123456, lte.getInt("ci"));
        assertEquals(6300, lte.getInt("earfcn"));
        assertEquals(-95, lte.getInt("rsrp"));
        assertEquals("208", lte.getString("mcc"));
        assertFalse(records.get("gsm20801").getBoolean("registered"));
        assertEquals(4242, records.get("gsm20801").getInt("cid"));
        assertEquals(999, records.get("wcdma20801").getInt("cid"));
        assertEquals(77, records.get("nr20801").getLong("nci"));
        assertEquals(-90, records.get("nr20801").getInt("ss_rsrp"));
        assertEquals(123456, records.get("lte20810").getInt("ci"));
        assertEquals(77, records.get("nr20810").getLong("nci"));
    }

    @Test
    public void recordsFollowTheApiLevel() throws Exception {
        JSONObject old = CellInfoRecord.create(gsm(true, "01", 1), new CellDataContext(23, "20801")).json;
        assertEquals(208, old.get("mcc"));
        assertEquals(JSONObject.NULL, old.get("arfcn"));
        assertEquals(JSONObject.NULL, old.get("timing_advance"));
        JSONObject recent = CellInfoRecord.create(gsm(true, "01", 1), new CellDataContext(35, "20801")).json;
        assertEquals("208", recent.get("mcc"));
        assertEquals(60, recent.get("arfcn"));
        assertNull(CellInfoRecord.create(nr(), new CellDataContext(28, "20801")));
    }
}
