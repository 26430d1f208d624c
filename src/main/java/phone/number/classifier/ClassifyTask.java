package phone.number.classifier;

import android.os.AsyncTask;

import app.calllog.CallLogEntry;
import app.calllog.CallLogTracker;

import com.tm.netperform.Logger;

import java.util.HashMap;

public class ClassifyTask extends AsyncTask<HashMap<Long, CallLogEntry>, Void, HashMap<Long, CallLogEntry>> {

    private static final String TAG = "RO.PHONENUMBER.CLASSIFIER.AsyncTask";

    private final CallLogTracker callback;

    public ClassifyTask(CallLogTracker callback) {
        this.callback = callback;
    }

    @Override
    protected HashMap<Long, CallLogEntry> doInBackground(HashMap<Long, CallLogEntry>... maps) {
        Logger.log(TAG, "doInBackground");

        if (maps == null || maps[0] == null) {
            // do nothing if no data provided by caller
            return null;
        }

        Logger.log(TAG, "doInBackground - classify all CLEs");
        for (CallLogEntry cle : maps[0].values()) {
            if (cle == null) {
                continue;
            }
            cle.classify();
        }

        return maps[0];
    }

    @Override
    protected void onPostExecute(HashMap<Long, CallLogEntry> t) {
        deliverResult(t);
    }

    protected void deliverResult(HashMap<Long, CallLogEntry> cles) {
        Logger.log(TAG, "onPostExecute");

        if (cles == null || cles.isEmpty()) {
            return;
        }

        Logger.log(TAG, "onPostExecute - CallLogTrace.append");
        callback.report(cles);
    }
}
