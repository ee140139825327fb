/*
 * Gates CameraViewerActivity.permissionSucceed behind the RECORD_AUDIO permission.
 * permissionSucceedWithPermissionCheck calls it at once when the permission is granted, shows the
 * activity's rationale when Android asks for one, and otherwise requests the permission with code
 * 2. The activity must forward its onRequestPermissionsResult here to finish the flow.
 */
package com.dorsavik.s680;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraViewerActivityPermissionsDispatcher {
  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.RECORD_AUDIO"};

  /**
   * Must match the code checked in onRequestPermissionsResult; results with other codes are
   * ignored there.
   */
  private static final int REQUEST_PERMISSIONSUCCEED = 2;

  private CameraViewerActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(CameraViewerActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new CameraViewerActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(CameraViewerActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {
          // A denial with no rationale to show, as after the user chose not to be asked again,
          // goes to permissionAskAgain; a plain denial goes to permissionDenied.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionAskAgain();
          } else {
            target.permissionDenied();
          }
        }
        break;
    }
  }

  /**
   * Passed to the rationale UI. It holds the activity weakly so a pending dialog does not keep a
   * closed activity alive, and both actions do nothing once the activity is gone.
   */
  private static final class CameraViewerActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    private final WeakReference<CameraViewerActivity> weakTarget;

    private CameraViewerActivityPermissionSucceedPermissionRequest(CameraViewerActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      CameraViewerActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      CameraViewerActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
