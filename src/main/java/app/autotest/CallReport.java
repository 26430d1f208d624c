/*
 * Captures a snapshot of an automatic task together with device state (battery, network, session
 * counters and clock samples) and serializes it as one delimited line. Creating a report from a
 * task records the start time and task identity. Each later update(task) copies the task's
 * progress and re-reads all device values. A prebuilt report instead just joins two given strings.
 * The semicolon and pipe forms share one builder and differ only in how enums, booleans and
 * timestamps are written.
 */
package app.autotest;

import com.tm.netperform.DateFormatter;

import app.core.CoreMediator;
import app.core.battery.BatteryStatus;
import app.core.SessionCounters;
import app.net.info.Clock;
import app.net.info.NetworkHelper;

public class CallReport {
  private TaskType type = TaskType.UNDEFINED;
  private long taskId = 0;
  long startTime = 0;
  private long updateTime = 0;
  public boolean finished = false;

  private TaskStatus state = TaskStatus.INIT;

  /**
   * category and sequence are never assigned in this class, so they stay UNDEFINED and 0 unless
   * other code in the package sets them.
   */
  TaskType category = TaskType.UNDEFINED;
  long sequence = 0;

  /**
   * These stay -1 only in a prebuilt report, since the task constructor reads the battery right
   * away.
   */
  private int batteryLevel = -1;
  private int batteryScale = -1;
  private int plugType = -1;

  private boolean networkUp = NetworkHelper.isNetworkConnected();

  private long autoSeconds = 0;
  private int activeRequests = 0;
  private int dataRequests = 0;

  private int firstSample = 0;
  private int secondSample = 0;
  private int thirdSample = 0;

  private long sessionDuration = 0;

  private String head = "";
  private String tail = "";
  private boolean prebuilt = false;

  /**
   * A prebuilt report ignores every other field, and build returns just head, separator, tail.
   */
  CallReport(String head, String tail) {
    this.prebuilt = true;
    this.head = head;
    this.tail = tail;
  }

  CallReport(AutoTask task) {
    startTime = Clock.now();
    if (task != null) {
      type = task.type;
      taskId = task.taskId;
    }

    loadBattery();
    // Called from the constructor so a fresh report already carries the device snapshot and, for a
    // non-null task, its status.
    update(task);
  }

  private void loadBattery() {
    BatteryStatus stat = CoreMediator.getInstance().getPolicy();

    plugType = stat.getPlugged();
    batteryLevel = stat.getLevel();
    batteryScale = stat.getScale();
  }

  private void loadDevice() {
    loadBattery();
    networkUp = NetworkHelper.isNetworkConnected();

    SessionCounters settings = CoreMediator.getSettings();
    // Without settings the three counters keep their earlier values.
    if (settings != null) {
      settings.accumulateAutoTime();
      autoSeconds = settings.getAutoSeconds();
      activeRequests = settings.getActiveRequests();
      dataRequests = settings.getDataRequests();
    }

    firstSample = Clock.getSamples().first;
    secondSample = Clock.getSamples().second;
    thirdSample = Clock.getSamples().third;

    sessionDuration = CoreMediator.getSessionDuration();
  }

  /**
   * A null task still refreshes the device snapshot but leaves finished, state and updateTime
   * unchanged, so updateTime can remain 0.
   */
  void update(AutoTask task) {
    if (task != null) {
      finished = task.finished;
      updateTime = Clock.now();
      state = task.state;
    }

    loadDevice();
  }

  /**
   * Semicolon form: enum names and true/false, but timestamps stay raw numbers.
   */
  StringBuilder toSemicolonString() {
    return build(";", true, false);
  }

  String toPipeString() {
    return buildPipe().toString();
  }

  String toSemicolonText() {
    return toSemicolonString().toString();
  }

  /**
   * Pipe form: numeric codes and 1/0, but timestamps go through DateFormatter.
   */
  StringBuilder buildPipe() {
    return build("|", false, true);
  }

  /**
   * Field order is fixed at 19 fields joined by 18 separators: type, taskId, start, update,
   * finished, state, category, sequence, level, scale, plug type, network, auto seconds, active
   * requests, data requests, session duration and the three samples. Readers parse by position, so
   * moving or inserting a field shifts every later column.
   */
  private StringBuilder build(String sep, boolean humanReadable, boolean humanReadableTimestamps) {

    StringBuilder builder = new StringBuilder();

    if (prebuilt) {
      return builder.append(head).append(sep).append(tail);
    }

    if (humanReadable) {
      builder.append(this.type.toString());
    } else {
      builder.append(this.type.getCode());
    }

    builder.append(sep);
    builder.append(String.valueOf(taskId));
    builder.append(sep);
    builder.append(formatTime(startTime, humanReadableTimestamps));
    builder.append(sep);
    builder.append(formatTime(updateTime, humanReadableTimestamps));
    if (humanReadable) {
      builder.append(sep);
      builder.append(String.valueOf(finished));
      builder.append(sep);
      builder.append(this.state.toString());
      builder.append(sep);
      builder.append(this.category.toString());
    } else {
      builder.append(sep);
      builder.append(finished ? "1" : "0");
      builder.append(sep);
      builder.append(this.state.getCode());
      builder.append(sep);
      builder.append(this.category.getCode());
    }

    builder.append(sep);
    builder.append(this.sequence);

    builder.append(sep);
    builder.append(this.batteryLevel);

    builder.append(sep);
    builder.append(this.batteryScale);

    builder.append(sep);
    builder.append(this.plugType);
    if (humanReadable) {
      builder.append(sep);
      builder.append(String.valueOf(networkUp));
    } else {
      builder.append(sep);
      builder.append(!networkUp ? "0" : "1");
    }

    builder.append(sep);
    builder.append(this.autoSeconds);

    builder.append(sep);
    builder.append(this.activeRequests);

    builder.append(sep);
    builder.append(this.dataRequests);

    builder.append(sep);
    builder.append(this.sessionDuration);

    builder.append(sep);
    builder.append(this.firstSample);

    builder.append(sep);
    builder.append(this.secondSample);

    builder.append(sep);
    builder.append(this.thirdSample);

    return builder;
  }

  private String formatTime(long timestamp, boolean human_readable) {
    if (human_readable == false) {
      return String.valueOf(timestamp);
    }
    return DateFormatter.formatDate(timestamp);
  }

}
