/*
 * Gates AddDeviceActivity's permissionSucceed on the CAMERA permission, following the
 * PermissionsDispatcher library pattern. If the permission is already granted, the check calls
 * permissionSucceed directly. Otherwise it either shows the activity's rationale with a request
 * object or asks the system. The activity must forward its onRequestPermissionsResult here so the
 * outcome reaches its succeed, denied or ask-again callback.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {
  private static final int REQUEST_PERMISSIONSUCCEED = 0;

  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.CAMERA"};

  private AddDeviceActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(AddDeviceActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new AddDeviceActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(AddDeviceActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {

          // After a refusal, having no rationale to show means the user chose not to be asked
          // again, so permissionAskAgain runs; otherwise it was a plain denial.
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

  private static final class AddDeviceActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * The weak reference lets the activity be collected if the rationale outlives it; proceed and
     * cancel then do nothing.
     */
    private final WeakReference<AddDeviceActivity> weakTarget;

    private AddDeviceActivityPermissionSucceedPermissionRequest(AddDeviceActivity target) {
      this.weakTarget = new WeakReference<AddDeviceActivity>(target);
    }

    @Override
    public void proceed() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
