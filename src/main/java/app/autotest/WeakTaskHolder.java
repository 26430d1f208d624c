package app.autotest;

import java.lang.ref.WeakReference;

class WeakTaskHolder extends AutoTestRunnable {
  WeakTaskHolder(TaskListener callback, AutoTask item, TaskLog logger) {
    super(callback, item);
    // The holder keeps the CallGenerator only through a weak reference.
    workerRef = new WeakReference<>(new CallGenerator(callback, item, logger));
  }
}
