package app.core;

/**
 * A part of the SDK that writes a section of the report: the section's tag, its version header and
 * the writer of its content (null when it writes through {@link CoreMediator#setTag}).
 */
public interface InfoProvider {

    interface TextSink {
        /** The content collected since the last report. */
        StringBuilder openBuffer();
    }

    String getAppName();

    String getAppVersion();

    TextSink getReportWriter();
}
