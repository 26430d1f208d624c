/*
 * Runnable that uploads one DailyPayload as a signed JSON POST and records the outcome in a
 * SendingStore.UploadResult. It builds the URL through the shared SendingHelper with the
 * Configuration from SendingParams, and adds the client id and an HMAC-SHA256 signature of the
 * exact body bytes. It sends the request synchronously over the app's OkHttp client and saves the
 * byte count, status codes, duration and timestamp. Network failures and request-building errors
 * are saved with a response code of 0.
 */
package com.raltatia.datacollection.sending;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.network.NetworkUtils;
import com.raltatia.datacollection.network.ThreadGuard;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class UploadTask implements Runnable {
    public final SendingParams params;
    public final SendingStore.UploadResult result;

    public UploadTask(SendingParams params, SendingStore.UploadResult result) {
        this.params = params;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new DailyPayload().toJson();
            // The body is encoded once, and the same bytes are both sent and signed, so the X-hmac
            // header covers exactly what is posted.
            byte[] returnStr = body.toString().getBytes("utf-8");
            String json = body.toString();

            Request.Builder requestBuilder = new Request.Builder();

            // The shared helper's configuration is overwritten on every run before buildUrl reads
            // it.
            SendingHelper urlBuilder = SendingHelper.SendingHelperHolder.instance;

            //noinspection ConstantConditions
            urlBuilder.configuration = params.configuration;

            String sendingUrl = urlBuilder.buildUrl(params.exceptions, MeasurementType.DAILY);
            // OkHttp's url() throws IllegalArgumentException for a malformed URL, which is
            // recorded below as a 0 code.
            requestBuilder.url(sendingUrl);
            requestBuilder.addHeader("Accept", "*/*");

            requestBuilder.addHeader("X-CLIENT-ID", params.exceptions.getClientId());
            requestBuilder.post(NetworkUtils.toJsonRequestBody(returnStr));
            requestBuilder.addHeader("X-hmac", NetworkUtils.hmacSha256Hex(returnStr, params.exceptions.getHmacKey()));
            requestBuilder.addHeader("X-hmac-version", "2");
            // The size is recorded before sending, so it is saved even when the call fails with an
            // I/O error.
            result.bytesSent = returnStr.length;
            long startTime = System.currentTimeMillis();

            // Checks the shared thread guard
            ThreadGuard guard = ThreadGuard.ThreadGuardHolder.instance;
            Thread.currentThread();
            if (guard == null) {
                throw new NullPointerException();
            }

            Response response;
            try {
                // execute() blocks this thread until a response or a failure arrives, so the task
                // must run off the main thread.
                response = AppContextHolder.httpClient().newCall(requestBuilder.build()).execute();
            } catch (IOException e) {
                // An I/O failure becomes a null response, which is recorded below as code 0.
                response = null;
            } finally {
                guard = ThreadGuard.ThreadGuardHolder.instance;
                Thread.currentThread();
                if (guard == null) {
                    throw new NullPointerException();
                }
            }

            if (response != null) {
                // The response is closed after its code is read, which releases the connection;
                // the body is never read.
                result.handleResponseBody(response.code());
                response.close();
            } else {
                result.responseCodes.add(Integer.valueOf(0));
            }
            // The duration covers the call and the result handling, measured from just before the
            // guard check.
            result.durationMs = System.currentTimeMillis() - startTime;
            result.timestamp = System.currentTimeMillis();
            result.count = 1;
            result.save();
        } catch (IllegalArgumentException iae) {
            // A request-building error saves a 0 code and the current time, but no duration or
            // count.
            result.responseCodes.add(Integer.valueOf(0));
            result.timestamp = System.currentTimeMillis();
            result.save();
        } catch (UnsupportedEncodingException uee) {
        } catch (NullPointerException npe) {
        } catch (IllegalStateException ise) {
            // Handled the same way as IllegalArgumentException: a 0 code with the current time is
            // saved.
            result.responseCodes.add(Integer.valueOf(0));
            result.timestamp = System.currentTimeMillis();
            result.save();
        }
    }
}
