package app.autotest;

import java.lang.ref.WeakReference;

class WeakConditionTaskHolder extends AutoTestRunnable {
  WeakConditionTaskHolder(TaskListener callback, AutoTask item) {
    super(callback, item);
    // The ConditionCheckTask is reachable from here only through a weak reference.
    workerRef = new WeakReference<>(new ConditionCheckTask(callback, item));
  }
}
