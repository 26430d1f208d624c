package com.ixvoza.netperform.data;

import app.core.CoreMediator;

import com.tm.netperform.PendingMessage;
import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.regex.Pattern;

/**
 * Methods for collecting additional data
 */
public class DataCollector {

  /**
   * Accepts only lowercase ASCII letters, digits and dots. The pattern also matches an empty
   * string, so the caller must reject empty keys before this runs. Any exception from matching is
   * rethrown as NetPerformException.
   */
  private static boolean isValidKey(final String key) {
    try {
      return Pattern.compile("[a-z0-9.]*").matcher(key).matches();
    } catch (Exception e) {
      throw new NetPerformException("invalid character: " + e.getMessage());
    }
  }

  /**
   * Adds additional data to the next message being sent. Nothing is added and false is returned when data
   * collection is not active or custom data collection is disabled.
   * <p>
   * Please be aware of your local data protection regulations. If in doubt, do <i>not</i> use this method.
   *
   * @param key identifier made only of the characters [a-z], [0-9] and [.] (e.g. my.key1)
   * @param message any data to be sent along
   * @return true if the data was added
   */
  public static boolean addCustomDataToNextMessage(String key, String message) throws NetPerformException {
    long start = ApiLogger.now();
    // A missing feature-flag object counts as enabled, so only an inactive collection or an
    // explicit disabled flag returns false. This check runs before validation, so invalid input is
    // not reported while collection is disabled.
    if (!NetPerformContext.isDataCollectionActive() ||
        (!(CoreMediator.getFeatureFlags() == null || CoreMediator.getFeatureFlags().isExtDataEnabled()))) {
      ApiLogger.log("DataCollector", "addCustomDataToNextMessage", "collection disabled", start, ApiLogger.now());
      return false;
    }
    if (key == null || key.length() < 1) {
      ApiLogger.log("DataCollector", "addCustomDataToNextMessage", "empty key", start, ApiLogger.now());
      throw new NetPerformException("key must not be null and length has to be > 0");
    }
    if (!isValidKey(key)) {
      ApiLogger.log("DataCollector", "addCustomDataToNextMessage", "invalid key = " + key, start, ApiLogger.now());
      throw new NetPerformException(
          "Invalid character in key. The key must only contain characters from the following ASCII subset: "
              + "[a-z] [0-9] [.]");
    }
    // Checked before trimming, so a message of only spaces passes here and is stored empty.
    if (message == null || message.length() < 1) {
      ApiLogger.log("DataCollector", "addCustomDataToNextMessage", "empty message", start, ApiLogger.now());
      throw new NetPerformException("message must not be null and length has to be > 0");
    }

    try {
      PendingMessage pendingMessage = new PendingMessage();
      // Stored under "ext." plus the key; for example, key "my.key1" becomes tag "ext.my.key1".
      pendingMessage.tag = "ext." + key;
      pendingMessage.payload = message.trim();
      pendingMessage.persist();
    } catch (Exception e) {
      CoreMediator.logException(e);
      throw new NetPerformException(e.getMessage());
    } finally {
      ApiLogger.log("DataCollector", "addCustomDataToNextMessage", "length=" + message.length(), start,
          ApiLogger.now());
    }

    return true;
  }

  /**
   * Returns whether custom data collection is enabled.
   *
   * @return true if custom data collection is enabled, false if not
   */
  public static boolean isCustomDataCollectionEnabled() {
    return CoreMediator.getFeatureFlags() == null || CoreMediator.getFeatureFlags().isExtDataEnabled();
  }
}
