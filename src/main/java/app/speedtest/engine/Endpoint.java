package app.speedtest.engine;

import app.net.info.Clock;

/**
 * Location of Speedtest Server for Download, Upload, Ping and Website Measurements.
 */
public class Endpoint {

    /**
     * Name of server
     */
    private String label = "";

    /**
     * Resolved URL to service
     */
    private String url = null;

    /**
     * Server template
     */
    private String template = null;

    /**
     * Id of the entry; id / 1000 and id % 1000 give the range bounds
     */
    private int id = -1;

    /**
     * first part of id (id / 1000)
     */
    int rangeStart;

    /**
     * last part of id (id % 1000)
     */
    int rangeEnd;

    /**
     * Number of servers linked to url
     */
    int serverCount;

    // Empty endpoint
    Endpoint() {
    }


    /**
     * Create endpoint location for speedtest engine.
     */
    Endpoint(int id, String template, int serverCount, String label) {
        // Example: id 5010 gives rangeStart 5 and rangeEnd 10; id 0 gives 0 and 0, which counts as
        // unbounded.
        this.id = id;
        this.template = template;
        // The template stays unchanged for equals and hashCode, while url is overwritten during
        // resolution.
        this.url = this.template;
        this.rangeStart = id / 1000;
        this.rangeEnd = id % 1000;
        // Counts below 1, including the -1 from an unparseable field, become 1.
        this.serverCount = Math.max(1, serverCount);
        this.label = label;
    }


    /**
     * Name of server
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }


    /**
     * Endpoint address of service
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }


    /**
     * Set url for Endpoint
     *
     * @param url to use for endpoint
     */
    void setUrl(String url) {
        // url must not be null, as trim() would throw.
        this.url = url.trim();
    }


    /**
     * check if url has value
     *
     * @return true if url value has content
     */
    boolean hasUrl() {
        return (url != null) && (url.trim().length() > 0);
    }


    /**
     * Fill in the server index when several servers are linked, and trim the url
     */
    void resolveTemplate() {

        String cTemplate = this.url;
        if (cTemplate == null) {
            return;
        }
        if (this.serverCount > 1) {

            // index 0 is mapped to serverCount
            final int serverIdx = (int) (Clock.now() % this.serverCount);
            // Example with serverCount 3: indexes 0, 1, 2 become 3, 1, 2, so the placeholder gets
            // a value from 1 to serverCount.
            final int serverIdxResolved = serverIdx == 0 ? this.serverCount : serverIdx;

            // Works on url, not template, so a second call finds no placeholder left.
            cTemplate = cTemplate.replace("[SERVER_IDX]", String.valueOf(serverIdxResolved));
        }
        this.url = cTemplate.trim();
    }

    /**
     * Check if same
     *
     * @param o object to compare
     * @return true if same
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint e2 = (Endpoint) o;
        // Compares template rather than url, so an endpoint stays equal to itself after its url is
        // resolved; keep in step with hashCode.
        return (serverCount == e2.serverCount) && (id == e2.id) && (label.equals(e2.label)) && (template.equals(e2.template));
    }

    /**
     * Generate hash code
     *
     * @return hashcode based on Endpoint property values
     */
    @Override
    public int hashCode() {
        int sc = 2 + serverCount;
        int lc = 3 * sc + label.hashCode();
        int tc = 5 * lc + template.hashCode();
        return 7 * tc + id;
    }

    /**
     * Id of the entry
     *
     * @return id
     */
    int getId() {
        return id;
    }


    /**
     * Check if server is in range
     *
     * @param id of server
     * @return true if id set in range for server
     */
    boolean inRange(int id) {
        // Both bounds are inclusive; when rangeEnd is below rangeStart, e.g. id 5002, no id
        // matches.
        return (id >= rangeStart) && (this.rangeEnd >= id);
    }


    /**
     * True if bounds on server range are zero
     *
     * @return true if empty
     */
    boolean isUnbounded() {
        return rangeStart == 0 && rangeEnd == 0;
    }
}
