package com.tm.netperform;

import android.os.AsyncTask;

import com.ixvoza.netperform.data.DataRequest;

public class AsyncTaskRequest implements DataRequest {

    private AsyncTask task;

    public AsyncTaskRequest(AsyncTask ayncTask){
        this.task = ayncTask;
    }
    /**
     * Aborts asynchronous request cancellable.
     * @return whether the task was cancelled
     */
    @Override
    public boolean cancelRequest() {
        return task != null && task.cancel(true);
    }
}
