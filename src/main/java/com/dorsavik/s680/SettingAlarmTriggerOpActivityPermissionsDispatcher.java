/*
 * Decides how to obtain the RECORD_AUDIO permission for SettingAlarmTriggerOpActivity and reports
 * the outcome through that activity's callbacks. permissionSucceedWithPermissionCheck either
 * succeeds at once, hands the activity a request object so it can show a rationale, or asks the
 * system directly under request code 4. The activity must forward its permission results to
 * onRequestPermissionsResult, which turns them into a success, ask-again or denied callback.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SettingAlarmTriggerOpActivityPermissionsDispatcher {
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.RECORD_AUDIO"};
    private static final int REQUEST_PERMISSIONSUCCEED = 4;

    private SettingAlarmTriggerOpActivityPermissionsDispatcher() {
    }

    /**
     * Order matters: an existing grant wins first, and a rationale is offered only before the
     * system dialog is shown, so the activity controls when the request happens.
     */
    static void permissionSucceedWithPermissionCheck(SettingAlarmTriggerOpActivity target) {
        String[] permissionSucceedPermissions = PERMISSION_PERMISSIONSUCCEED;
        if(PermissionUtils.hasSelfPermissions(target, permissionSucceedPermissions)) {
            target.permissionSucceed();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, permissionSucceedPermissions)) {
            target.permissionShowRationable(new SettingAlarmTriggerOpActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, permissionSucceedPermissions, REQUEST_PERMISSIONSUCCEED);
        }

    }

    /**
     * Request codes other than 4 fall through to the empty default and are ignored. On denial, if
     * the system will no longer offer a rationale, permissionAskAgain is called rather than
     * permissionDenied, so the activity can point the user elsewhere.
     */
    static void onRequestPermissionsResult(SettingAlarmTriggerOpActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_PERMISSIONSUCCEED:
            if(PermissionUtils.verifyPermissions(grantResults)) {
                target.permissionSucceed();
            } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionAskAgain();
            } else {
                target.permissionDenied();
            }
        default:
        }
    }

    /**
     * Given to the activity while a rationale is on screen. It holds the activity weakly so a
     * pending rationale does not keep a closed activity alive.
     */
    private static final class SettingAlarmTriggerOpActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<SettingAlarmTriggerOpActivity> weakTarget;

        private SettingAlarmTriggerOpActivityPermissionSucceedPermissionRequest(SettingAlarmTriggerOpActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            SettingAlarmTriggerOpActivity target = (SettingAlarmTriggerOpActivity)this.weakTarget.get();
            // The activity may already be collected by the time the user answers, and then nothing
            // is done.
            if(target == null) {
                return;
            }

            // Reissues the request with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, SettingAlarmTriggerOpActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, SettingAlarmTriggerOpActivityPermissionsDispatcher.REQUEST_PERMISSIONSUCCEED);
        }

        public void cancel() {
            SettingAlarmTriggerOpActivity target = (SettingAlarmTriggerOpActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }

            target.permissionDenied();
        }
    }
}
