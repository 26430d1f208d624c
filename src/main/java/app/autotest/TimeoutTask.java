/*
 * Waits in the background for an AutoTask's timeoutSec. If the task still has a cancelHandle at
 * the deadline, it cancels the task, marks it EXTERNAL_TIMEOUT and reports it aborted; cancelling
 * this AsyncTask ends the wait without touching the task.
 */
package app.autotest;

import android.os.AsyncTask;

import app.core.CoreMediator;
import app.net.info.Clock;

/**
 * Timeout watcher for an AutoTask.
 */
class TimeoutTask extends AsyncTask{

    private TaskListener listener;
    private AutoTask task;

    /** Constructor. */
    TimeoutTask(TaskListener li, AutoTask t){
        this.listener = li;
        this.task = t;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        try{
            if(task.timeoutSec==-1){
                return null;
            }
            // The deadline is measured on the elapsed-realtime clock; for example, timeoutSec 30
            // at 1,000,000 gives 1,030,000.
            long deadline = Clock.elapsedRealtime();
            deadline += task.timeoutSec*1000;
            if(deadline>0){
                // Polls every 500 ms, so a cancellation is noticed within about half a second; an
                // interrupted sleep is ignored and the loop continues.
                while(Clock.elapsedRealtime()<deadline&&!this.isCancelled()){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                if(this.isCancelled()){
                    return null;
                }
                // Without a cancel handle the deadline passes with no change to the task state.
                if(task.cancelHandle!=null){
                    task.cancelHandle.cancel();
                    task.state= TaskStatus.EXTERNAL_TIMEOUT;
                    if(listener!=null){
                        listener.onTaskAborted(task);
                    }
                }
            }
        }catch (Exception e){
            CoreMediator.logException(e);
        }
        return null;
    }

}
