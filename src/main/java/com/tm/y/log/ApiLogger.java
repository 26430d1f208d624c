/*
 * Records API calls as timed events, encodes each with PayloadEncoder and writes it to
 * "ro_logs.dat", then dump hands the stored logs out as text. A count of stored events is kept in
 * memory and mirrored in LogPrefs. It is loaded on first add, and once it reaches 1000 new events
 * are dropped until dump resets it. Every public log overload funnels into the five-argument one,
 * which checks the feature flag and turns elapsed-realtime values into a wall-clock timestamp and
 * duration.
 */
package com.tm.y.log;

import android.os.SystemClock;

import app.core.CoreMediator;
import app.flags.FeatureFlags;

import com.tm.netperform.PayloadEncoder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import json.JsonObject;

public class ApiLogger
{
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * -1 means not yet loaded; initCounter replaces it with the stored count on first add.
     */
    static int counter = -1;
    static LogPrefs logPrefs = new LogPrefs();

    /**
     * Callers should take start and end from this elapsed-realtime clock, since log subtracts
     * start from it.
     */
    public static long now()
    {
        return SystemClock.elapsedRealtime();
    }

    private static void persist( ApiCallEvent apiCallEvent )
    {
        saveEvent(apiCallEvent);
        // The incremented value is stored so the cap of 1000 still holds after a process restart.
        logPrefs.setLogCount(++counter);
    }

    private static boolean isLoggingEnabled()
    {
        FeatureFlags featureFlags = CoreMediator.getFeatureFlags();

        if(featureFlags == null)
        {
            // Without feature flags, logging stays on.
            return true;
        }
        return featureFlags.isLogServerEnabled();
    }

    private static void initCounter()
    {
        if( counter < 0 ) {
            counter = logPrefs.getLogCount();
        }
    }

    private static boolean isFull()
    {
        return counter >= 1000;
    }

    private static HashMap<String, ByteArrayOutputStream> loadLogs()
    {
        // Null or empty file content yields null, which dump treats as nothing to send.
        byte[] bytes = PayloadEncoder.readFile("ro_logs.dat");

        if (bytes == null || bytes.length == 0)
        {
            return null;
        }

        return PayloadEncoder.decode(bytes);

    }

    /* write method*/
    public synchronized static void log( String category, String message, long start )
    {
        // Start doubles as end, so the recorded duration is 0.
        log(category, message , null, start, start);
    }

    static void reset()
    {
        try
        {
            lock.lock();
            // Set to 0, not -1, so initCounter will not reload the old count from prefs.
            counter = 0;
            logPrefs.setLogCount(counter);
        }
        catch ( Exception e )
        {
            CoreMediator.logException(e);
        }
        finally
        {
            lock.unlock();
        }

    }

    private static void saveEvent(ApiCallEvent apiCallEvent)
    {
        if (apiCallEvent == null)
        {
            return;
        }

        JsonObject jsonObject = new JsonObject();
        apiCallEvent.writeJson(jsonObject);

        // Both byte conversions use the platform default charset.
        byte[] payload = PayloadEncoder.encode("apilogs".getBytes(), jsonObject.toString().getBytes());

        if (payload != null)
        {
            PayloadEncoder.writeFile(payload, "ro_logs.dat");
        }
    }


    public synchronized static void log(String category, String message, long start, long end){
        log(category, message, null, start, end);
    }

    public synchronized static void log(String category, String message, String target, long start)
    {
        log(category, message, target, start, start);
    }

    public synchronized static void log(String category, String message, String target, long start, long end)
    {
        try
        {
            if (!isLoggingEnabled())
            {
                return;
            }

            long realTime = 0L;
            long duration = 0L;

            // A duration needs end after start and a positive start: start 5000 and end 5300 give
            // 300, while start 0 or end equal to start give 0.
            if(end > start && start > 0L) {
                duration = end-start;
            }

            // realTime is how long ago the call started: now() at 9000 with start 5000 backdates
            // the timestamp by 4000 ms from the current wall time.
            if( start > 0L) {
                realTime = now() - start;
            }

            long timestamp = System.currentTimeMillis() - realTime;


            // When a target is given, it is appended to the message after a '#' separator.
            String msgStruct = (target == null) ? message : message + "#" + target;
            ApiLogger.add(new ApiCallEvent(ApiCallEvent.EventType.API_CALL,  timestamp, category, msgStruct, duration));
        }
        catch(Exception e)
        {
            CoreMediator.logException(e);
        }
    }



    private static void add(ApiCallEvent apiCallEvent)
    {
        if (apiCallEvent == null)
        {
            return;
        }

        // The count is loaded and checked before the lock is taken; once it reaches 1000, events
        // are dropped without being saved.
        initCounter();

        if (isFull())
        {
            return;
        }

        try
        {
            lock.lock();

            persist(apiCallEvent);
        }
        catch ( Exception e )
        {
            CoreMediator.logException(e);
        }
        finally
        {
            lock.unlock();
        }

    }

    public static void dump(final StringBuilder body)
    {
        try
        {
            lock.lock();

            // The branch runs when logging is on, or when the counter is 0 or still -1 because it
            // was never loaded.
            if (isLoggingEnabled() || counter <= 0 )
            {
                HashMap<String, ByteArrayOutputStream> logs = loadLogs();
                if (logs == null || logs.isEmpty())
                {
                    return;
                }

                // reset takes the same ReentrantLock, which this thread already holds, so the call
                // does not block; the count is zeroed before the body is built.
                reset();

                // The entries come from a HashMap, so their order in the body is not fixed.
                Set<HashMap.Entry<String, ByteArrayOutputStream>> set = logs.entrySet();

                body.append("APILogs");
                body.append("{");
                // Output shape is APILogs{v{2}...}, with each stream's toString text appended
                // inside the outer braces.
                body.append("v{")
                        .append(2)
                        .append("}");

                for (Map.Entry<String, ByteArrayOutputStream> me : set)
                {
                    body.append(me.getValue());
                }

                body.append("}");

            }
            else
            {
                // In this branch the file is read but nothing is appended, so body stays
                // unchanged.
                PayloadEncoder.readFile("ro_logs.dat");
            }
        }
        catch(Exception e)
        {
            CoreMediator.logException(e);
        }
        finally
        {
            lock.unlock();
        }

    }

}
