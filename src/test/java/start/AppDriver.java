/*
 * Runs the app's activities and services under Robolectric the way the system and a user would.
 * launch or start builds an activity onto a stack. settle, called after every action, idles the
 * main looper and feeds started and stopped services to runServices. It then pushes, pops or
 * replaces activities as the top one starts or finishes, and hands results back by request code.
 * The actions (click, type, select, dialog, back) find views in the front window, a showing dialog
 * before the activity. Services and media players live in static fields tied to the current
 * Application; the activity stack and toast count belong to each driver.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.InstrumentStub;

/**
 * Drives the app inside Robolectric as a user would: starts the launcher activity with the real
 * application, follows the activities and services it starts and finishes, clicks, types and waits.
 */
public class AppDriver {

    // The running services and the sounds of the application, kept as the system keeps them, whichever screen started them.
    private static Application host;
    /**
     * Keyed by service class name, so a second startService of the same class reaches the instance
     * already created; cleared when the application changes.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled by the create listener in runServices with every MediaPlayer the app builds; screen()
     * lists those in STARTED state.
     */
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Start ids passed to onStartCommand; they only grow, across all services and all tests in one
     * JVM.
     */
    private static int startIds;

    /**
     * The top is the activity in front. requestCodes runs parallel to it with one entry per
     * activity: the code it was started for, or -1 when no result is expected.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * How many shown toasts newToasts has already reported.
     */
    private int toasts;

    /**
     * Must run before launch; otherwise the launcher activity finds the permissions missing and
     * asks for them, as StartTest checks.
     */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the storage those permissions are for, as on a device
    }

    /** The device joins a Wi-Fi network: the system's sticky CONNECTIVITY_ACTION reaches every receiver of it. */
    public static void joinWifi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Being sticky, the broadcast also reaches receivers registered afterwards; callers settle
        // next so the receivers' work runs.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The device's GPS reports a position, which also becomes its last known one. */
    public static void reportLocation(double longitude, double latitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(longitude);
        l.setLatitude(latitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // as a fix has: listeners' minimum intervals count from it
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Set before simulateLocation, so a listener that reads the last known location inside its
        // callback sees this same fix.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        gps.simulateLocation(l);
    }

    /**
     * Starts the instrument stand-in and points the app's instrument setting at it; the update check that a
     * Wi-Fi connection starts is pointed at a closed port of this machine.
     */
    public static InstrumentStub.Instrument startInstrument(String deviceNumber) throws IOException {
        InstrumentStub.Instrument instrument = InstrumentStub.start(0, deviceNumber, 80, 10, 4000);
        System.setProperty("instrument.host", "127.0.0.1");
        // The stub's listening port is only known once it has started, so it is read back here
        // rather than fixed.
        System.setProperty("instrument.port", String.valueOf(instrument.port()));
        System.setProperty("update.base", "http://127.0.0.1:9/download/");
        return instrument;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public AppDriver launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity; start needs a non-null intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * The intent must name a component whose class is on the test classpath; a missing class
     * becomes an IllegalStateException.
     */
    public AppDriver start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity left behind is paused and stopped, as when another covers it; settle
            // restarts it when the new one finishes.
            if (!stack.isEmpty()) stack.peek().pause().stop();
            // setup() takes the activity through create, start and resume and makes it visible,
            // with this intent as its getIntent().
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.push(-1);
            // Runs what the new activity posted, which may already start or finish further
            // activities.
            settle();
            return this;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity on top of this driver's stack; after launch the stack is never empty.
     */
    public Activity activity() {
        return stack.peek().get();
    }

    /** Runs what is due on the main thread and follows started and finished activities and services. */
    public void settle() {
        // At most 20 rounds, so activities that keep starting each other cannot hang a test; after
        // that the loop returns quietly. Each round either changes the stack and goes round again,
        // or finds nothing to do and returns.
        for (int round = 0; round < 20; round++) {
            // Idles first, so a start or finish posted by the last action is recorded before the
            // checks below.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Activity top = activity();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            // Only starts inside this package are followed; starts that leave it are not.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                start(next.intent);
                // start() pushed -1 for the new activity; that entry is swapped for the real
                // request code so its result reaches the caller when it finishes.
                requestCodes.pop();
                requestCodes.push(next.requestCode);
                continue;
            }
            // A finishing activity with another below it is popped and destroyed, and its result
            // goes back if it was started for one.
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                int code = requestCodes.pop();
                done.pause().stop().destroy();
                Activity parent = activity();
                // The result carries the finished activity's result code and data; an intent
                // naming its class identifies which request it answers.
                if (code >= 0) shadowOf(parent).receiveResult(new Intent(parent, done.get().getClass()),
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                // restart() then resume() brings the stopped activity back to the front.
                stack.peek().restart().resume();
                continue;
            }
            // The only activity is finishing and the application recorded a start: the finished
            // one is dropped and the recorded intent started in its place, with no result to
            // deliver.
            if (top.isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                stack.pop().destroy();
                requestCodes.pop();
                start(app);
                continue;
            }
            // Nothing changed in this round, so the app is idle.
            return;
        }
    }

    /** The system's part: startService creates a service of this package once and hands it each intent; stopService destroys it. */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so an earlier test's services and players
        // are dropped here and the MediaPlayer hooks are installed again.
        if (host != app) {
            host = app;
            services.clear();
            players.clear();
            // Robolectric's MediaPlayer plays a data source only once told its length: each sound lasts 1 s.
            // A call in a state that a device refuses fails as on a device.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                // Every player the app creates is kept, released ones included; screen() filters
                // them by state.
                players.add(shadow);
            });
        }
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Intents without a component or aimed at another package are skipped, since no class
            // of this app can serve them.
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) continue;
            ServiceController<? extends Service> running = services.get(i.getComponent().getClassName());
            if (running == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                    running = Robolectric.buildService(cls, i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(i.getComponent().getClassName(), running);
            }
            // Each intent gets onStartCommand with flags 0 and a fresh start id, whether the
            // service was just created or already running.
            running.withIntent(i).startCommand(0, ++startIds);
        }
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            // Stopping a service that was never started here does nothing.
            ServiceController<? extends Service> running = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (running != null) running.destroy();
        }
    }

    /** Lets background threads work for the given real time, running the main thread meanwhile. */
    public AppDriver waitMs(long ms) {
        // Real wall-clock time, because the app's background threads really run. Each pass
        // advances the main looper 50 ms, sleeps 50 ms and settles; ms = 120 gives about three
        // passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return this;
    }

    /** Lets the app work until done holds, 30 s at most; says whether it held. done is asked once a round. */
    public boolean waitFor(BooleanSupplier done) {
        // Checked once before any waiting, so a condition that already holds costs no time.
        boolean held = done.getAsBoolean();
        // waitMs always returns this; the != null only places the wait before each check. 300
        // rounds of 100 ms make the 30 s limit.
        for (int i = 0; i < 300 && !held; i++) held = waitMs(100) != null && done.getAsBoolean();
        return held;
    }

    /** The window in front: a showing dialog, else the activity. */
    public View front() {
        // The latest dialog can be one already dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    public View view(String idName) {
        Activity a = activity();
        // Names are looked up in the app's package; an unknown name gives 0, and the method then
        // throws.
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        // The front window is searched first, so a view in a showing dialog wins; the activity
        // comes next, so views behind the dialog are still found.
        View v = id == 0 ? null : front().findViewById(id);
        if (v == null && id != 0) v = a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        return v;
    }

    public AppDriver click(String idName) {
        view(idName).performClick();
        settle();
        return this;
    }

    public AppDriver type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return this;
    }

    public AppDriver select(String idName, int position) {
        View v = view(idName);
        // A spinner only changes its selection, and the settle below runs what that posted. Other
        // adapter views get an item click with a freshly made row view, the position doubling as
        // the row id.
        if (v instanceof AbsSpinner) ((AbsSpinner) v).setSelection(position);
        else {
            AdapterView<?> list = (AdapterView<?>) v;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        settle();
        return this;
    }

    /** Presses a button of the showing AlertDialog: positive, negative or neutral. */
    public AppDriver dialog(String which) {
        // Expects the latest dialog to be an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Any word other than positive or negative presses the neutral button.
        int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        d.getButton(button).performClick();
        settle();
        return this;
    }

    public AppDriver back() {
        // If the activity finishes, settle pops it and brings the one below to the front; a lone
        // activity stays on the stack, finished.
        activity().onBackPressed();
        settle();
        return this;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** The latest toast, if one was shown since the last call. */
    public String newToasts() {
        // Counted on the application, so a toast shown while another screen was in front still
        // counts. When several were shown since the last call, only the last text is returned.
        int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        String text = shown > toasts ? ShadowToast.getTextOfLatestToast() : "";
        toasts = shown;
        return text;
    }

    /** What the front window shows: each visible text with its view's id. */
    public String screen() {
        StringBuilder sb = new StringBuilder("[" + activity().getClass().getSimpleName() + "]\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (message != null) sb.append("  dialog: ").append(message).append('\n');
        }
        describe(front(), sb);
        // Drains every activity start the application recorded since the last drain. Starts inside
        // the package are consumed without a line; starts leaving it are listed with their action
        // and data.
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (; out != null; out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (out.getComponent() == null || !out.getComponent().getPackageName().equals(activity().getPackageName())) {
                sb.append("  opened outside the app: ").append(out.getAction()).append(' ').append(out.getData()).append('\n');
            }
        }
        // Also advances the toast counter, so the next newToasts call starts from here.
        String t = newToasts();
        if (!t.isEmpty()) sb.append("  toast: ").append(t).append('\n');
        // Only players in STARTED state count; a paused or finished sound is not listed.
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) sb.append("  sound playing: ").append(p.getSourceUri()).append('\n');
        }
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb) {
        // An invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids in the app's own resource package (top byte 0x7f) get a name; views with no id
        // or a framework id print without one.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(id == null ? "" : id + ": ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof AbsSpinner && ((AbsSpinner) v).getSelectedItem() != null) {
            sb.append("  ").append(id).append(": ").append(((AbsSpinner) v).getSelectedItem()).append(" of ")
                    .append(((AbsSpinner) v).getCount()).append('\n');
        } else if (v instanceof AdapterView) {
            sb.append("  ").append(id).append(": ").append(((AdapterView<?>) v).getCount()).append(" rows\n");
        }
        // Adapter views were summarised above, so their rows are not walked.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
