package com.ixvoza.netperform.data;

/**
 * A running data request of the SDK's data API.
 */
public interface DataRequest {

    /**
     * @return whether the request was still running and is now cancelled
     */
    boolean cancelRequest();
}
