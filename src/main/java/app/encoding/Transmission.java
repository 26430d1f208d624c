package app.encoding;

import org.json.JSONObject;

/**
 * One upload: where it goes, what it sends and what came back.
 */
public class Transmission {

    private final String destination;
    private final byte[] body;
    private JSONObject response;
    private String errorMessage = "";

    Transmission(String destination, byte[] body) {
        this.destination = destination;
        this.body = body;
    }

    public String getDestination() {
        return destination;
    }

    byte[] getBody() {
        return body;
    }

    public boolean hasResponse() {
        return response != null;
    }

    public JSONObject getResponse() {
        return response;
    }

    void setResponse(JSONObject response) {
        this.response = response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
