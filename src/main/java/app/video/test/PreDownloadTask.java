/*
 * Downloads one test file from the given base URL and discards its contents, then notifies the
 * handler with message 320. A random query value is added to the path at construction, giving each
 * task its own URL. The body is read until end of stream, cancellation or interruption. Any
 * connection or read failure simply ends the task, and the handler still gets 320.
 */
package app.video.test;

import android.os.Handler;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Downloads a test file once before the download measurement and notifies
 * the handler when it is done.
 */

public class PreDownloadTask extends NetworkTask {

  private boolean running = true;
  private final String url;
  private final Handler handler;
  private InputStream inputStream = null;
  private HttpURLConnection connection = null;

  public PreDownloadTask(final Handler handler, final String protocol) {
    url = protocol + "/testfolder/testvec_00512.bin?param=" + new Random().nextInt();
    this.handler = handler;
  }

  @Override
  public void cancel() {
    running = false;

    Logger.log("RO.PreDLMultiTask", "Interrupt()");
    ByteUtils.closeQuietly(inputStream);

    if (connection != null) {
      Logger.log("RO.PreDLMultiTask", "Disconnect HttpURLConnection.");
      try {
        connection.disconnect();
        connection = null;
      } catch (final Exception e) {
        Logger.error("RO.PreDLMultiTask", e, "Could not disconnect.");
      }
    }
    Logger.log("RO.PreDLMultiTask", "Interrupt done.");
  }


  @Override
  public void run() {

    final Thread thread = Thread.currentThread(); // in case of Thread.Interrupt()
    final byte[] buffer = new byte[128 * 1024];

    // One pass only, because both the error paths and the end of the body call cancel().
    while (!thread.isInterrupted() && running) {
      try {
        final URL test_url = new URL(url);
        connection = (HttpURLConnection) test_url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        inputStream = connection.getInputStream();

      } catch (final Exception e) {
        cancel();
        Logger.error("RO.PreDLMultiTask", e);
        break;
      }

      try {
        int fetched = inputStream.read(buffer);
        // The bytes are overwritten in the buffer on each read and never used.
        while (fetched > 0 && !thread.isInterrupted() && running) {
          fetched = inputStream.read(buffer);
        }
      } catch (final Exception e) {
        cancel();
        break;
      }
      cancel();
    }
    // Sent on success, failure and cancellation alike, with no payload.
    handler.obtainMessage(320, null).sendToTarget();
    Logger.log("Speedtest_Speed", "Init DL done");
  }

}
