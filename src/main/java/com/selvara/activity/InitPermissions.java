package com.selvara.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class InitPermissions {
    private static final String[] backgroundLocationPermissions = {"android.permission.ACCESS_BACKGROUND_LOCATION"};
    private static final String[] fineLocationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] cameraPermissions = {"android.permission.CAMERA"};
    private static final String[] phonePermissions = {"android.permission.READ_PHONE_STATE"};
    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestBackgroundLocation(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, backgroundLocationPermissions)) {
            target.onBackgroundLocationGranted();
        } else {
            ActivityCompat.requestPermissions(target, backgroundLocationPermissions, 5);
        }
    }

    static void requestFineLocation(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, fineLocationPermissions)) {
            target.onFineLocationGranted();
        } else {
            ActivityCompat.requestPermissions(target, fineLocationPermissions, 6);
        }
    }

    static void requestCamera(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraPermissions)) {
            target.onCameraGranted();
        } else {
            ActivityCompat.requestPermissions(target, cameraPermissions, 7);
        }
    }

    static void requestPhoneState(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, phonePermissions)) {
            target.onPhoneStateGranted();
        } else {
            ActivityCompat.requestPermissions(target, phonePermissions, 8);
        }
    }

    static void requestStorage(S2iInitializeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.onStorageGranted();
        } else {
            ActivityCompat.requestPermissions(target, storagePermissions, 9);
        }
    }

    static void onPermissionResult(S2iInitializeActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onBackgroundLocationGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, backgroundLocationPermissions)) {
                    target.onBackgroundLocationNeverAskAgain();
                } else {
                    target.onBackgroundLocationDenied();
                }
                break;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onFineLocationGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, fineLocationPermissions)) {
                    target.onFineLocationNeverAskAgain();
                } else {
                    target.onFineLocationDenied();
                }
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onCameraGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {
                    target.onCameraNeverAskAgain();
                } else {
                    target.onCameraDenied();
                }
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhoneStateGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, phonePermissions)) {
                    target.onPhoneStateNeverAskAgain();
                } else {
                    target.onPhoneStateDenied();
                }
                break;
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStorageGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
                    target.onStorageNeverAskAgain();
                } else {
                    target.onStorageDenied();
                }
        }

    }
}
