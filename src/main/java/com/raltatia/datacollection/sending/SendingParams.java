/*
 * Value holder pairing the ClientConfig, which supplies the client id and HMAC key for UploadTask,
 * with the Configuration used to build the upload URL.
 */
package com.raltatia.datacollection.sending;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.exceptions.ClientConfig;

public class SendingParams {
    public ClientConfig exceptions;
    public Configuration configuration;

    public SendingParams(ClientConfig exceptions, Configuration config) {
        this.exceptions = exceptions;
        this.configuration = config;
    }
}
