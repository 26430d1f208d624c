/*
 * Keeps push-messaging identifiers in the shared preferences. Each is written through PrefsStore's
 * encoded-string methods and read back decoded, giving an empty string when unset.
 */
package app.prefs;

public class PushPrefs extends PrefsStore {

    public static String getFcmInstanceId() {
        return PrefsStore.getDecodedString("KEY_FCM_INSTANCE_ID", "");
    }

    public static void setFcmInstanceId(final String aFcmInstanceId) {
        PrefsStore.putEncodedString("KEY_FCM_INSTANCE_ID", aFcmInstanceId);
    }

    public static String getUaNamedUser() {
        return PrefsStore.getDecodedString("KEY_UA_NAMED_USER", "");
    }

    public static void setUaNamedUser(final String aUaNamedUser) {
        PrefsStore.putEncodedString("KEY_UA_NAMED_USER", aUaNamedUser);
    }

    public static String getUaChannelId() {
        return PrefsStore.getDecodedString("KEY_UA_CHANNEL_ID", "");
    }

    public static void setUaChannelId(final String aUaChannelId) {
        PrefsStore.putEncodedString("KEY_UA_CHANNEL_ID", aUaChannelId);
    }

    /**
     * Blanks only the Ua channel id and named user; the instance id stays as stored.
     */
    public static void clearPushIds() {
        setUaChannelId("");
        setUaNamedUser("");
    }

}
