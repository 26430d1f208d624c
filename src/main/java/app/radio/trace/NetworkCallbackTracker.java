/*
 * Turns connectivity callbacks into short brace-delimited text entries and publishes them from
 * time to time as the "NwOb" tag. startMonitoring and stopMonitoring act only on API 24 and above.
 * They register or remove this object as both a telephony listener and a network callback, and
 * record START or STOP. Each event passes through the synchronized recordEvent, which builds an
 * entry with buildEntry, appends it to events and calls flush. The telephony callbacks keep the
 * latest data-service cell location and signal, and buildEntry adds these to every entry.
 */
package app.radio.trace;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.ServiceState;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.encoding.EventFormatter;
import app.event.monitor.CellInfoListener;
import app.event.monitor.TelephonyObservers;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.signal.CellSignalInfo;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Records {@link ConnectivityManager.NetworkCallback} events as traces.
 */
@TargetApi(21)
public class NetworkCallbackTracker extends ConnectivityManager.NetworkCallback implements CellInfoListener
{
    /**
     * Pending entries, capped at 50 plus one LIMIT_REACHED marker; emptied in place when flushed.
     */
    private List<String> events = new ArrayList<>();
    /**
     * Time of the previous recordEvent call, not of the previous flush. It starts at zero, so the
     * very first event is published at once.
     */
    private long lastFlushTime = 0L;

    // Signal strengths
    private CellSignalInfo dataLink = null;

    /**
     * Latest cell location whose network types include DATA; updates without DATA leave it
     * unchanged.
     */
    private CellLocationInfo dataNetwork = null;

    @TargetApi(24)
    public void startMonitoring()
    {
        if (DeviceInfo.getSdkVersion() >= 24)
        {
            TelephonyObservers registry = CoreMediator.getInstance().getRequestCache();
            registry.addListener(this);

            DeviceInfo.getConnectivityProvider().registerNetworkCallback(this);

            recordEvent(NetworkEvent.START);
        }
    }

    @TargetApi(24)
    public void stopMonitoring()
    {
        if (DeviceInfo.getSdkVersion() >= 24)
        {
            TelephonyObservers registry = CoreMediator.getInstance().getRequestCache();
            registry.removeListener(this);

            DeviceInfo.getConnectivityProvider().unregisterNetworkCallback(this);

            recordEvent(NetworkEvent.STOP);
        }
    }

    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);
        recordEvent(NetworkEvent.ON_AVAILABLE, network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        // Only forwards to super; no entry is recorded for capability changes, nor for the link
        // property changes below.
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        super.onLosing(network, maxMsToLive);
        // The extra part reads, for example, max{30000} for a 30000 ms linger time.
        StringBuilder sb = new StringBuilder(128).append("max{").append(maxMsToLive).append("}");
        recordEvent(NetworkEvent.ON_LOSING, network, sb.toString());
    }

    @Override
    public void onLost(Network network)
    {
        super.onLost(network);
        recordEvent(NetworkEvent.ON_LOST, network);
    }

    @Override
    public void onUnavailable()
    {
        super.onUnavailable();
        recordEvent(NetworkEvent.ON_UNAVAILABLE);
    }

    private void recordEvent(NetworkEvent event)
    {
        recordEvent(event, null);
    }

    private void recordEvent(NetworkEvent event, Network network)
    {
        recordEvent(event, network, "");
    }

    private String buildEntry(NetworkEvent event, Network network, String extra)
    {
        // START, STOP, ON_UNAVAILABLE and LIMIT_REACHED pass no network, so the formatter receives
        // a null NetworkInfo.
        NetworkInfo networkInfo = (network != null ? DeviceInfo.getConnectivityProvider().getNetworkInfo(network) : null);

        StringBuilder sb = new StringBuilder(128);
        sb.append("e{");
        try
        {
            // Entry layout: e{ev{code}ts{time}nwi{info}, then optional ex{extra},
            // c{cell}cOp{code}cTs{time}, the signal log string and sa{state}, each present only
            // when its source is available, then a closing brace.
            sb.append("ev{").append(event.getCode()).append("}");
            sb.append("ts{").append(DateFormatter.formatTimestamp(Clock.now())).append("}");
            sb
                .append("nwi{")
                .append(EventFormatter.formatNetworkInfo(networkInfo).toString())
                .append("}");

            if (extra != null && extra.length() > 0)
            {
                sb.append("ex{").append(extra).append("}");
            }

            if (dataNetwork != null)
            {
                sb
                    .append("c{")
                    .append(dataNetwork.toString())
                    .append("}");
                sb.append("cOp{").append(dataNetwork.getNetwork().getFormattedCode()).append("}");
                sb
                    .append("cTs{")
                    .append(DateFormatter.formatTimestamp(dataNetwork.getTimestamp()))
                    .append("}");
            }

            if (dataLink != null)
            {
                sb.append(dataLink.toLogString());
            }

            ServiceState serviceState = CoreMediator.getInstance().getServiceState();
            if (serviceState != null)
            {
                sb.append("sa{").append(serviceState.getState()).append("}");
            }
        }
        catch (Exception e)
        {
            CoreMediator.logException(e);
        }
        finally
        {
            // Runs even after an exception, so every entry ends with the closing brace of e{.
            sb.append("}");
        }

        return sb.toString();
    }

    private synchronized void recordEvent(NetworkEvent event, Network network, String extra)
    {
        String message = buildEntry(event, network, extra);
        // Example: calls 1 to 50 store their entries; call 51 stores a LIMIT_REACHED entry
        // instead. Later calls store nothing until a flush clears the list.
        if (events.size() < 50)
        {
            events.add(message);
        }
        else if (events.size() == 50)
        {
            // note once that the limit was reached
            events.add(buildEntry(NetworkEvent.LIMIT_REACHED, null, ""));
        }

        flush(events);
    }

    private void flush(List<String> localList)
    {
        long time = Clock.now();
        // Publishes only when at least ten minutes separate this call from the previous one.
        // Example: events at minutes 1 and 5 are kept, and an event at minute 16 publishes all
        // three concatenated in order.
        if (Math.abs(time - lastFlushTime) >= 600000L && !localList.isEmpty()) // 10 * 60 * 1000
        {
            StringBuilder sb = new StringBuilder(1024);
            for (String msg : localList)
            {
                sb.append(msg);
            }

            CoreMediator.getInstance().setTag("NwOb", sb.toString());
            // Clears the shared events list in place while the recordEvent lock is held.
            localList.clear();
        }

        // Updated on every call, whether or not anything was published.
        lastFlushTime = time;
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord)
    {
        // ignore this
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo cell)
    {
        // The cell must not be null, because its network types are read.
        dataNetwork = (cell.getNetworkTypes().contains(CellRecord.ServiceType.DATA)) ? cell : dataNetwork;
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo signal)
    {
        // Keeps the last signal reporting the DATA service; other updates leave the previous one
        // in place.
        dataLink = (signal.getNetworkTypes().contains(CellRecord.ServiceType.DATA)) ? signal : dataLink;
    }


    /**
     * Codes written into the ev{} part of each entry.
     */
    private enum NetworkEvent
    {
        START(0),
        STOP(1),
        ON_AVAILABLE(2),
        ON_LOSING(3),
        ON_LOST(4),
        ON_UNAVAILABLE(5),
        ON_CAPABILITIES_CHANGED(6),
        ON_LINK_PROPS_CHANGED(7),
        LIMIT_REACHED(8);

        int code;
        private NetworkEvent(int value)
        {
            this.code = value;
        }
        int getCode() { return this.code; }
    }

}
