package app.calltracker.ril;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.PackageProvider;
import app.packages.PackageInfos.PackageData;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ProviderReader {

	private final static String keyHead = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
	private final static String keyTail = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
	static final String configKey = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
	static final String providerUri = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));

	static String readRemoteValue(Context context) throws Exception {
		Cursor cursor = null;

		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri remoteUri = Uri.parse(providerUri);

			cursor = contentResolver.query(remoteUri, null, null, null, null);
			if (cursor == null || !cursor.moveToNext()) {
				return null;
			}
			String status = cursor.getString(cursor.getColumnIndex("status"));
			if (!"success".equals(status)) {
				return null;
			}
			String value = cursor.getString(cursor.getColumnIndex("value"));
			byte decrypted[] = decryptAes(Base64.decode(value, Base64.DEFAULT), keyHead + keyTail);
			value = decrypted != null ? new String(decrypted, "UTF-8") : null;
			return value;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static String getIdentifier(Context context) {
		if (context == null) {
			return "";
		}
		try {
			PackageProvider provider = DeviceInfo.getPackageProvider();
			PackageData pi = null;
			try {
				pi = provider.getPackageEntry(configKey);
			} catch (Exception e) {
				return "";
			}

			if (pi == null) {
				return "";
			}

			StringBuilder sb = new StringBuilder();
			if (pi.packageName != null) {
				sb.append(pi.packageName);
			}
			sb.append("#");

			if (pi.versionName != null) {
				sb.append(pi.versionName);
			}
			sb.append("#");

			sb.append(pi.versionCode);

			return sb.toString();
		} catch (Exception e) {
			CoreMediator.logException(e);
		}
		return "";
	}

	private static byte[] decryptAes(byte[] data, String k) {
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("AES");
			SecretKeySpec skeySpec = new SecretKeySpec(k.getBytes(), "AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			CoreMediator.logException(e);
		}
		return null;
	}

}
