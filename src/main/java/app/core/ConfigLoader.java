package app.core;

import android.content.Context;
import android.util.Base64;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;
import com.tm.netperform.PayloadEncoder;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigLoader {
  private static long configVersion = 0l;

  public ConfigLoader() {
  }

  /**
   * Get a local {@code CoreConfig} from an encoded configuration asset file,
   * then apply a cached remote version of the config if one is present.
   *
   * @param ctx The {@code Context} used to open the asset and cached files.
   * @param assetName The name of the asset file to load local config from.
   * @return The loaded CoreConfig object.
   * @throws Exception
   */
  public static CoreConfig loadFromAsset(Context ctx, String assetName) throws Exception {
    JSONObject localConfigJSON = loadAssetConfig(ctx, assetName);
    return loadWithOverride(ctx, localConfigJSON);
  }

  /**
   * Return the config header version.
   *
   * @param json The decoded config JSON object.
   * @return Config header version if present, 0 if not.
   */
  private static int readVersion(JSONObject json) {
    return json != null ? json.optInt("header.version") : 0;
  }

  /**
   * Decode a file version of the config into its plain bytes.
   * Performs any required decryption/ decompression.
   *
   * @param raw The contents of a config file
   * @throws Exception
   */
  private static byte[] decodeConfigBytes(byte[] raw) throws Exception {
    byte[] data = null;
    // These describe the data layout
    int configType = -1;
    int configFlags = 0;

    if (raw != null && raw.length > 0) {
      raw = Base64.decode(raw, Base64.NO_WRAP);

      byte[] headerBytes = new byte[4];
      System.arraycopy(raw, 0, headerBytes, 0, headerBytes.length);

      // Big Endian byte representation of a 4-byte integer
      int bheader = readBigEndianInt(headerBytes, 0);

      // The header is optional...
      if (bheader >= 0) {
        // lower 16 bits
        configType = 0x0000FFFF & bheader;

        if (configType >= 1 && configType <= 3) {
          // The flags are represented by the upper 16-bits of the lower 32-bits (int)
          configFlags = (bheader & 0xFFFF0000) >> 16;
        }
      }

      data = new byte[raw.length - 4];
      System.arraycopy(raw, 4, data, 0, data.length);
    }

    if (data != null && data.length > 0) {
      long configSeed = -8526607216885045059L;

      if (configType >= 0 && configType <= 1) {
        // Encoded
        ByteUtils.xorCipher(data, 0, data.length, configSeed);
      } else if (configType == 2) {
        byte[] key = new byte[256];
        System.arraycopy(data, 0, key, 0, key.length);

        int encodedSize = data.length - key.length;

        // RSA key
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.UNWRAP_MODE, loadPublicKey());
        Key aesKey = cipher.unwrap(key, "AES", Cipher.SECRET_KEY);

        try {
          // The unwrapped encoded data (AES encrypted)
          encodedSize -= 16;

          if (encodedSize > 0) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            byte[] iv = new byte[16];
            System.arraycopy(data, key.length, iv, 0, 16);

            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

            data = cipher.doFinal(data, key.length + 16, encodedSize);
          }
        } catch (Exception ex) {
          Logger.error("RO.Config", ex);
        }
      } else if (configType == 3) {
        int signatureSize = 256;
        int keySize = 32;
        int firmSize = 16;

        // The unwrapped encoded data (AES encrypted)
        int encodedSize = data.length - (firmSize + keySize + signatureSize);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(loadPublicKey());
        signature.update(data, signatureSize, encodedSize + firmSize + keySize);

        if (!signature.verify(data, 0, signatureSize)) {
          return null;
        }

        byte[] key = new byte[keySize];
        System.arraycopy(data, signatureSize, key, 0, key.length);

        // Simple weak decrypt
        ByteUtils.xorCipher(key, 0, key.length, configSeed);

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        try {
          if (encodedSize > 0) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            byte[] iv = new byte[firmSize];
            System.arraycopy(data, keySize + signatureSize, iv, 0, firmSize);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            data = cipher.doFinal(data, keySize + signatureSize + firmSize, encodedSize);
          }
        } catch (Exception ex) {
          Logger.error("RO.Config", ex);
          return null;
        }
      }

      boolean isCompressed = (configFlags & 0x00000001) != 0;

      // Check the gzip bit
      if (isCompressed) {
        data = ByteUtils.gzipDecompress(data);
      }

      return data;
    }

    return null;
  }

  /**
   * Load the config matching this app's package name for the given
   * environment.
   */
  public static CoreConfig loadForEnvironment(Context context, NetPerformContext.NetPerformEnvironment envType) throws Exception {

    PackageConfigResolver resolver = new PackageConfigResolver();
    String configString = resolver.resolveForEnvironment(context, envType);

    if(null != configString && 0 < configString.length()) {
      JSONObject localConfigJSON = decodeToJson(configString.getBytes());
      return loadWithOverride(context, localConfigJSON);
    }
    return null;
  }

  private static CoreConfig loadWithOverride(Context ctx, JSONObject localConfigJSON) throws NetPerformException {
    CoreConfig localConfig = parseConfig(localConfigJSON);

    Logger.log("RO.Config", "Successfully loaded embedded config.");

    configVersion = localConfig.getConfigId();

    // cached config override will be present if config auto-update occurred
    try {
      JSONObject remoteConfig = loadRemoteConfigFile(ctx);

      if (remoteConfig != null) {
        // Remote config overrides local config
        localConfig = parseConfig(remoteConfig);

        Logger.log("RO.Config", "Successfully loaded remote config file and updated local config.");
      }
    }
    catch (Exception e) {
      CoreMediator.logException(e);
    }

    return localConfig;
  }

  static CoreConfig parseConfig (JSONObject json) throws NetPerformException{
    int version = readVersion(json);
    CoreConfig config = new CoreConfig();

    if(!isAndroidConfig(json, version)){
      throw new NetPerformException("Invalid OS for config.");
    }

    if (config.loadConfig(json)) {
      if (!matchesHeaderVersion(version, config)) {
        throw new NetPerformException("Invalid config file version for NetPerform SDK");
      }
    }
    else {
      throw new NetPerformException("Could not successfully load all keys of embedded config file.");
    }

    return config;
  }

  /**
   * Check that a config version is compatible with this SDK version
   */
  static boolean matchesHeaderVersion(int version, CoreConfig config) {
    // below header version 3 there is no prefix to check
    boolean result = version < 3;

    if (config == null) {
      return false;
    }

    // The SDK compatibility prefix is only checked for header version 3 and above
    if(version >= 3)
      try {
        String configSdkVer = config.getSdkCompat().trim();
        String sdkVer = config.getDefaultAppVersion().trim();

        result = configSdkVer.length() > 0 && sdkVer.startsWith(configSdkVer);
      } catch (Exception ex) {
        CoreMediator.logException(ex);
      }

    return result;
  }

  static boolean isAndroidConfig(JSONObject json, int version){
    if (json == null || version < 2) {
      return false;
    }

    String header = json.optString("header.os");

    if(header != null){
      return header.trim().equalsIgnoreCase("android");
    }
    else{
      return false;
    }
  }

  /**
   * Returns the id of the current local app config or zero if none has been
   * loaded.
   */
  public static long getConfigVersion() {
    return configVersion;
  }

  /**
   * Decode a file version of the config into a JSONObject
   * Performs any required decryption/ decompression.
   *
   * @param data The contents of a config file
   * @throws Exception
   */
  public static JSONObject decodeToJson(byte[] data) throws Exception{
    return new JSONObject(new String(decodeConfigBytes(data)));
  }
  

  /**
   * Read a big endian integer from the given bytes starting at offset
   */
  private static int readBigEndianInt(byte bytes[], int offset) {
    int bigInt = 0;
    for (int i = 0; i < 4 && i + offset < bytes.length; ++i) {
      bigInt <<= 8;
      bigInt |= bytes[i] & 0x000000FF;
    }
    return bigInt;
  }

  /**
   * Load values from remotely retrieved config if this exists.
   * Should override values from embedded config file.
   *
   * @param ctx the Context used to read the cached config file
   * @return the remote config file as a JSONObject or null if no remote file exists
   */
  private static JSONObject loadRemoteConfigFile(Context ctx) {
    JSONObject json = null;
    byte[] encoded = null;

    try {
      encoded = PayloadEncoder.readFile(ctx, "ro_core_rem.cfg");
      if (encoded != null) {
        json = decodeToJson(encoded);
      }
    } catch (Exception ex) {
      CoreMediator.logException(ex);
    }

    return json;
  }

  private static PublicKey loadPublicKey() {
    try {
      String modulus = "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
      String exponent = "AQAB";

      byte[] decodedModulus = Base64.decode(modulus, Base64.NO_WRAP);
      byte[] decodedExponent = Base64.decode(exponent, Base64.NO_WRAP);

      BigInteger bigModulus = new BigInteger(1, decodedModulus);
      BigInteger bigExponent = new BigInteger(1, decodedExponent);

      RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(bigModulus, bigExponent);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return keyFactory.generatePublic(publicKeySpec);
    } catch (Exception e) {
      Logger.error("RO.Config", e);
      return null;
    }
  }
  
  /**
   * Request the specific cfg from the config server.
   * If successful, updates the given config.
   *
   * @param ctx the Context used to cache the fetched config
   * @param cfgCount version of the config to fetch and load
   * @param cfg the config to update
   */
  protected static JSONObject fetchRemoteConfig(Context ctx, long cfgCount, CoreConfig cfg) {
    JSONObject new_json = null;

    try {
      new_json = fetchAndCacheConfig(ctx, cfgCount);

      if ((new_json != null) && (new_json.length() > 0)) {
        if (cfg.loadConfig(new_json)) {
          Logger.log("RO.Config", "Successfully loaded remote config file and updated local config.");
        } else {
          Logger.warn("RO.Config", "Could not successfully load all keys of remote config file.");
        }
      }
    } catch (Exception e) {
      CoreMediator.logException(e);
      return null;
    }

    return new_json;
  }
  
  private static JSONObject loadAssetConfig(Context ctx, String assetName) throws Exception {
    byte[] bytes = PayloadEncoder.readStream(ctx.getAssets().open(assetName));
    if (bytes == null) {
      throw new IOException();
    }
    return decodeToJson(bytes);
  }

  /**
   * Retrieve bytes for a remote configuration from the cfg
   * server. Attempt to decode and store the data.
   *
   * @return the decoded configuration, or null if it could not be retrieved
   */
  private static JSONObject fetchAndCacheConfig(Context ctx, long cfgCount) {
    JSONObject json = null;

    try {
      byte[] cfgBytes = downloadConfigBytes(cfgCount);

      if (cfgBytes != null && cfgBytes.length > 0) {
        json = decodeToJson(cfgBytes);

        if (json != null) {
          PayloadEncoder.writeFile(ctx, cfgBytes, "ro_core_rem.cfg", Context.MODE_PRIVATE);
        }
      } else {
        CoreMediator.logException(new Exception("Invalid config length."));
      }
    } catch (Exception ex) {
      CoreMediator.logException(ex);
    }

    return json;
  }

  private static byte[] downloadConfigBytes(long cfgCount) {
    CoreConfig config = CoreMediator.getAppSettings();

    if (config == null) {
      return null;
    }

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(config.getCfgUrl());
    urlBuilder.append("/mobile_clients/configs/android/");
    urlBuilder.append(cfgCount);
    urlBuilder.append(".cfg");

    return ByteUtils.fetchBytes(urlBuilder.toString());
  }

  static byte[] downloadTaskBytes(long taskId) {
    CoreConfig config = CoreMediator.getAppSettings();

    if (config == null) {
      return null;
    }

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(config.getCfgUrl());
    urlBuilder.append("/mobile_clients/tasks/android/");
    urlBuilder.append(taskId);
    urlBuilder.append(".task");

    return ByteUtils.fetchBytes(urlBuilder.toString());
  }
}
