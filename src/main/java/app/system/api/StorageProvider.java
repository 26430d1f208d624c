/*
 * Queries StorageStats for a storage volume UUID and a user, marked for API 26.
 */
package app.system.api;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;

import java.util.UUID;

public interface StorageProvider {
    @TargetApi(26)
    StorageStats queryStorageStats(UUID storageUuid, int userId);
}
