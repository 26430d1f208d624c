/*
 * Builds a crash record for an uncaught exception and hands the exception on to the handler it was
 * given. The exception's class name and message are Base64 encoded, and its stack trace is gzip
 * compressed and then Base64 encoded. These go into a flat text record of tag{value} fields
 * together with device, app, configuration and clock values. The record is encoded under the label
 * "Exception_UC" and saved in the metadata store. A failure while building or saving the record
 * does not stop the delegation to the earlier handler.
 */
package app.core;

import android.util.Base64;

import app.net.info.Clock;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.PayloadEncoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Default {@link Thread.UncaughtExceptionHandler} that stores a report of the uncaught exception and then
 * delegates execution to the previous handler.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * The handler that runs after the report is stored; when it is null, the report is the only
     * thing done.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    CrashReporter(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        defaultHandler = uncaughtExceptionHandler;
    }

    /**
     * Called when an exception reaches the bottom of a thread.
     * The report includes the exception stack encoded as a String.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A null throwable ends the call here, before any record is built and before the earlier
        // handler is called.
        if (e == null) {
            return;
        }

        try {
            String name = e.getClass() != null ? e.getClass().getName() : null;
            // An empty string stays when the class name is missing or empty, so the name{} field
            // is then empty rather than absent.
            String base64ExceptionName = "";
            if (name != null && name.length() > 0) {
                byte[] strBytes = name.getBytes();
                // NO_WRAP keeps the output on one line, and the Base64 alphabet contains no
                // braces, so the value cannot close its field early.
                base64ExceptionName = Base64.encodeToString(strBytes, Base64.NO_WRAP);
            }

            String msg = e.getMessage();
            String base64ExceptionMessage = "";
            if (msg != null && msg.length() > 0) {
                // getBytes uses the platform default charset.
                byte[] strBytes = msg.getBytes();
                base64ExceptionMessage = Base64.encodeToString(strBytes, Base64.NO_WRAP);
            }

            // The stack trace is printed into memory so it can be compressed; an empty trace
            // leaves bytes null and the trace{} field empty.
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bs, true);
            e.printStackTrace(ps);
            byte[] bytes = null;
            if (bs.size() > 0) {
                bytes = ByteUtils.gzipCompress(bs.toByteArray());
            }
            String base64ExceptionTrace = "";
            if (bytes != null) {
                base64ExceptionTrace = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }

            StringBuilder errorSb = new StringBuilder();

            // Every field is written as tag{value}, and the whole record is wrapped in exuc{...};
            // ver{1} marks the record layout.
            errorSb.append("exuc{");
            errorSb.append("ver{");
            errorSb.append("1");
            errorSb.append("}");

            errorSb.append("na{");
            errorSb.append(CoreMediator.getDeviceModel());
            errorSb.append("}");

            errorSb.append("np{");
            errorSb.append(CoreMediator.getDeviceManufacturer());
            errorSb.append("}");

            errorSb.append("mfv{");
            errorSb.append(CoreMediator.getPackageName());
            errorSb.append("}");

            errorSb.append("mfvc{");
            errorSb.append(CoreMediator.getVersionCode());
            errorSb.append("}");

            final CoreConfig config = CoreMediator.getAppSettings();

            // Without app settings, the v, vc, vn, libv, libvc and cfgid fields are left out
            // entirely, while the fields around them are still written.
            if (config != null) {
                errorSb.append("v{");
                errorSb.append(config.getAppVersion());
                errorSb.append("}");
                errorSb.append("vc{");
                errorSb.append(CoreMediator.getSdkVersion());
                errorSb.append("}");
                String vn = config.getAppName();
                if (vn != null && vn.length() > 0) {
                    errorSb.append("vn{");
                    errorSb.append(vn);
                    errorSb.append("}");
                }
                errorSb.append("libv{");
                errorSb.append(config.getDefaultAppVersion());
                errorSb.append("}");
                errorSb.append("libvc{");
                errorSb.append(config.getDefaultVersionCode());
                errorSb.append("}");
                errorSb.append("cfgid{");
                errorSb.append(config.getConfigId());
                errorSb.append("}");
            }

            errorSb.append("dt{");
            errorSb.append(DateFormatter.format(Clock.now()));
            errorSb.append("}");

            errorSb.append("ut{");
            // Uptime is converted from milliseconds to whole seconds, so 125500 ms becomes
            // ut{125}.
            errorSb.append(Clock.uptime() / 1000);
            errorSb.append("}");

            errorSb.append("wt{");
            errorSb.append(Clock.elapsedRealtime()/1000);
            errorSb.append("}");

            errorSb.append("caut{");
            errorSb.append(CoreMediator.getSessionDuration());
            errorSb.append("}");

            errorSb.append("name{");
            errorSb.append(base64ExceptionName);
            errorSb.append("}");

            errorSb.append("msg{");
            errorSb.append(base64ExceptionMessage);
            errorSb.append("}");

            errorSb.append("trace{");
            errorSb.append(base64ExceptionTrace);
            errorSb.append("}");

            errorSb.append("}");

            // The label and record are passed as byte arrays in the platform default charset.
            byte[] protoBuffer = PayloadEncoder.encode("Exception_UC".getBytes(), errorSb.toString().getBytes());
            CoreMediator.metadataStore.saveMetadata(protoBuffer);
        } catch (Exception e1) {
            // the exception is still passed on below
        }

        // pass the exception on to the previous handler
        if (defaultHandler != null) {
            // This call runs for every non-null exception, including one whose report failed
            // inside the try block.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
