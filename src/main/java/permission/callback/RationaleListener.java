package permission.callback;

import java.util.List;

import permission.request.PermissionRequest;

/**
 * Called before asking again for permissions that the user refused once.
 */
public interface RationaleListener {
    /**
     * The handler gets the request so it can resume it, as showRationaleDialog does on its button.
     */
    void onRationale(PermissionRequest request, List<String> permissions);
}
