/*
 * request finds the missing permissions and answers at once when none are missing. Otherwise it
 * hands the explainable ones to the RationaleListener, or asks for all missing ones. Asking adds
 * an AskFragment that forwards the system result to onAnswer, which rechecks. onAnswer then passes
 * the permanently refused permissions to the DeniedListener or calls back. A listener must resume
 * the flow through a dialog method, because the callback is reached only through finish.
 */
package permission.request;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permission.callback.DeniedListener;
import permission.callback.RationaleListener;
import permission.callback.RequestCallback;

/**
 * Asks for runtime permissions through a headless fragment and calls back with the answer; when
 * everything is granted already it calls back at once.
 */
public class PermissionRequest {

    private static final int REQUEST_CODE = 100;

    private final FragmentActivity activity;
    private final List<String> permissions;
    private RationaleListener rationaleListener;
    private DeniedListener deniedListener;
    /**
     * Set by request; finish uses it, so request must run before either dialog method.
     */
    private RequestCallback callback;

    public PermissionRequest(FragmentActivity activity, String... permissions) {
        this.activity = activity;
        this.permissions = Arrays.asList(permissions);
    }

    public void setRationaleListener(RationaleListener listener) {
        this.rationaleListener = listener;
    }

    public void setDeniedListener(DeniedListener listener) {
        this.deniedListener = listener;
    }

    public void request(RequestCallback callback) {
        this.callback = callback;
        List<String> denied = denied();
        // All granted: every permission is reported as granted, with the empty denied list, and no
        // fragment is added.
        if (denied.isEmpty()) {
            callback.onResult(true, new ArrayList<>(permissions), denied);
            return;
        }
        List<String> explain = new ArrayList<>();
        for (String p : denied) {
            // Android answers true here for permissions refused before without never-ask-again, so
            // only those go to the rationale listener.
            if (activity.shouldShowRequestPermissionRationale(p)) explain.add(p);
        }
        if (!explain.isEmpty() && rationaleListener != null) {
            // From here the request waits until the listener calls one of the dialog methods.
            rationaleListener.onRationale(this, explain);
        } else {
            ask(denied);
        }
    }

    public void showRationaleDialog(final List<String> permissions, String message, String positiveText) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, (dialog, which) -> ask(denied())).show();
    }

    public void showDeniedDialog(final List<String> permissions, String message, String positiveText) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                    // The result is reported right after the settings page opens, so it reflects
                    // the permissions before the user changes anything there.
                    finish();
                }).show();
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
        }
        return denied;
    }

    private void ask(List<String> toAsk) {
        AskFragment fragment = new AskFragment();
        fragment.request = this;
        // commitNow attaches the fragment synchronously, so it can request permissions on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "permission").commitNow();
        fragment.requestPermissions(toAsk.toArray(new String[0]), REQUEST_CODE);
    }

    private void onAnswer() {
        List<String> denied = denied();
        List<String> forGood = new ArrayList<>();
        for (String p : denied) {
            // Still denied with no rationale after an answer means the system will not ask again.
            if (!activity.shouldShowRequestPermissionRationale(p)) forGood.add(p);
        }
        if (!forGood.isEmpty() && deniedListener != null) {
            deniedListener.onDenied(this, forGood);
        } else {
            finish();
        }
    }

    private void finish() {
        List<String> denied = denied();
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        callback.onResult(denied.isEmpty(), granted, denied);
    }

    public static class AskFragment extends Fragment {
        PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The fragment removes itself first, so each ask leaves none behind;
            // commitAllowingStateLoss lets this run even after state has been saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // request is null in a fragment that the system recreated itself, so such a result is
            // dropped.
            if (request != null && requestCode == REQUEST_CODE) request.onAnswer();
        }
    }
}
