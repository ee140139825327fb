/*
 * Runs the runtime-permission flow for the activity's Wi-Fi and location permission set.
 * permissionSucceedWithPermissionCheck calls permissionSucceed at once when all six are held.
 * Otherwise it gives a request object to permissionShowRationable or asks the system directly with
 * request code 1. The activity must forward onRequestPermissionsResult here, where the grant
 * results are mapped to one of its callbacks.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher {
    private static final int REQUEST_PERMISSIONSUCCEED = 1;

    /**
     * Checked and requested as one set: a single missing permission causes a request for the whole
     * array.
     */
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {android.Manifest.permission.CHANGE_NETWORK_STATE, android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

    private AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(AddDeviceByInputWiFiPasswdActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            // The rationale path is taken when the system says an explanation is due for the set;
            // the request object then decides whether the system dialog follows.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    static void onRequestPermissionsResult(AddDeviceByInputWiFiPasswdActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                // Every grant result must be granted to reach permissionSucceed.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // After a refusal, a missing rationale flag means the user chose not to be
                    // asked again, reported as permissionAskAgain; otherwise it is a plain
                    // permissionDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                        target.permissionAskAgain();
                    } else {
                        target.permissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending request does not keep a destroyed activity alive; proceed and
         * cancel do nothing once it has been collected.
         */
        private final WeakReference<AddDeviceByInputWiFiPasswdActivity> weakTarget;

        private AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(AddDeviceByInputWiFiPasswdActivity target) {
            this.weakTarget = new WeakReference<AddDeviceByInputWiFiPasswdActivity>(target);
        }

        @Override
        public void proceed() {
            AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
            if (target == null) return;
            target.permissionDenied();
        }
    }
}
