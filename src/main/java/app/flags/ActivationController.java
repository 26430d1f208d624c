package app.flags;

import app.prefs.AppPrefs;

import com.ixvoza.netperform.NetPerformStateListener;

/**
 * Personalized collection: the user's phone number (kept encoded in the SDK's preferences) and the
 * mode it runs in.
 */
public class ActivationController {

    public void startActivation(ActivationRequest request, NetPerformStateListener listener) {
        AppPrefs.putEncodedString("KEY_MSISDN", request.msisdn);
        AppPrefs.setAnonModes(request.personalized ? request.mode.name() : "");
        if (request.notifyListeners && listener != null) {
            listener.onPersonalizedStarted();
        }
    }

    public void stopActivation(ActivationRequest.Scope scope, boolean resetId, NetPerformStateListener listener) {
        AppPrefs.putEncodedString("KEY_MSISDN", "");
        AppPrefs.setAnonModes("");
        if (resetId) {
            AppPrefs.clearRandomIds();
        }
        if (listener != null) {
            listener.onPersonalizedStopped();
        }
    }

    /** A request of the scope, with the stored phone number. */
    public ActivationRequest createRequest(ActivationRequest.Scope scope) {
        ActivationRequest request = new DefaultActivationRequest();
        request.msisdn = getMsisdn();
        request.personalized = scope == ActivationRequest.Scope.USER_ONLY;
        request.mode = ActivationRequest.Mode.ON;
        return request;
    }

    public void updatePhone(ActivationRequest request, NetPerformStateListener listener) {
        AppPrefs.putEncodedString("KEY_MSISDN", request.msisdn);
        if (listener != null) {
            listener.onPersonalizationUpdated();
        }
    }

    public String getMsisdn() {
        return AppPrefs.getDecodedString("KEY_MSISDN", "");
    }

    /** Whether personalized collection is on. */
    public boolean isUserOnlyMode() {
        return ActivationRequest.Mode.ON.name().equals(AppPrefs.getAnonModes());
    }
}
