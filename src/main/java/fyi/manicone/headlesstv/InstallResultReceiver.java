/*
 * Handles package-installer result broadcasts. It drops any intent whose action is not ACTION,
 * reads the status (a missing status counts as a failure) and logs it with the installer's
 * message. When the installer needs user confirmation, it starts the intent carried in the extra;
 * for the listed failure codes it shows a long toast. Success and any other status are only
 * logged.
 */
package fyi.manicone.headlesstv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Receiver for package-installer results.
 * It only accepts this action and relaunches Android's confirmation UI;
 * no installer session code runs here.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    static final String ACTION = "fyi.manicone.headlesstv.INSTALL_RESULT";
    private static final String TAG = Bridge.TAG;

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent or another action returns before any extra is read.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // A missing status extra defaults to STATUS_FAILURE, so the user still gets the failure
        // toast.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );
        Log.i(TAG, "update-install-status " + status + " "
            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra overload; older releases only have the
            // untyped one.
            Intent confirm = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    // A failed launch is only logged; the user sees no toast.
                    Log.w(TAG, "update-install-confirm failed: " + e);
                }
            }
        } else if (status == PackageInstaller.STATUS_FAILURE
            || status == PackageInstaller.STATUS_FAILURE_ABORTED
            || status == PackageInstaller.STATUS_FAILURE_BLOCKED
            || status == PackageInstaller.STATUS_FAILURE_CONFLICT
            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
            || status == PackageInstaller.STATUS_FAILURE_INVALID
            || status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }
}
