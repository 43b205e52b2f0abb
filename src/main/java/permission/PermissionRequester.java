/*
 * Fluent entry point: init wraps the activity, and each permissions call returns a new
 * PermissionRequest. That request asks nothing until its request method is called.
 */
package permission;

import androidx.fragment.app.FragmentActivity;

import permission.request.PermissionRequest;

/**
 * Entry point: PermissionRequester.init(activity).permissions(...) gives the request to configure
 * and start.
 */
public class PermissionRequester {

    private final FragmentActivity activity;

    private PermissionRequester(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequester init(FragmentActivity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequest permissions(String... permissions) {
        return new PermissionRequest(activity, permissions);
    }
}
