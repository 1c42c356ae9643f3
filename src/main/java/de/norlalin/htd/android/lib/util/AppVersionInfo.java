package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * App and device data sent with every request (device element) and shown in the version info.
 */
public class AppVersionInfo {

	private final Context context;

	public AppVersionInfo(Context context) {
		this.context = context;
	}

	/** The app's version name, "" when the package manager does not know it. */
	public String getVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getAppVersion() {
		return getVersion();
	}

	public String getAppName() {
		ApplicationInfo ai = context.getApplicationInfo();
		CharSequence label = context.getPackageManager().getApplicationLabel(ai);
		return label == null ? context.getPackageName() : label.toString();
	}

	public String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getDeviceType() {
		return Build.MANUFACTURER;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** The tariff structure version: the stored one, else the manifest's tmsv. */
	public String getStructureVersion() {
		String version = GlobalUtil.getHtdPreferences(context).getString("TARIF_STRUKTUR_VERSION", "");
		if (version.length() == 0) {
			String meta = new de.norlalin.htd.android.lib.config.MetaDataReader(context).getMetaString("tmsv");
			version = meta == null ? "" : meta;
		}
		return version;
	}

	public String getVersionText() {
		return "Version " + getVersion() + " (" + getStructureVersion() + ")";
	}

	/** Deletes the library's stored files. */
	public void clearData() {
		FileUtil.deleteHtdlibDir(context);
	}
}
