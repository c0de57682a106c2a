package com.naver.glink.android.sdk.ui.write;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions of a fragment. Below API 23 everything declared in the manifest is granted.
 */
class Permissions {

	static boolean has(Fragment fragment, String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The result comes back to the fragment's onRequestPermissionsResult.
	 */
	static void request(Fragment fragment, int requestCode, String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fragment.requestPermissions(permissions, requestCode);
		}
	}

	static boolean allGranted(int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
