package app.autotest;

import java.lang.ref.WeakReference;

class WeakConditionTaskHolder extends AutoTestRunnable {
  private final ConditionCheckTask worker;

  WeakConditionTaskHolder(TaskListener callback, AutoTask item) {
    super(callback, item);
    // The ConditionCheckTask is held strongly here and also exposed through a weak reference.
    worker = new ConditionCheckTask(callback, item);
    workerRef = new WeakReference<>(worker);
  }
}
