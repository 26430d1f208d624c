package app.autotest;

import java.lang.ref.WeakReference;

class WeakTaskHolder extends AutoTestRunnable {
  private final CallGenerator worker;

  WeakTaskHolder(TaskListener callback, AutoTask item, TaskLog logger) {
    super(callback, item);
    // The holder keeps the CallGenerator strongly as well as through a weak reference.
    worker = new CallGenerator(callback, item, logger);
    workerRef = new WeakReference<>(worker);
  }
}
