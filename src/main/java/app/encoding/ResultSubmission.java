package app.encoding;

/**
 * A report to upload and the listener told how it went.
 */
public class ResultSubmission {

    final TransmissionListener listener;
    String report = "";

    public ResultSubmission(TransmissionListener listener) {
        this.listener = listener;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
