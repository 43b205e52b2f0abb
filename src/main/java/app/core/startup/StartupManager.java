package app.core.startup;

/**
 * Start work of the application, run once from MyApplication.onCreate.
 */
public class StartupManager {

    private static final StartupManager instance = new StartupManager();

    private StartupManager() {
    }

    public static StartupManager getInstance() {
        return instance;
    }

    /**
     * Every start job already has its owner (the launcher restores the upload choice,
     * BaseLocationActivity asks for permissions and starts LocationService), so none is left here.
     */
    public void init() {
    }
}
