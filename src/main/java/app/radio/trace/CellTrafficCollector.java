/*
 * Tracks which listed app uids have produced network traffic between collections. On API 22 and
 * above, the constructor schedules a single AsyncTask run twenty minutes later. In that run,
 * onPreExecute copies the mediator's task list into cellTraffic under LOCK. doInBackground then
 * sums each uid's received and sent bytes and swaps the uids that are new or have grown into
 * lastTraffic. Finally, onPostExecute may refresh connectivity. getDeltas returns the package data
 * of cellTraffic whose uids appear in lastTraffic.
 */
package app.radio.trace;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.TrafficCounter;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.packages.PackageInfos;
import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CellTrafficCollector
{
    private static final Object LOCK = new Object();
    /**
     * Maps each uid to the cumulative rx+tx byte total from the last collection; only positive
     * totals are stored.
     */
    private SparseArray<Long> lastTraffic = new SparseArray<>();
    private List<PackageInfos.PackageData> cellTraffic = new ArrayList<>();

    private int sdkVersion = DeviceInfo.getSdkVersion();
    /**
     * Compared with each uid in trackChange; a value of zero or less turns that tracking off.
     */
    private int mode = Clock.getAppUid();

    public CellTrafficCollector()
    {
        scheduleCollect();
    }

    @TargetApi(22)
    private void scheduleCollect()
    {
        // Below API 22 nothing is scheduled, so lastTraffic stays empty and getDeltas returns an
        // empty array.
        if (sdkVersion < 22) return;

        Executors2.getComputationExecutor().scheduleDelayed(
            new Runnable() {
                @Override
                public void run() {
                    // A new task is created here because an AsyncTask instance can be executed
                    // only once.
                    CollectTask asyncTask = new CollectTask();
                    asyncTask.execute();
                }
            },
            20,
            TimeUnit.MINUTES);
    }

    public SparseArray<PackageInfos.PackageData> getDeltas()
    {
        SparseArray<PackageInfos.PackageData> newTraffic = new SparseArray<>();

        synchronized (LOCK)
        {
            // Returns an empty array until a collection has stored at least one uid and the
            // package list is non-empty.
            if (this.lastTraffic != null && this.lastTraffic.size() > 0 &&
                cellTraffic != null && !this.cellTraffic.isEmpty())
            {
                // compare lists
                for (PackageInfos.PackageData _data : this.cellTraffic)
                {
                    int uid = _data.uid;
                    if (this.lastTraffic.indexOfKey(uid) > -1)
                    {
                        newTraffic.put(uid, _data);
                    }
                }
            }
        }

        return newTraffic;
    }

    final class CollectTask extends AsyncTask
    {
        private boolean hasSeenChange = false;
        private boolean hasChanged = false;

        // on API 23, note whether traffic shows up for other apps and for the own app
        @TargetApi(23)
        private void trackChange(long sum, int currentPackageUid)
        {
            // Runs only when the SDK is exactly 23 and mode is positive. Any other uid with a
            // positive total sets hasSeenChange for the rest of the run; the uid equal to mode
            // sets hasChanged whenever its total is non-negative.
            if (sdkVersion == Build.VERSION_CODES.M && mode > 0)
            {
                if (currentPackageUid != mode)
                {
                    hasSeenChange |= (sum > 0L);
                }
                else
                {
                    hasChanged = (sum > -1L);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private boolean needsRetry()
        {
            // True when the mode uid reported a non-negative total but no other uid showed traffic
            // in this run.
            return (sdkVersion == Build.VERSION_CODES.M && !hasSeenChange && hasChanged);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            try
            {
                if (cellTraffic == null || cellTraffic.isEmpty() || lastTraffic == null)
                {
                    return null;
                }

                // Size of the previous snapshot, read before the loop; zero when nothing was
                // stored last time.
                final int size = lastTraffic.size();
                final SparseArray<Long> newTraffic = new SparseArray<>();

                // trackChange is called only when the usage-access preference is unset or false.
                boolean doNotCheckModes = (AppPrefs.getUsageAccessRequired() == null ||
                !AppPrefs.getUsageAccessRequired());
                // limit unknown apps to first 50
                int newCount = 0;
                for (PackageInfos.PackageData _packageData : cellTraffic)
                {
                    int uid = _packageData.uid;
                    long sum = TrafficCounter.getUidRxBytes(uid) + TrafficCounter.getUidTxBytes(uid);
                    if (doNotCheckModes) trackChange(sum, uid);
                    if (sum > 0L)
                    {
                        // With no previous snapshot, at most 50 uids with traffic are stored, in
                        // list order.
                        if (size == 0)
                        {
                            if (newCount < 50)
                            {
                                newTraffic.put(uid, sum);
                                ++newCount;
                            }
                        }
                        else if (lastTraffic.indexOfKey(uid) > -1)
                        {
                            // Example: a stored total of 1000 and a current total of 1500 give a
                            // delta of 500, so 1500 is stored. An unchanged total of 1000 leaves
                            // the uid out of the new snapshot.
                            Long _val = lastTraffic.get(uid);
                            long delta = sum - _val;
                            if (delta > 0L)
                            {
                                newTraffic.put(uid, sum);
                            }
                        }
                        else // created within interval
                        {
                            // A uid with traffic that was absent from the previous snapshot is
                            // stored with its full total.
                            newTraffic.put(uid, sum);
                        }
                    }
                }

                synchronized (LOCK)
                {
                    // The new map is built without the lock and swapped in under LOCK, so
                    // getDeltas reads either the old snapshot or the complete new one.
                    lastTraffic.clear();
                    lastTraffic = newTraffic;
                }
            }
            catch (Exception e)
            {
                CoreMediator.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object)
        {
            try
            {
                super.onPostExecute(object);

                // Runs on the main thread after the background pass and reads the flags set by
                // trackChange.
                if (needsRetry() && CoreMediator.getConnectivity() != null)
                {
                    CoreMediator.getConnectivity().refresh();
                }
            }
            catch (Exception e)
            {
                CoreMediator.logException(e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                super.onPreExecute();

                synchronized (LOCK)
                {
                    cellTraffic.clear();
                    // Refreshed on the main thread, before doInBackground reads it.
                    cellTraffic.addAll(CoreMediator.getInstance().getTaskList());
                }
            }
            catch (Exception e)
            {
                CoreMediator.logException(e);
            }
        }
    }
}
