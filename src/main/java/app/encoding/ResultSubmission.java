package app.encoding;

/**
 * A report to upload and the listener told how it went.
 */
public class ResultSubmission {

    final TransmissionListener listener;
    String report = "";
    int timeout = ResultUploader.TIMEOUT;

    public ResultSubmission(TransmissionListener listener) {
        this.listener = listener;
    }

    public void setReport(String report) {
        this.report = report;
    }

    /** Starts the submission afresh: no report, the default timeout. */
    public void init() {
        report = "";
        timeout = ResultUploader.TIMEOUT;
    }

    /** The connect and read timeout of the upload in ms; 0 or less keeps the default. */
    public void setTimeout(int timeout) {
        this.timeout = timeout > 0 ? timeout : ResultUploader.TIMEOUT;
    }
}
