package permission.callback;

import java.util.List;

import permission.request.PermissionRequest;

/**
 * Called when permissions were refused for good (the system no longer asks).
 */
public interface DeniedListener {
    /**
     * The handler gets the request itself, so it can end it through showDeniedDialog.
     */
    void onDenied(PermissionRequest request, List<String> permissions);
}
