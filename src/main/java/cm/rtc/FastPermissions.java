/*
 * Runs a permission request through the host activity's ActivityResultRegistry, so the host needs
 * no result callback override. request first checks which needed permissions are missing and, with
 * none, answers synchronously. Otherwise it registers a one-shot launcher under a unique key and
 * asks only for the missing ones. Its callback unregisters, works out what is still missing,
 * delivers that and, when asked, offers the settings prompt. need, subscribe and showDialog only
 * store state, so they must come before request.
 */
package cm.rtc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permission request in one chain: new FastPermissions(host).need(...).subscribe(...)
 * .showDialog(true).request(code). The subscriber hears the request code, whether every needed
 * permission is granted, and the ones that are not (empty when all are). Permissions already
 * granted are answered at once, without asking. With showDialog, a refusal the system will no
 * longer ask about ("don't ask again") leads to a prompt that opens the app's settings page.
 */
public class FastPermissions {
    /**
     * Process-wide counter so that two requests registered at the same time never share a registry
     * key.
     */
    private static final AtomicInteger KEYS = new AtomicInteger();

    private final ComponentActivity activity;
    private String[] permissions = new String[0];
    private Subscribe subscribe;
    private boolean showDialog;

    public interface Subscribe {
        void onResult(int requestCode, boolean allGranted, String[] deniedPermissions);
    }

    public FastPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public FastPermissions(Fragment fragment) {
        // requireActivity throws when the fragment is not attached; results are registered on the
        // activity, not the fragment.
        this(fragment.requireActivity());
    }

    public FastPermissions need(String... permissions) {
        // A null list becomes empty, so request then finds nothing missing and reports allGranted
        // true at once.
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public FastPermissions subscribe(Subscribe subscribe) {
        this.subscribe = subscribe;
        return this;
    }

    public FastPermissions showDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    public void request(final int requestCode) {
        List<String> denied = denied(null);
        if (denied.isEmpty()) {
            deliver(requestCode, denied);
            return;
        }
        // A one-element array lets the callback reach the launcher it belongs to, since a local
        // cannot be used inside the expression that assigns it.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // This register overload takes no LifecycleOwner, so it can be called at any time, and the
        // registration stays until the callback unregisters it.
        launcher[0] = activity.getActivityResultRegistry().register("FastPermissions#" + KEYS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> stillDenied = denied(result);
                    deliver(requestCode, stillDenied);
                    // The prompt comes only after the subscriber has its answer, and only when at
                    // least one still-missing permission is one the system will no longer ask for.
                    if (showDialog && !stillDenied.isEmpty() && isPermanentlyDenied(stillDenied)) {
                        showSettingsDialog();
                    }
                });
        launcher[0].launch(denied.toArray(new String[0]));
    }

    /**
     * The needed permissions not granted, by the system's current state and by the answer when
     * one is given.
     */
    private List<String> denied(Map<String, Boolean> answer) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // A permission counts as granted when the system already reports it or the answer map
            // holds true for it; a missing map entry counts as not granted.
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                    || (answer != null && Boolean.TRUE.equals(answer.get(permission)));
            if (!granted) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void deliver(int requestCode, List<String> denied) {
        if (subscribe != null) {
            subscribe.onResult(requestCode, denied.isEmpty(), denied.toArray(new String[0]));
        }
    }

    private boolean isPermanentlyDenied(List<String> denied) {
        for (String permission : denied) {
            // Right after a refusal, a false rationale means the system will not show its own
            // request again, so only the settings page can grant it.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private void showSettingsDialog() {
        // A finishing activity can no longer host a dialog, so the prompt is dropped.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("缺少必要的权限，该功能无法使用。请在设置中开启所需权限。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // The package URI sends the user to this app's own detail page in the system
                    // settings.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // no settings app: nothing more to offer
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
