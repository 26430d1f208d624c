/*
 * Abstracts ActivityManager and Debug queries: process, service and recent task lists, per-pid
 * memory info, and low-memory, debugger and monkey checks.
 */
package app.system.api;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

public interface ActivityManagerApi {

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();

    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum);

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);

    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids);

    boolean isLowMemory();

    boolean isDebuggerConnected();

    boolean isUserAMonkey();
}
