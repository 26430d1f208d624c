package app.speedtest.engine;

/**
 * Provides Various Router Relavant REQUESTS and ACCESS URLs
 */
public class RouterRequests {

    /**
     * Builds the router status page URL
     *
     * @param host Router IP Address
     * @return URL of the router status page
     */
    public static String getIadStatusUrl(String host) {
        // The host is inserted as given and the page is fetched over plain HTTP.
        return "http://" + host + "/iad_status.stm";
    }

    /**
     * @param host IP Address of Router to access
     * @return raw HTTP request for GetCommonLinkProperties
     */
    public static String getWanCommonLinkRequest(String host) {
        return buildWanCommonLinkRequest(host);
    }


    /**
     * Builds the raw UPnP SOAP request for the GetCommonLinkProperties service
     *
     * @return raw HTTP request
     */
    private static String buildWanCommonLinkRequest(String host) {

        // Content-Length 250 is the length of the XML body including its final CRLF; the body is
        // ASCII, so characters equal bytes, and any change to it must update this number.
        return "POST /igdupnp/control/WANCommonIFC1 HTTP/1.1\r\n"
                + "Host: " + host + ":49000\r\n"
                + "Connection: close\r\n"
                + "Content-Length: 250\r\n"
                + "SOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties\r\n"
                + "Content-Type: text/xml; charset=\"utf-8\"\r\n"
                + "Accept: */*\r\n"
                + "\r\n"
                + "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/></s:Body>"
                + "</s:Envelope>\r\n";
    }


    /**
     * UPnP Port for GetLinkProperties Service
     *
     * @return UPnP port
     */
    public static int getUpnpPort() {
        // Must match the port in the Host header of the SOAP request.
        return 49000;
    }
}
