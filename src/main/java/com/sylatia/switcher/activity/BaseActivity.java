package com.sylatia.switcher.activity;

import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

/**
 * Base of the app's activities: asks for runtime permissions and runs the caller's granted or
 * denied action when the answer for its request code comes back.
 */
public class BaseActivity extends FragmentActivity {

    /** Pending requests by request code: {granted, denied}. */
    private final SparseArray<Runnable[]> mPermissionActions = new SparseArray<Runnable[]>();

    public boolean myCheckPermission(String permission) {
        return checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs granted at once when the permission is held; otherwise asks the user and runs granted
     * or denied when the answer for requestCode arrives.
     */
    public void requestPermission(int requestCode, String permission, Runnable granted, Runnable denied) {
        if (myCheckPermission(permission)) {
            granted.run();
            return;
        }
        mPermissionActions.put(requestCode, new Runnable[]{granted, denied});
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable[] actions = mPermissionActions.get(requestCode);
        if (actions == null) {
            return;
        }
        mPermissionActions.remove(requestCode);
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        actions[isGranted ? 0 : 1].run();
    }
}
