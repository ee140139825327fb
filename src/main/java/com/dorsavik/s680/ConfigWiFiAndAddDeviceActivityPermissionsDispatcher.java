/*
 * The activity calls permissionSucceedWithPermissionCheck to start and forwards its own
 * onRequestPermissionsResult here. The outcome reaches it as permissionSucceed, permissionAskAgain
 * or permissionDenied, with permissionShowRationable in between when the system wants an
 * explanation first. The PermissionRequest handed to the rationale either repeats the same request
 * with the same code or reports a denial.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Requests the coarse location permission the activity needs to read the Wi-Fi it is on, and
 * maps the outcome to its permission callbacks.
 */
final class ConfigWiFiAndAddDeviceActivityPermissionsDispatcher {
    /**
     * Request code for this permission set; onRequestPermissionsResult acts only on this value.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 3;

    /**
     * requestPermissions asks for exactly this array, so the grant results that come back line up
     * with it entry by entry.
     */
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION};

    private ConfigWiFiAndAddDeviceActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(ConfigWiFiAndAddDeviceActivity target) {
        // Already granted: the success callback runs at once and no system dialog is shown.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            // A rationale is wanted after an earlier denial that did not block further requests;
            // the activity then explains and decides through the PermissionRequest.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new ConfigWiFiAndAddDeviceActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    /**
     * Must be fed from the activity's own onRequestPermissionsResult; any other request code falls
     * to default and is ignored, so other requests can share that callback.
     */
    static void onRequestPermissionsResult(ConfigWiFiAndAddDeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // A denial with no rationale wanted any more means the user chose not to be
                    // asked again.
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

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; proceed and cancel
     * do nothing once it has been collected.
     */
    private static final class ConfigWiFiAndAddDeviceActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<ConfigWiFiAndAddDeviceActivity> weakTarget;

        private ConfigWiFiAndAddDeviceActivityPermissionSucceedPermissionRequest(ConfigWiFiAndAddDeviceActivity target) {
            this.weakTarget = new WeakReference<ConfigWiFiAndAddDeviceActivity>(target);
        }

        @Override
        public void proceed() {
            ConfigWiFiAndAddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            // Same code as the direct request, so the answer comes back through
            // onRequestPermissionsResult above.
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            ConfigWiFiAndAddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the rationale counts as a plain denial, not as ask-again.
            target.permissionDenied();
        }
    }
}
