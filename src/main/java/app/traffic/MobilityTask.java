/*
 * Runs MobilityDetector on a background thread through AsyncTask, handing it the first TreeMap
 * argument and the key used for the result tag; the returned string is always empty and onResult
 * does nothing with it.
 */
package app.traffic;

import android.os.AsyncTask;

import app.core.CoreMediator;

import com.tm.netperform.Logger;

import java.util.TreeMap;

public class MobilityTask extends AsyncTask {

    private String key;

    public MobilityTask(String key) {
        super();
        this.key = key;
    }

    protected String runDetection(TreeMap<Long, Integer>[] params) {
        try {
            Logger.log("RO.MobDetector.AsyncTask", "DoInBackground starts.");
            MobilityDetector mobilityDetector = new MobilityDetector(key);
            if (params != null && params.length > 0)
                mobilityDetector.detect(params[0]);
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
        return "";
    }

    protected void onResult(String result) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // copyOf with TreeMap[].class turns the untyped argument array into a typed one; a
        // non-TreeMap element would throw ArrayStoreException.
        return runDetection(java.util.Arrays.copyOf(params, params.length, TreeMap[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        onResult((String) o);
    }

}
