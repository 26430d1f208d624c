package app.speedtest.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.core.CoreMediator;
import app.speedtest.engine.SpeedTestConfig;
import app.net.info.NetworkHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the speedtest endpoints
 */
@SuppressLint("UseSparseArrays")
public class EndpointSet {

    /**
     * reference to config
     */
    private final SpeedTestConfig config;

    /**
     * Default (Base)
     */
    Map<Integer, Endpoint> baseMap = new LinkedHashMap<>();
    /**
     * Empty endpoints until resolve() runs.
     */
    private Endpoint baseEndpoint = new Endpoint();

    /**
     * If not set, the base endpoint should be used as a fallback
     */
    Map<Integer, Endpoint> downlinkMap = new LinkedHashMap<>();
    private Endpoint downlinkEndpoint = new Endpoint();

    /**
     * If not set, the base endpoint should be used as a fallback
     */
    Map<Integer, Endpoint> uplinkMap = new LinkedHashMap<>();
    private Endpoint uplinkEndpoint = new Endpoint();

    /**
     * If not set, the base endpoint should be used as a fallback
     */
    Map<Integer, Endpoint> pingMap = new LinkedHashMap<>();
    private Endpoint pingEndpoint = new Endpoint();

    /**
     * If not set, the base endpoint should be used as a fallback
     */
    Map<Integer, Endpoint> websiteMap = new LinkedHashMap<>();
    private Endpoint websiteEndpoint = new Endpoint();

    /**
     * True once the endpoints are resolved
     */
    private boolean loaded;


    /**
     * Create new EndpointSet from config list
     *
     * @param config for service
     */
    public EndpointSet(SpeedTestConfig config) {
        this.config = config;
        loadDefaults();
    }


    /**
     * Load Defaults for Endpoint
     */
    private void loadDefaults() {
        String[] defaultList = this.config.getUrls();
        // Parsed without a base, so "copy" entries are not resolved here.
        this.baseMap = ServerListParser.parse(defaultList);

        // Downlink / Uplink / Ping / Website service URLs on an endpoint - all use the baseEndpoints
        this.downlinkMap.putAll(this.baseMap);
        // putAll copies references, so every service map starts with the same Endpoint objects as
        // baseMap, and resolve() later finds them equal to the base.
        this.uplinkMap.putAll(this.baseMap);
        this.pingMap.putAll(this.baseMap);
        this.websiteMap.putAll(this.baseMap);

        // Load Not yet complete
        this.loaded = false;
    }


    /**
     * Id of the current network, else of the SIM
     *
     * @return id or 0
     */
    private int resolveServerIndex() {
        int _id;
        try {
            _id = NetworkHelper.getCurrentNetworkInfo().getMcc();
            // An id of 0 or below falls through to the SIM id; a negative result or any exception
            // gives 0.
            if (_id <= 0) {
                _id = NetworkHelper.getCurrentSimInfo().getMcc();
            }

        } catch (Exception e) {
            CoreMediator.logException(e);
            return 0;
        }
        // With 0, pick() matches entries with an id below 1000, since their range starts at 0.
        return _id > -1 ? _id : 0;
    }


    /**
     * Load the endpoint lists from a bundle
     *
     * @param bundle with endpoint lists
     */
    public void loadFromBundle(Bundle bundle) {
        // Makes the next getter resolve again with the new lists.
        this.loaded = false;
        // The base is parsed first because the service lists resolve "copy" against it. A missing
        // key gives a null array, which parses to an empty map, so that service falls back to the
        // base endpoint.
        this.baseMap = ServerListParser.parse(bundle.getStringArray("speedtest_server_url"));
        this.downlinkMap = ServerListParser.parse(bundle.getStringArray("speedtest_server_url_downlink"), this.baseMap);
        this.uplinkMap = ServerListParser.parse(bundle.getStringArray("speedtest_server_url_uplink"), this.baseMap);
        this.pingMap = ServerListParser.parse(bundle.getStringArray("speedtest_server_url_ping"), this.baseMap);
        this.websiteMap = ServerListParser.parse(bundle.getStringArray("speedtest_server_url_website"), this.baseMap);
    }


    /**
     * Base Endpoint as fallback
     */
    public Endpoint getBaseEndpoint() {
        // Resolution is lazy and runs once per load unless resolve() is called directly.
        if (!this.loaded) {
            resolve();
        }
        return this.baseEndpoint;
    }


    /**
     * @return Endpoint
     */
    public Endpoint getDownlinkEndpoint() {
        if (!this.loaded) {
            resolve();
        }
        return this.downlinkEndpoint;
    }


    /**
     * @return Endpoint
     */
    public Endpoint getUplinkEndpoint() {
        if (!this.loaded) {
            resolve();
        }
        return this.uplinkEndpoint;
    }

    /**
     * @return Endpoint
     */
    public Endpoint getPingEndpoint() {
        if (!this.loaded) {
            resolve();
        }
        return this.pingEndpoint;
    }


    /**
     * @return Endpoint
     */
    public Endpoint getWebsiteEndpoint() {
        if (!this.loaded) {
            resolve();
        }
        return this.websiteEndpoint;
    }


    /**
     * Resolve by current network id
     */
    public void resolve() {

        try {

            int id = resolveServerIndex();
            List<Endpoint> usedEndpoints = new ArrayList<>();

            // Base Endpoint
            this.baseEndpoint = pick(id, this.baseMap, new Endpoint());

            // Download
            this.downlinkEndpoint = pick(id, this.downlinkMap, this.baseEndpoint);
            // Services equal to the base are not resolved on their own; at the end they take the
            // base's resolved url, so they share its server index.
            if (this.downlinkEndpoint.equals(this.baseEndpoint)) {
                usedEndpoints.add(this.downlinkEndpoint);
            } else {
                applyFallback(this.downlinkEndpoint, "");
            }

            // Upload
            this.uplinkEndpoint = pick(id, this.uplinkMap, this.baseEndpoint);
            if (this.uplinkEndpoint.equals(this.baseEndpoint)) {
                usedEndpoints.add(this.uplinkEndpoint);
            } else {
                applyFallback(this.uplinkEndpoint, "");
            }

            // Ping
            this.pingEndpoint = pick(id, this.pingMap, this.baseEndpoint);
            if (this.pingEndpoint.equals(this.baseEndpoint)) {
                usedEndpoints.add(this.pingEndpoint);
            } else {
                // Fallback is Config Ping URL
                String configPingUrl = this.config != null ? this.config.getHttpUrl() : "";
                // Used only when ping differs from the base and has no url of its own.
                applyFallback(this.pingEndpoint, configPingUrl);
            }

            // Website
            this.websiteEndpoint = pick(id, this.websiteMap, this.baseEndpoint);
            if (this.websiteEndpoint.equals(this.baseEndpoint)) {
                usedEndpoints.add(this.websiteEndpoint);
            } else {
                applyFallback(this.websiteEndpoint, "");
            }

            // Base Config as last
            applyFallback(this.baseEndpoint, "");

            // Endpoints equal to base take its resolved url
            if (!usedEndpoints.isEmpty()) {
                // Runs after the base is resolved, so the base and every service equal to it end
                // up with one and the same [SERVER_IDX] choice.
                for (Endpoint e : usedEndpoints) {
                    e.setUrl(this.baseEndpoint.getUrl());
                }
            }
        } catch (Exception e) {
            // loaded is still set below, so the getters do not retry a failed resolve until the
            // next loadFromBundle.
            CoreMediator.logException(e);
        }

        // Done
        this.loaded = true;
    }


    /**
     * Resolve the template if a url is set, else use the fallback url
     */
    private void applyFallback(Endpoint endpoint, String defaultUrlFallback) {
        // A null or blank url takes the fallback, which is "" for every service but ping.
        if (endpoint.hasUrl()) {
            endpoint.resolveTemplate();
        } else {
            endpoint.setUrl(defaultUrlFallback);
        }
    }


    /**
     * Resolve Endpoint by Criteria
     *
     * @param criteria      search criteria
     * @param priorityLevel lookup table
     * @param fallback      configured endpoint as fallback
     * @return instance of Endpoint or falback
     */
    private Endpoint pick(int criteria, Map<Integer, Endpoint> priorityLevel, Endpoint fallback) {

        try {
            if ((priorityLevel == null) || (priorityLevel.isEmpty())) {
                return fallback;
            }

            // Map order decides: the first entry whose range contains criteria wins, otherwise the
            // first unbounded entry, otherwise the fallback. Example: with entries 0 and 5010,
            // criteria 7 picks 5010 and criteria 20 picks 0.
            Endpoint default_ = null;
            for (Map.Entry<Integer, Endpoint> level : priorityLevel.entrySet()) {

                Endpoint endpoint = level.getValue();

                if (endpoint.isUnbounded() && default_ == null) {
                    default_ = endpoint;
                }
                if (endpoint.inRange(criteria)) {
                    default_ = endpoint;
                    break;
                }
            }

            if (default_ != null) {
                return default_;
            }

        } catch (Exception e) {
            // Any failure while scanning returns the fallback.
            CoreMediator.logException(e);
        }

        // no valid entry found - return fallback
        return fallback;
    }


    /**
     * Check if endpoint has a url
     *
     * @param e endpoint to check
     * @return true if url is set
     */
    public boolean isUsable(Endpoint e) {
        // True when the url is non-null and not blank.
        return e.hasUrl();
    }
}
