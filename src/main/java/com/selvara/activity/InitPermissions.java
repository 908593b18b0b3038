/*
 * Checks and requests five runtime permissions for S2iInitializeActivity, using request codes 5 to
 * 9 so they are kept apart from the 0 to 4 range of CameraPermissions. When the permission is
 * already held, each request method calls an initialization step on the activity directly;
 * otherwise it starts a system request. onPermissionResult matches the code to its array and calls
 * one of three activity methods: one for a grant, one when the rationale check is false after a
 * denial, and one for the remaining denial case. A grant always leads to the same method as the
 * held check in the matching request method.
 */
package com.selvara.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class InitPermissions {
    /**
     * The arrays pair with codes 5 to 9 in the order background location, fine location, camera,
     * phone state and storage, in both the request methods and the switch.
     */
    private static final String[] backgroundLocationPermissions = {"android.permission.ACCESS_BACKGROUND_LOCATION"};
    private static final String[] fineLocationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] cameraPermissions = {"android.permission.CAMERA"};
    private static final String[] phonePermissions = {"android.permission.READ_PHONE_STATE"};
    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestBackgroundLocation(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, backgroundLocationPermissions)) {
            target.resumeInit();
        } else {
            ActivityCompat.requestPermissions(target, backgroundLocationPermissions, 5);
        }
    }

    static void requestFineLocation(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, fineLocationPermissions)) {
            target.checkLocationSdk();
        } else {
            ActivityCompat.requestPermissions(target, fineLocationPermissions, 6);
        }
    }

    /**
     * A held camera permission continues into requestPermission on the activity, and so does a
     * camera grant in case 7.
     */
    static void requestCamera(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraPermissions)) {
            target.requestPermission();
        } else {
            ActivityCompat.requestPermissions(target, cameraPermissions, 7);
        }
    }

    static void requestPhoneState(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, phonePermissions)) {
            target.restartInit();
        } else {
            ActivityCompat.requestPermissions(target, phonePermissions, 8);
        }
    }

    /**
     * A held storage permission continues into requestLocationAgain, and so does a storage grant
     * in case 9.
     */
    static void requestStorage(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.requestLocationAgain();
        } else {
            ActivityCompat.requestPermissions(target, storagePermissions, 9);
        }
    }

    /**
     * Codes outside 5 to 9, including the 0 to 4 codes used by CameraPermissions, match no case
     * and are ignored.
     */
    static void onPermissionResult(S2iInitializeActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 5:
                // Counts as granted only when every entry in grantResults reports granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.resumeInit();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, backgroundLocationPermissions)) {
                    target.retryAfterPrompt();
                } else {
                    target.retryFromPrompt();
                }
                break;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkLocationSdk();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, fineLocationPermissions)) {
                    target.checkLocationSdkAgain();
                } else {
                    target.recheckLocationSdk();
                }
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {
                    target.requestLocationAccess();
                } else {
                    target.retryLocationPermission();
                }
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.restartInit();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, phonePermissions)) {
                    target.retryInit();
                } else {
                    target.onRetry();
                }
                break;
            // Case 9 is the final case, so it has no break.
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationAgain();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
                    target.openSettingsAgain();
                } else {
                    target.openLocationSettings();
                }
        }

    }
}
