/*
 * Provides typed getters and setters over the shared preferences held by PrefsStore, each bound to
 * one fixed key, with a default returned when that key is absent. Most single values are written
 * at once through PrefsStore. Grouped writes go through one PrefsEditor so they are applied
 * together: remote reset entries, random ids, session counters, transfer statistics and the
 * library version. Some getters use sentinel defaults to tell a value that was never stored from a
 * stored one. The random ids are created on first read, and a remote configuration can overwrite
 * any key by a type code.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.CoreConfig;
import app.core.CoreMediator;
import app.core.SessionCounters;
import app.event.monitor.DisplayStateObservable;
import app.net.info.Clock;
import app.telephony.sim.OperatorInfo;
import com.tm.netperform.ByteUtils;

import java.security.SecureRandom;
import java.util.Random;

public class AppPrefs extends PrefsStore {

    /**
     * These pass reads straight to PrefsStore, and most getters here go through them, so a missing
     * key yields the given default.
     */
    public static long getLong2(final String aKey, final long aDefaultValue) {
        return PrefsStore.getLong(aKey, aDefaultValue);
    }

    public static String getString2(final String aKey, final String aDefaultValue) {
        return PrefsStore.getString(aKey, aDefaultValue);
    }

    public static int getInt2(final String aKey, final int aDefaultValue) {
        return PrefsStore.getInt(aKey, aDefaultValue);
    }

    public static long getInitTimestamp() {
        return PrefsStore.getInitTimestamp();
    }

    public static void setLastCallLogAppend(final Long aAppendTs) {
        PrefsStore.putLong("PREFKEY_LAST_CALL_LOG_APPEND", aAppendTs);
    }

    public static Long getLastCallLogAppend() {
        // -1 marks that no append time has been stored yet.
        return getLong2("PREFKEY_LAST_CALL_LOG_APPEND", -1L);
    }

    public static void setLastNrHash(final String aHash) {
        PrefsStore.putString("PREFKEY_LAST_NR_HASH", aHash);
    }

    public static String getLastNrHash() {
        // Returns null rather than an empty string when nothing is stored, so callers can tell
        // "never stored" from a stored empty hash.
        return getString2("PREFKEY_LAST_NR_HASH", null);
    }

    public static void setLastNrHashTimestamp(final Long aHash) {
        PrefsStore.putLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", aHash);
    }

    public static Long getLastNrHashTimestamp() {
        return getLong2("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
    }

    public static void setUnknownTetheringInterface(final String aInterface) {
        PrefsStore.putString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", aInterface);
    }

    public static String getUnknownTetheringInterface() {
        return getString2("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
    }

    public static void setDisplayState(final int aState) {
        PrefsStore.putInt("PREFKEY_DISPLAY_STATE", aState);
    }

    public static int getDisplayState() {
        // Until a state is stored, this reads as the unknown display state value.
        return getInt2("PREFKEY_DISPLAY_STATE", DisplayStateObservable.DisplayState.STATE_UNKNOWN.getValue());
    }

    /**
     * These are the value types a remote reset entry can name. UNKNOWN stands for any unrecognised
     * type code and makes that entry be skipped.
     */
    public enum ValueType {
        UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN
    }

    /**
     * Each reset entry is {key, value, type code}; for example {"k", "42", "i"} stores int 42
     * under "k". All writes are buffered in one editor and applied once, after the loop.
     */
    public static void applyRemoteConfig(final CoreConfig aConfig) {

        // A null config or an empty reset list returns before any editor is created, so nothing is
        // written.
        if (aConfig == null || aConfig.getResetPrefs().isEmpty()) {

            return;
        }

        final PrefsEditor editor = new PrefsEditor();

        for (final String[] entry : aConfig.getResetPrefs()) {

            final String key = entry[0];
            final String valueStr = entry[1];
            final ValueType type = parseValueType(entry[2]);

            // Parse errors are caught per entry. One bad value, such as "abc" typed "i", throws
            // NumberFormatException, is logged and skipped, and the remaining entries are still
            // applied.
            try {

                switch (type) {

                case STRING:

                    editor.putString(key, valueStr);
                    break;

                case BOOLEAN:

                    // parseBoolean never throws: only "true" in any letter case gives true, and
                    // any other text stores false.
                    editor.putBoolean(key, Boolean.parseBoolean(valueStr));
                    break;

                case FLOAT:

                    editor.putFloat(key, Float.parseFloat(valueStr));
                    break;

                case LONG:

                    editor.putLong(key, Long.parseLong(valueStr));
                    break;

                case INTEGER:

                    editor.putInt(key, Integer.parseInt(valueStr));
                    break;

                // An unknown type code writes nothing for that key.
                default:

                    break;
                }

            } catch (final Exception e) {

                CoreMediator.logException(e);
            }

        }// for

        editor.applyChanges();
    }

    /**
     * Maps the one-letter codes s, i, l, f and b to value types; any other code yields UNKNOWN.
     * The match is case-sensitive, so "S" is UNKNOWN.
     */
    private static ValueType parseValueType(final String aString) {

        switch (aString) {

        case "s":

            return ValueType.STRING;

        case "i":

            return ValueType.INTEGER;

        case "l":

            return ValueType.LONG;

        case "f":

            return ValueType.FLOAT;

        case "b":

            return ValueType.BOOLEAN;

        }

        return ValueType.UNKNOWN;
    }

    public static void setLimitsData(final String aLimits) {
        // Written through PrefsStore's encoded-string path, so this key must be read with the
        // matching decoded getter, as getLimitsData does.
        PrefsStore.putEncodedString("KEY_LIMITS_DATA", aLimits);
    }

    public static String getLimitsData() {
        // Returns an empty string when no limits have been stored; the voice and SMS pairs below
        // follow the same encode and decode rule.
        return PrefsStore.getDecodedString("KEY_LIMITS_DATA", "");
    }

    public static void setLimitsVoice(final String aLimits) {
        PrefsStore.putEncodedString("KEY_LIMITS_VOICE", aLimits);
    }

    public static String getLimitsVoice() {
        return PrefsStore.getDecodedString("KEY_LIMITS_VOICE", "");
    }

    public static void setLimitsSms(final String aLimits) {
        PrefsStore.putEncodedString("KEY_LIMITS_SMS", aLimits);
    }

    public static String getLimitsSms() {
        return PrefsStore.getDecodedString("KEY_LIMITS_SMS", "");
    }

    public static void setOuiFritzbox(final String aOui) {
        PrefsStore.putString("KEY_OUI_FRITZBOX", aOui);
    }

    public static String getOuiFritzbox() {
        return getString2("KEY_OUI_FRITZBOX", "");
    }

    public static void setOuiEasybox(final String aOui) {
        PrefsStore.putString("KEY_OUI_EASYBOX", aOui);
    }

    public static String getOuiEasybox() {
        return getString2("KEY_OUI_EASYBOX", "");
    }

    public static void setLastVersionCode(final int aVersionCode) {
        PrefsStore.putInt("KEY_LAST_VERSION_CODE", aVersionCode);
    }

    public static int getLastVersionCode() {
        // 0 means no version code has been stored yet.
        return getInt2("KEY_LAST_VERSION_CODE", 0);
    }

    /**
     * Blanks all three ids in a single apply instead of removing them. The getters treat an empty
     * id as missing, so the next read of each creates a new one.
     */
    public static void clearRandomIds() {

        final PrefsEditor prefs = new PrefsEditor();
        prefs.putString("KEY_RANDOM_ID_1", "");
        prefs.putString("KEY_RANDOM_ID_2", "");
        prefs.putString("KEY_RANDOM_ID_3", "");
        prefs.applyChanges();
    }

    /**
     * Returns the stored id. On first use, or after clearRandomIds, it instead draws 8 bytes from
     * SecureRandom, hex-encodes them, stores the result and returns it. Later calls return that
     * stored value until it is cleared.
     */
    public static String getRandomId1() {
        String rid = AppPrefs.getString2("KEY_RANDOM_ID_1", "");

        if (TextUtils.isEmpty(rid)) {
            // create an random id and store it
            final Random random = new SecureRandom();
            final byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            rid = ByteUtils.toHex(bytes);
            AppPrefs.putString("KEY_RANDOM_ID_1", rid);
        }

        return rid;
    }

    /**
     * Creates its id lazily the same way as getRandomId1, under its own key.
     */
    public static String getRandomId3() {
        String rid = AppPrefs.getString2("KEY_RANDOM_ID_3", "");

        if (TextUtils.isEmpty(rid)) {
            // create an random id and store it
            final Random random = new SecureRandom();
            final byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            rid = ByteUtils.toHex(bytes);
            AppPrefs.putString("KEY_RANDOM_ID_3", rid);
        }

        return rid;
    }

    /**
     * Also creates lazily, under the second key; getRandomId2AsLong calls this so the id is
     * created if it is missing.
     */
    public static String getOrCreateRandomId2() {
        String rid = AppPrefs.getString2("KEY_RANDOM_ID_2", "");

        if (TextUtils.isEmpty(rid)) {
            // create an random id and store it
            final Random random = new SecureRandom();
            final byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            rid = ByteUtils.toHex(bytes);
            AppPrefs.putString("KEY_RANDOM_ID_2", rid);
        }

        return rid;
    }

    /**
     * Return 64 bit random id from KEY_RANDOM_ID_2
     */
    public static Long getRandomId2AsLong() {
        // The string is split because Long.parseLong(s, 16) rejects anything above
        // 0x7fffffffffffffff, so a 16-character id starting with 8 to f would fail. For example,
        // "0123456789abcdef" gives 0x01234567 shifted left 32 bits, ORed with 0x89abcdef, which is
        // 0x0123456789abcdef. A high part of 0x80000000 or more makes the result negative.
        String hex = AppPrefs.getOrCreateRandomId2();

        if (hex == null) {
            return null;
        } else if (hex.length() > 8) {
            // first 8 hex chars as high dword
            final String high = hex.substring(0, 8);
            // rest as low dword
            final String low = hex.substring(8);

            // combine high and low parts
            return (Long.parseLong(high, 16) << 32) | (Long.parseLong(low, 16));
        } else {
            // Eight or fewer hex characters fit in a long directly.
            return Long.parseLong(hex, 16);
        }
    }

    /**
     * returns last known database store transaction timestamp,
     * the current timestamp if none has been stored yet
     *
     * @return transaction timestamp
     */
    public static long getLastDbStoreTransaction() {
        // The default is evaluated on every call, so until a value is stored this returns the
        // current time, not a fixed first-use time.
        return getLong2("bat.last_db_store_transaction", Clock.now());
    }

    public static void setLastDbStoreTransaction(final long db) {
        PrefsStore.putLong("bat.last_db_store_transaction", db);
    }

    public static long getTxLAggmp() {
        return getLong2("tx.l.aggmp", 0L);
    }

    public static void setTxLAggmp(final long aL) {
        PrefsStore.putLong("tx.l.aggmp", aL);
    }

    /**
     * The stored int is read back by getOptInOut: positive means opted in, and zero or below means
     * opted out.
     */
    public static void setOptInOut(final int aInt) {
        PrefsStore.putInt("KEY_OPT_INOUT", aInt);
    }

    public static Boolean getOptInOut() {
        // -4242 marks "never set" and maps to null; otherwise a value above 0 is true and anything
        // else is false. A stored -4242 would also read back as null.
        final int o = AppPrefs.getInt2("KEY_OPT_INOUT", -4242);
        return (o == -4242) ? null : o > 0;
    }

    public static void setOptInTs(final long aTs) {
        PrefsStore.putLong("KEY_OPT_IN_TS", aTs);
    }

    public static long getOptInTs() {
        // -1 means no opt-in time has been stored.
        return AppPrefs.getLong2("KEY_OPT_IN_TS", -1L);
    }

    public static int getRebootNumber() {
        return getInt2("reboot.number", 0);
    }

    public static void setRebootNumber(final int aNum) {
        PrefsStore.putInt("reboot.number", aNum);
    }

    public static long getFacetimeLastTrigger() {
        // An unset trigger reads as the current time, so the time elapsed since it is zero until
        // the first store.
        return getLong2("facetime.lasttrigger", Clock.now());
    }

    public static void setFacetimeLastTrigger(final long aTs) {
        PrefsStore.putLong("facetime.lasttrigger", aTs);
    }

    public static long getScreenLastTrigger(final long aDefault) {
        // The caller decides through aDefault what an unset trigger means; the notification
        // trigger below works the same way.
        return getLong2("screen.lasttrigger", aDefault);
    }

    public static void setScreenLastTrigger(final long aTs) {
        PrefsStore.putLong("screen.lasttrigger", aTs);
    }

    public static long getNotificationLastTrigger(final long aDefault) {
        return getLong2("notification.lasttrigger", aDefault);
    }

    public static void setNotificationLastTrigger(final long aTs) {
        PrefsStore.putLong("notification.lasttrigger", aTs);
    }

    public static Boolean getUsageAccessRequired() {
        // Gives three states: null when never set (sentinel -4711), true for the stored 1 and
        // false for the stored 0 that the setter writes.
        final int o = AppPrefs.getInt2("KEY_USAGE_ACCESS_REQUIRED", -4711);
        return (o == -4711) ? null : o > 0;
    }

    public static void setUsageAccessRequired(final boolean aRequired) {
        PrefsStore.putInt("KEY_USAGE_ACCESS_REQUIRED", aRequired ? 1 : 0);
    }

    /**
     * The speedtest, message and severity counters and timestamps below all read as 0 when unset.
     */
    public static int getSpeedtestNumMobile() {
        return getInt2("KEY_SPEEDTEST_NUM_MOBILE", 0);
    }

    public static void setSpeedtestNumMobile(final int aNum) {
        PrefsStore.putInt("KEY_SPEEDTEST_NUM_MOBILE", aNum);
    }

    public static int getSpeedtestNumWifi() {
        return getInt2("KEY_SPEEDTEST_NUM_WIFI", 0);
    }

    public static void setSpeedtestNumWifi(final int aNum) {
        PrefsStore.putInt("KEY_SPEEDTEST_NUM_WIFI", aNum);
    }

    public static int getNumMessages() {
        return getInt2("KEY_NUM_MESSAGES", 0);
    }

    public static void setNumMessages(final int aNum) {
        PrefsStore.putInt("KEY_NUM_MESSAGES", aNum);
    }

    public static int getSeverity() {
        return getInt2("KEY_SEVERITY", 0);
    }

    public static void setSeverity(final int aNum) {
        PrefsStore.putInt("KEY_SEVERITY", aNum);
    }

    public static long getSpeedtestTs() {
        return getLong2("KEY_SPEEDTEST_TS", 0L);
    }

    public static void setSpeedtestTs(final long aTs) {
        PrefsStore.putLong("KEY_SPEEDTEST_TS", aTs);
    }

    public static long getNumMessagesTs() {
        return getLong2("KEY_NUM_MESSAGES_TS", 0L);
    }

    public static void setNumMessagesTs(final long aTs) {
        PrefsStore.putLong("KEY_NUM_MESSAGES_TS", aTs);
    }

    public static long getSeverityTs() {
        return getLong2("KEY_SEVERITY_TS", 0L);
    }

    public static void setSeverityTs(final long aTs) {
        PrefsStore.putLong("KEY_SEVERITY_TS", aTs);
    }

    public static int getSpeedtestCountMobile() {
        return getInt2("KEY_SPEEDTEST_COUNT_MOBILE", 0);
    }

    public static void setSpeedtestCountMobile(final int aNum) {
        PrefsStore.putInt("KEY_SPEEDTEST_COUNT_MOBILE", aNum);
    }

    public static int getSpeedtestCountWifi() {
        return getInt2("KEY_SPEEDTEST_COUNT_WIFI", 0);
    }

    public static void setSpeedtestCountWifi(final int aNum) {
        PrefsStore.putInt("KEY_SPEEDTEST_COUNT_WIFI", aNum);
    }

    public static int getSpeedtestDay() {
        return getInt2("KEY_SPEEDTEST_DAY", 0);
    }

    public static void setSchemeId(final int aSchemeId) {
        PrefsStore.putInt("KEY_SCEME_ID", aSchemeId);
    }

    public static long getTimestampTmServiceOff() {
        // -1 means no service-off time has been recorded.
        return getLong2("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
    }

    public static void setTimestampTmServiceOff(final long aTs) {
        PrefsStore.putLong("KEY_TIMESTAMP_TM_SERVICE_OFF", aTs);
    }

    public static long getEnableEngineeringMode() {
        // The flag is read as an int and widened to the long return type; it is 0 when unset.
        return getInt2("KEY_ENABLE_ENGINEERING_MODE", 0);
    }

    public static long getEnableFriendlyUserMode() {
        return getInt2("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
    }

    public static long getLastSmsTs(final long aDefault) {
        return getLong2("KEY_LAST_SMS_TS", aDefault);
    }

    public static void setLastSmsTs(final long aSmsTs) {
        PrefsStore.putLong("KEY_LAST_SMS_TS", aSmsTs);
    }

    public static long getLastCallTs(final long aDefault) {
        return getLong2("KEY_LAST_CALL_TS", aDefault);
    }

    public static void setLastCallTs(final long aCallTs) {
        PrefsStore.putLong("KEY_LAST_CALL_TS", aCallTs);
    }

    public static long getLastStDl() {
        return getLong2("KEY_LAST_ST_DL", 0);
    }

    public static void setLastStDl(final long aDl) {
        PrefsStore.putLong("KEY_LAST_ST_DL", aDl);
    }

    public static long getLastStDlTs() {
        return getLong2("KEY_LAST_ST_DL_TS", 0);
    }

    public static void setLastStDlTs(final long aDlTs) {
        PrefsStore.putLong("KEY_LAST_ST_DL_TS", aDlTs);
    }

    public static long getLastRatSsTs() {
        // An unset value reads as the current time, as with the other Clock.now() defaults here.
        return getLong2("KEY_LAST_RAT_SS_TS", Clock.now());
    }

    public static void setLastRatSsTs(final long aRatSsTs) {
        PrefsStore.putLong("KEY_LAST_RAT_SS_TS", aRatSsTs);
    }

    public static int getLastRat() {
        return getInt2("KEY_LAST_RAT", 0);
    }

    public static void setLastRat(final int aRat) {
        PrefsStore.putInt("KEY_LAST_RAT", aRat);
    }

    public static long getTaskDefId() {
        return getLong2("KEY_TASK_DEF_ID", 0);
    }

    public static void setTaskDefId(final long aId) {
        PrefsStore.putLong("KEY_TASK_DEF_ID", aId);
    }

    public static long getAutoTestMsgTrans() {
        return getLong2("KEY_AUTO_TEST_MSG_TRANS", 0);
    }

    public static void setAutoTestMsgTrans(final long aId) {
        PrefsStore.putLong("KEY_AUTO_TEST_MSG_TRANS", aId);
    }

    public static boolean isAutotestSequenceActive() {
        // Defaults to false, so no sequence counts as active until one is set.
        return PrefsStore.getBoolean("KEY_AUTOTEST_SEQUENCE_ACTIVE", false);
    }

    public static void setAutotestSequenceActive(final boolean aActive) {
        PrefsStore.putBoolean("KEY_AUTOTEST_SEQUENCE_ACTIVE", aActive);
    }

    public static long getAppUsageQueryTs(final long aDefault) {
        return getLong2("KEY_APP_USAGE_QUERY_TS", aDefault);
    }

    public static void setAppUsageQueryTs(final long aTs) {
        PrefsStore.putLong("KEY_APP_USAGE_QUERY_TS", aTs);
    }

    public static long getAppUsageWifiQueryTs(final long aDefault) {
        return getLong2("KEY_APP_USAGE_WIFI_QUERY_TS", aDefault);
    }

    public static void setAppUsageWifiQueryTs(final long aTs) {
        PrefsStore.putLong("KEY_APP_USAGE_WIFI_QUERY_TS", aTs);
    }

    public static long getAppUsageMobileQueryTs(final long aDefault) {
        return getLong2("KEY_APP_USAGE_MOBILE_QUERY_TS", aDefault);
    }

    public static void setAppUsageMobileQueryTs(final long aTs) {
        PrefsStore.putLong("KEY_APP_USAGE_MOBILE_QUERY_TS", aTs);
    }

    public static String getCustomerSetDomain() {
        return getString2("PREFKEY_CUSTOMER_SET_DOMAIN", "");
    }

    public static void setAnonModes(final String aModes) {
        PrefsStore.putString("KEY_ANON_MODES", aModes);
    }

    public static String getAnonModes() {
        return getString2("KEY_ANON_MODES", "");
    }

    public static String getDeviceId() {
        return getString2("KEY_DEVICE_ID", "");
    }

    public static void setDeviceId(final String aDeviceId) {
        PrefsStore.putString("KEY_DEVICE_ID", aDeviceId);
    }

    /**
     * The unqualified getBoolean is the static method inherited from PrefsStore.
     */
    public static boolean isDeviceRootState() {
        return getBoolean("KEY_DEVICE_ROOT_STATE", false);
    }

    public static void setDeviceRootState(final boolean aIsRooted) {
        PrefsStore.putBoolean("KEY_DEVICE_ROOT_STATE", aIsRooted);
    }

    public static void setTmUpdate(final boolean aTmUpdate) {
        PrefsStore.putBoolean("KEY_TM_UPDATE", aTmUpdate);
    }

    public static void setTmNew(final boolean aTmNew) {
        PrefsStore.putBoolean("KEY_TM_NEW", aTmNew);
    }

    /**
     * Loads the session counters from six "prf." keys and counts this load. The active-request
     * count rises by one, and the data-request count also rises when the clock reads earlier than
     * the stored last update. For example, stored 1000 with now 900 raises the data count by one
     * and resets the last update to 900. Only these three changed values are written back, in one
     * apply.
     */
    public static SessionCounters loadRecordCounters() {

        final SessionCounters counters = new SessionCounters();
        final SharedPreferences prefs = PrefsStore.getPrefs();
        counters.setPttStartTime(prefs.getLong("prf.lt", 0L));
        counters.setAutoSeconds(prefs.getInt("prf.ut", 0));
        counters.setActiveRequests(prefs.getInt("prf.rsa", 0));
        counters.setDataRequests(prefs.getInt("prf.rsd", 0));
        counters.setMediaCount(prefs.getInt("prf.mp", 0));
        counters.setLastUpdateTime(prefs.getLong("prf.ldrt", 0));

        // in case the clock have been set back more than the last update the data counter will be incremented
        final long now = Clock.now();

        if (now < counters.getLastUpdateTime()) {
            counters.incrementDataRequests();
        }

        // This is set after the comparison so the check above used the previously stored time.
        counters.setLastUpdateTime(now);
        counters.incrementActiveRequests();

        // store counters
        {
            final PrefsEditor prefEdit = new PrefsEditor();
            prefEdit.putInt("prf.rsa", counters.getActiveRequests());
            prefEdit.putInt("prf.rsd", counters.getDataRequests());
            prefEdit.putLong("prf.ldrt", counters.getLastUpdateTime());
            prefEdit.applyChanges();
        }

        return counters;
    }

    public static void setSpeedtestDay(final int aDay) {
        PrefsStore.putInt("KEY_SPEEDTEST_DAY", aDay);
    }

    /**
     * Reads the four transfer counters, each 0 when never stored; storeStats writes the same keys.
     */
    public static TxStats loadTxStats() {
        final TxStats stats = new TxStats();
        final SharedPreferences prefs = PrefsStore.getPrefs();
        stats.number = prefs.getInt("tx.number", 0);
        stats.success = prefs.getInt("tx.success", 0);
        stats.failed = prefs.getInt("tx.failed", 0);
        stats.dropped = prefs.getInt("tx.dropped", 0);
        return stats;
    }

    // stores whichever of the given statistics are present
    public static void storeStats(final TxStats aStats, final SessionCounters aCounters) {

        // With both arguments null no editor is created. Otherwise every given value lands in one
        // apply, so the tx and prf keys written here change together.
        if (aStats == null && aCounters == null) {
            return;
        }

        final PrefsEditor prefEdit = new PrefsEditor();

        if (aStats != null) {
            prefEdit.putInt("tx.number", aStats.number);
            prefEdit.putInt("tx.success", aStats.success);
            prefEdit.putInt("tx.failed", aStats.failed);
            prefEdit.putInt("tx.dropped", aStats.dropped);
        }

        if (aCounters != null) {
            // These are the six keys loadRecordCounters reads, so a save followed by a load
            // returns these values, apart from the three that the load itself updates.
            prefEdit.putLong("prf.lt", aCounters.getPttStartTime());
            prefEdit.putLong("prf.ldrt", aCounters.getLastUpdateTime());
            prefEdit.putInt("prf.ut", aCounters.getAutoSeconds());
            prefEdit.putInt("prf.rsa", aCounters.getActiveRequests());
            prefEdit.putInt("prf.rsd", aCounters.getDataRequests());
            prefEdit.putInt("prf.mp", aCounters.getMediaCount());
        }

        prefEdit.applyChanges();
    }

    /**
     * The code and the name go through one editor so they are applied together.
     */
    public static void setCorelibVersion(final int code, final String name) {
        final PrefsEditor prefs = new PrefsEditor();
        prefs.putInt("KEY_LAST_CORELIB_VERSION_CODE", code);
        prefs.putString("KEY_LAST_CORELIB_VERSION", name);
        prefs.applyChanges();
    }

    public static String getLastCorelibVersion() {
        return getString2("KEY_LAST_CORELIB_VERSION", "");
    }

    public static int getLastCorelibVersionCode() {
        return getInt2("KEY_LAST_CORELIB_VERSION_CODE", 0);
    }

    public static void setLastRilLogAppend(final Long aAppendTs) {
        PrefsStore.putLong("PREFKEY_LAST_RIL_LOG_APPEND", aAppendTs);
    }

    public static Long getLastRilLogAppend(final long aDefaultTs) {
        // The caller's default is returned when no append time has been stored.
        return getLong2("PREFKEY_LAST_RIL_LOG_APPEND", aDefaultTs);
    }

    public static void setDurationLastCall(final int aNum) {
        PrefsStore.putInt("PREFKEY_DURATION_LAST_CALL", aNum);
    }

    public static int getDurationLastCall() {
        return getInt2("PREFKEY_DURATION_LAST_CALL", 0);
    }

    public static OperatorInfo getSimOperatorInfo() {
        // When nothing is stored, the empty-string default is what OperatorInfo.fromJson receives.
        return OperatorInfo.fromJson(getString2("simOperatorInfo", ""));
    }

    public static void setSimOperatorInfo(final OperatorInfo aOpInfo) {
        // Serialised through toJson, the counterpart of the fromJson read in the getter.
        PrefsStore.putString("simOperatorInfo", aOpInfo.toJson().toString());
    }

    public static boolean isHeartBeatState() {
        return PrefsStore.getBoolean("KEY_HEART_BEAT_STATE", false);
    }

    public static void setHeartBeatState(final boolean aHeart) {
        PrefsStore.putBoolean("KEY_HEART_BEAT_STATE", aHeart);
    }

    public static String getAutotestCfg() {
        return getString2("KEY_AUTOTEST_CFG", "");
    }

    public static void setAutotestCfg(final String aCfg) {
        PrefsStore.putString("KEY_AUTOTEST_CFG", aCfg);
    }

    /**
     * Each radio type gets its own key by suffix; for example, aRat "X" uses
     * KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_X. The result is null when unset.
     */
    public static String getSignalLevelSourceRatValidity(final String aRat) {
        return getString2("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + aRat, null);
    }

    public static void setSignalLevelSourceRatValidity(final String aRat, final String aValidity) {
        PrefsStore.putString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + aRat, aValidity);
    }
}
