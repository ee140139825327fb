/*
 * Routes LoginActivity's request for six runtime permissions. The check method reports success at
 * once, offers a rationale with a request object the activity can proceed or cancel, or asks the
 * system directly. The activity passes the system's answer to onRequestPermissionsResult, which
 * maps it to the succeed, ask-again or denied callbacks. Request code 4 links the request to its
 * result.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginActivityPermissionsDispatcher {
    private static final String[] PERMISSION_PERMISSIONSUCCEED = {"android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE", "android.permission.CAMERA"};
    /**
     * Only results carrying this code are handled; any other code falls through the switch without
     * calling the activity.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 4;

    private LoginActivityPermissionsDispatcher() {

    }


    private static final class LoginActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        /**
         * A weak reference lets a finished activity be collected while this request is pending;
         * proceed and cancel then do nothing.
         */
        private final WeakReference<LoginActivity> weakTarget;

        private LoginActivityPermissionSucceedPermissionRequest(LoginActivity
                                                                        target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LoginActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            LoginActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.permissionDenied();
        }
    }


    static void permissionSucceedWithPermissionCheck(LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            // The activity decides when to call proceed or cancel on this object, so the system
            // prompt waits for the rationale.
            target.permissionShowRationable(new LoginActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                    target.permissionAskAgain();
                } else {
                    target.permissionDenied();
                }
                break;
        }
    }
}
