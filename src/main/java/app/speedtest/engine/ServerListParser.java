package app.speedtest.engine;

import app.core.CoreMediator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server List Parser
 */
class ServerListParser {


    /**
     * Determine int value if available
     *
     * @param value text to parse
     * @return parsed value or -1
     */
    private static int parseIntOrDefault(String value) {
        // Gives -1 for null, empty, non-numeric or out-of-int-range text; surrounding spaces also
        // give -1 because parseInt does not trim.
        int i;
        if ((value != null) && (value.length() > 0)) {
            try {
                i = Integer.parseInt(value);
            } catch (Exception ex) {
                i = -1;
            }
        } else {
            // default
            i = -1;
        }
        return i;
    }


    /**
     * Parses entries in the following format:
     * <br><code>[id];[address];[server count];[name]</code>
     * <p>
     * If address is <strong>copy</strong> then the url for {@code id} is copied from a base set of Endpoints
     * @param line raw server entries
     * @return list server list
     */
    static LinkedHashMap<Integer, Endpoint> parse (String[] line) {
        return parse(line, new LinkedHashMap<>());
    }


    /**
     * Parse entries, resolving copy entries against the base set
     * @param line to parse
     * @param base set of Endpoints
     * @return parsed Endpoints
     */
    static LinkedHashMap<Integer, Endpoint> parse (String[] line, Map<Integer, Endpoint> base) {

        LinkedHashMap<Integer, Endpoint> res = new LinkedHashMap<>();
        if ((line != null) && (line.length > 0)){
            // Entries with an id below 0 are dropped. A later entry with the same id replaces the
            // earlier one but keeps its position in the map order.
            for (String ep : line){
                Endpoint endpoint = parseEndpoint(ep);
                if (endpoint.getId() >= 0){
                    endpoint = resolveCopy(endpoint, base);
                    res.put(endpoint.getId(), endpoint);
                }
            }
        }
        return res;
    }


    /**
     * Parse a single entry
     *
     * @param line entry separated by ';'
     * @return parsed Endpoint or empty Endpoint
     */
    private static Endpoint parseEndpoint(String line) {
        // Limit -1 keeps trailing empty fields, so "5;url;2;" still has four parts with an empty
        // name; fields after the fourth are ignored.
        String[] _ep = line.split(";", -1);
        if (_ep.length > 3){
            try {
                return new Endpoint (parseIntOrDefault(_ep[0]), _ep[1], parseIntOrDefault(_ep[2]), _ep[3]);
            } catch (Exception e){
                CoreMediator.logException(e);
            }
        }

        // Empty Endpoint has id -1 and is filtered out by the caller
        return new Endpoint();
    }


    /**
     * @param endpoint info from config
     * @param base set of Endpoints to copy from
     * @return the endpoint
     */
    private static Endpoint resolveCopy(Endpoint endpoint, Map<Integer, Endpoint> base) {
        // Copy url of same id from base
        if (endpoint.getUrl().equals("copy") && (base.containsKey(endpoint.getId()))) {
            // Only the exact, case-sensitive url "copy" is replaced, and only when base holds the
            // same id.
            endpoint.setUrl(base.get(endpoint.getId()).getUrl());
        }
        return endpoint;
    }
}
