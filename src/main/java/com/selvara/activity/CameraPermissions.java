/*
 * Checks and requests five runtime permissions for BaseS2iCameraActivity, one permission per
 * request. Each request method calls the activity's continuation directly when the permission is
 * already held; otherwise it asks the system with a fixed request code from 0 to 4.
 * onPermissionResult takes that code back and calls one of three target methods: the granted
 * continuation, a request method when the rationale check is false after a denial, or a denied
 * handler. The codes must stay paired with the same arrays in both places, and they must not clash
 * with the 5 to 9 range used by InitPermissions.
 */
package com.selvara.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CameraPermissions {
    /**
     * Each array holds exactly one permission and is passed both to the held check and to the
     * system request, so the result handler can run the rationale check on the same array.
     */
    private static final String[] backgroundLocationPermissions = new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"};
    private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};
    private static final String[] fineLocationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] phonePermissions = new String[]{"android.permission.READ_PHONE_STATE"};
    private static final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Uses request code 0, which onPermissionResult maps back to
     * recordBackgroundLocationPermission.
     */
    static void requestBackgroundLocation(BaseS2iCameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, backgroundLocationPermissions)) {
            target.recordBackgroundLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, backgroundLocationPermissions, 0);
        }
    }

    static void requestCamera(BaseS2iCameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraPermissions)) {
            target.onCameraPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, cameraPermissions, 1);
        }
    }

    static void requestFineLocation(BaseS2iCameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, fineLocationPermissions)) {
            target.onFineLocationPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, fineLocationPermissions, 2);
        }
    }

    static void requestPhoneState(BaseS2iCameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, phonePermissions)) {
            target.onPhoneStatePermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, phonePermissions, 3);
        }
    }

    /**
     * A storage grant does not have a storage callback of its own; both here and in case 4 it
     * continues straight into checkLocationPermissions.
     */
    static void requestStorage(BaseS2iCameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.checkLocationPermissions();
        } else {
            ActivityCompat.requestPermissions(target, storagePermissions, 4);
        }
    }

    /**
     * Codes other than 0 to 4 match no case and are ignored, so results for requests with other
     * codes pass through with no effect.
     */
    static void onPermissionResult(BaseS2iCameraActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 0:
                // verifyPermissions treats the request as granted only if every entry in
                // grantResults reports granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.recordBackgroundLocationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, backgroundLocationPermissions)) {
                    target.requestBackgroundLocationPermission();
                } else {
                    target.onBackgroundLocationPermissionDenied();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onCameraPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {
                    target.requestCameraPermission();
                } else {
                    target.onCameraPermissionDenied();
                }
                break;
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onFineLocationPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, fineLocationPermissions)) {
                    target.requestFineLocationPermission();
                } else {
                    target.onFineLocationPermissionDenied();
                }
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhoneStatePermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, phonePermissions)) {
                    target.requestPhoneStatePermission();
                } else {
                    target.onPhoneStatePermissionDenied();
                }
                break;
            // Case 4 is the last case, so it needs no break.
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkLocationPermissions();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
                    target.requestStoragePermission();
                } else {
                    target.onStoragePermissionDenied();
                }
        }

    }
}
