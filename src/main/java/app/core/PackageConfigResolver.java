/*
 * Picks the encoded config payload for the running app's package. resolveForEnvironment reads the
 * package name, then branches on the environment. Production needs an exact lookup in the
 * ConfigTable package map. Pre-production matches by key prefix and falls back to a built-in
 * default. Package names are compared in the table's key form, made with the shared
 * ByteUtils.xorInPlace seed plus Base64. ConfigLoader.loadForEnvironment passes the returned
 * string to decodeToJson, and a null result means no config.
 */
package app.core;

import android.content.Context;
import android.util.Base64;

import app.net.info.Clock;

import com.tm.netperform.ByteUtils;
import com.ixvoza.netperform.NetPerformContext;

import java.util.LinkedHashMap;

/**
 * Contains the logic to fetch an appropriate config payload based on the
 * package/ context
 */
class PackageConfigResolver {
  /**
   * Filled once per resolver from ConfigTable. Iteration follows the LinkedHashMap's insertion
   * order, so the first key that matches wins.
   */
  private final LinkedHashMap<String, ConfigTable.PackageKeys> packageConfigs;

  PackageConfigResolver() {
    packageConfigs = new ConfigTable().getPackageConfigs();
  }
  
  /**
   * Base64-decodes a table key, then applies ByteUtils.xorInPlace with the shared seed.
   * resolvePreProduction treats the resulting text as a package-name prefix.
   */
  private String decodeObfuscatedKey(String enc_string) {
    byte[] bytes = Base64.decode(enc_string, Base64.NO_WRAP);

    ByteUtils.xorInPlace(bytes, 4549173055460286868L);

    return new String(bytes);
  }

  String resolveForEnvironment(Context context, NetPerformContext.NetPerformEnvironment envType) {
    String result = null;

    // Any exception is swallowed and yields null. This includes a null envType reaching the
    // switch, which throws there.
    try{
      // The package name is read from the application context rather than from the caller's
      // context.
      Context ctx = context.getApplicationContext();
      String pkg = ctx.getPackageName();

      // match configs for pkg and return appropriate config payload
      if (null == pkg || 0 == pkg.length()) {
        return null;
      }

      // Environments other than the two listed cases leave result null.
      switch(envType) {
        case PRODUCTION:
          result = resolveProduction(pkg);
          break;

        case PRE_PRODUCTION:
          result = resolvePreProduction(context, pkg);
          break;
      }
    }
    catch (Exception ex) {
      result = null;
    }

    return result;
  }

  private String resolveProduction(String pkg) {
    String result = null;

    byte[] bytes = pkg.getBytes();
    ByteUtils.xorInPlace(bytes, 4549173055460286868L);
    // Encodes the package with the same seed and Base64 step as the table keys, so an exact string
    // match identifies a known package.
    String obfuscatedPkg = new String(Base64.encode(bytes, Base64.NO_WRAP));

    for (String ePkg : packageConfigs.keySet()) {
      if (obfuscatedPkg.equals(ePkg)) {
        // fetch cfg for package
        ConfigTable.PackageKeys keys = packageConfigs.get(ePkg);
        // Only exact matches reach here, and the first one found ends the loop.
        result = keys.getProductionConfig();
        break;
      }
    }
    
    return result;
  }

  private String resolvePreProduction(Context context, String pkg) {
    String result = null;

    byte[] bytes = pkg.getBytes();
    ByteUtils.xorInPlace(bytes, 4549173055460286868L);
    String obfuscatedPkg = new String(Base64.encode(bytes, Base64.NO_WRAP));

    // When Clock.isEnabled returns false, a package that exactly matches a table key gets null
    // here and never reaches the prefix search.
    if (!Clock.isEnabled(context)) {
      // Unless enabled, known production packages get no pre-production config
      for (String ePkg : packageConfigs.keySet()) {
        if (obfuscatedPkg.equals(ePkg)) {
          // No cfg for pkg
          return result;
        }
      }
    }

    for (String ePkg : packageConfigs.keySet()) {
      String keyHeader = decodeObfuscatedKey(ePkg);
      // Prefix rule: if a key decodes to a leading part of the package name, that key's
      // pre-production payload is used. For example, a decoded key "a.b" matches package
      // "a.b.debug".
      if (pkg.startsWith(keyHeader)) {
        // fetch pre-production config for package
          ConfigTable.PackageKeys keys = packageConfigs.get(ePkg);
          return keys.getPreProductionConfig();
      }
    }

    // Fall back to the default pre-production config
    return "AAEAA9FeThqiTR2/3EdIrnNecx7aNKKlb6N7rK8J1Sspz6AiDfLKGJReTWzLWb+SPiFPVqBiQige0qmnIm1W3H19XysaBnmOB6e4P4xM5lJL542MvZgCkqyH3mtBFdOs1FhTQbNZQldPxfXn/fjpGtEbxfb+OXPxfmevYT7MhLJlAu0eORekoFWYUMqfnwj9uPtc2bRueODYsyOqup2mqRtoTaArfCg9cRzDQmx+jXMDk6FedbuoQtcCokXqXKbcTpjCByNw7CQ9YjYRsaNZItIVEtMWyCBA1Jx7WLyEg0BwZWY1mXexH6UYZfarJ9lbGMm+bXnymW9I/y0QeEd8l9wKMivyKCi29/AOV3tLv+d5UQJ7GhhPSre1W2mxrBUX18pJHs00K7OuM+U8Anvp6RJwyO77PVNyWT9fvMajIcf3jdCJNaRyzqs3OZ3dUv7nn2AheksdK82H3bS0d9kgMdvHnQ/waJOY8idC8k1hQJ8Vuh1B444mg9U8ArblehwJ0nFZ380mWNXbnQ7rKP2pUX2FuT1oMupzJdjsjKNyCbfXHM9NOQfWNqoZvaBG0ptHPYDNzz7zf4CmjEL4b1aik+BPg6UlDguiLUBi/LNa43HaEk33lnxRPTdbDrSNZL2WMwg1RfAOhwjDvIzw4MTVwx3nNBc5QiyHkRuRn8ZOdEJM8W8mwDiSvm9jwz3gjvvsKJ1IIE4y8HAFtFIuRBjWfDR8qJSBKvMsuf2KDkluoj7GGNZxaT4C/5SfqSSwdR54jspvmDlzQq/QtTaoPamJTWYkp2i6TuWMreKYoh7huOz9/UOZh7H7nivuIGKaNGD3H0b2BecIwrkUDkgv5hYid0BQ3dZKVJIlzxaJa/nCglbI6pjGpFjE1oPNswbzDSSEUyP+O3Bf8bMdM2ItOT4cer9UewPBxq3AUDoaIhMKpwvNgp+fKtPi5u9vJtuTo3CYr+j/i8QLeWoGdCaSfTSaEkun1RLRlFQhlXcbtZtXhl+PSBjcNZy45WC39zr65K7Mp/Tt/FtxWIoCAT8gDBy/DokR0IrLC+t2HSMqyhyfkDusPzzc0U8a05/TQwS3/cjRjR/UcoIBQasxZcykzAjpV+nKLIglAUSy5GOBRs3gIDSzUzJe3PzFlgsZ6UhTvHBfr24WXR2mNfabWVB+MvM54xa2cRuvlsXnUoa6N+/7YSd+8TJXZjrZ6F0aNJU7zM2yITocy+Dxg21V4CgrLiUi601URPvzogNsIlNp7Ta4/+UNbrLDos3pjXo+vn8etLQamm+hF3hFBIWy2uoJotQAMudsZR9ZnwsgqUUgGNWDFhDwffsTRRaBWYOj+Ki2RMxC6FHC76BW76t1wJUeqOXahb1HVFRd5wKoPL8hqh+T38ewe0mBImSg86A7gjCf0SJ8jOH4QPJBBgwAqSyAYgR/H5F2wtMKkvtVymlD21w5wHtH1kTxrrdwTUbl3vRHNhx9j8z+AcCMGvnoyUzViPpYJcFPD2FNlO//TkWAX9VJa1dczMhpoqBgEy6jMHrDpl87oeaoPdEuBQccuOUr5In+lsD9Vq67TclGxW8XiIv9tCfnnorJzooGl4ByrqZTfapFJZd6P5NcEjtbEBuxM9q2HkKsRO61G4CIs2umbQas/ryD4u27BN0STc/mPNu6jm8rQ30fRle/+iLS5S0zWnaLJNBeYmjemwQOVMareIf8VZP7ICNKZWzNQyaOjnPDSp7rejjHPR5LbZWib8fSzBbT6k/+bPpHQeWSd939R1dWrKseoNioreCf8IFINrV9dD8b1SL0bUg8RsA7y8fz8JuIvsYDPou14tD0IS3G6UVEr40B/HFDLyjpQq2tYTn2TEtTdeOWnZIvQI2WqIXBmo5Q3ToS4WZquNr+DRAHR0ycGv3TpzYUVUqXsUTYRxIKgjTpc+1j9g==";
  }

}
