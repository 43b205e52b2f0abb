/*
 * Exercises the main screen: reading the instrument's number over Wi-Fi, refusing its rows while
 * no number is known, the double back press, coordinates from the locate screen and
 * LocationService, AlarmService's sound, and a guarded second tap. Each test starts a fresh
 * InstrumentStub instrument numbered DEV123 and stops it afterwards. The static helpers prefs,
 * toMain and count are shared with the other test classes, so their checks of stored values and
 * screens rest on them.
 */
package main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.example.activities.*;
import com.example.services.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.AppDriver;
import stubs.InstrumentStub;

/** The main screen's jobs (issue 3) against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private InstrumentStub.Instrument instrument;

    @Before
    public void setUp() throws Exception {
        instrument = AppDriver.startInstrument("DEV123");
        AppDriver.grantPermissions();
    }

    @After
    public void tearDown() {
        instrument.stop();
    }

    /**
     * Opens the app's preferences file by name through the Robolectric application, so tests read
     * exactly what the activities stored.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Lets the app work until done holds (at most 10 s). */
    /** Launch, answer the upload choice, reach the main screen. */
    static AppDriver toMain(boolean upload) {
        // click returns the driver, so the launch, the upload choice and the confirm chain;
        // choosing yes adds the area screen, which needs its own confirm.
        AppDriver app = new AppDriver().launch().click(upload ? "radio_btn_yes" : "radio_btn_no").click("btn_confirm");
        if (upload) app.click("btn_confirm"); // the area choice
        assertTrue(app.activity() instanceof MainActivity);
        return app;
    }

    /**
     * Counts the entries equal to item; used to see how many times a command reached the
     * instrument.
     */
    static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) if (s.equals(item)) n++;
        return n;
    }

    @Test
    public void onWifiTheDeviceNumberIsShownAndSavedAndTheScreensOpen() {
        // Wi-Fi is joined before launch and the number is never tapped here, yet it must appear
        // and be stored.
        AppDriver.joinWifi();
        AppDriver app = toMain(false);
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("DEV123")));
        assertEquals("DEV123", prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_DEVICE_NUM", null));
        assertEquals(View.GONE, app.view("text_tips_get_machine_id_failure").getVisibility());
        app.click("rl_testData");
        assertTrue(app.activity() instanceof TestParamActivity);
        app.back().dialog("positive"); // leaving the unsaved first form
        app.click("rl_fileList");
        assertTrue(app.activity() instanceof FileListActivity);
    }

    @Test
    public void anEmptyNumberShowsTheTipAndAsksAgainAndTheScreensRefuseUntilANumberShows() {
        instrument.setDeviceNumber("");
        AppDriver app = toMain(false);
        // Each of the three rows must keep main open, add exactly one toast and show a dialog,
        // which is dismissed with negative before the next row is tried.
        for (String row : new String[]{"rl_testData", "rl_deviceSet", "rl_collectData"}) {
            int toasts = ShadowToast.shownToastCount();
            app.click(row);
            assertTrue(row, app.activity() instanceof MainActivity);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("请先连接指定的网络! ! !", ShadowToast.getTextOfLatestToast());
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            app.dialog("negative");
        }
        app.click("ll_machine_id");
        assertTrue(app.waitFor(() -> app.view("text_tips_get_machine_id_failure").getVisibility() == View.VISIBLE));
        // With an empty reply, main keeps asking: at least three SYNC commands must reach the
        // instrument while the field stays empty.
        assertTrue(app.waitFor(() -> count(instrument.commands(), "SYNC") >= 3)); // asks again
        assertEquals("", app.text("text_machine_id"));
        // The number changes only now, so it can appear only through a later retry, which must
        // also hide the tip and store NEW42.
        instrument.setDeviceNumber("NEW42");
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("NEW42")));
        assertEquals(View.GONE, app.view("text_tips_get_machine_id_failure").getVisibility());
        assertEquals("NEW42", prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_DEVICE_NUM", null));
    }

    @Test
    public void aReplyWithoutANumberIsPassedOverOnMainAndAbout() {
        // The instrument sends a reply without a number first; both main and About must pass over
        // it and use the later reply that carries one.
        instrument.setAckBeforeNumber(true);
        AppDriver app = toMain(false).click("ll_machine_id");
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("DEV123"))); // main asked again
        app.click("rl_aboutOur");
        assertEquals("DEV123", app.text("text_device_num"));
        instrument.setDeviceNumber("AB777");
        AppDriver.joinWifi(); // About's own connection
        assertTrue(app.waitFor(() -> app.text("text_device_num").equals("AB777")));
    }

    @Test
    public void theBackKeyLeavesOnlyWhenPressedTwice() {
        AppDriver app = toMain(false);
        assertEquals(View.GONE, app.view("ll_longitude").getVisibility()); // no uploads chosen: no coordinates
        Activity main = app.activity();
        // The first press only shows the toast; main finishes only on the second.
        app.back();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        app.back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLocateScreenSavesTheHostsLocationAndMainShowsTheCoordinatesAsTheyChange() {
        // Choosing uploads makes main show the coordinate row, unlike the no-upload case.
        AppDriver app = toMain(true);
        assertEquals(View.VISIBLE, app.view("ll_longitude").getVisibility());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);

        app.click("rl_locate");
        assertTrue(app.activity() instanceof LocationActivity);
        // With GPS off the locate button only shows a toast; once GPS is on and a fix has been
        // reported, the press shows and stores the unrounded values.
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.click("btn_locate");
        assertEquals("请先打开GPS...", ShadowToast.getTextOfLatestToast());
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.reportLocation(116.404, 39.915);
        app.click("btn_locate");
        assertEquals("116.404", app.text("text_longitude"));
        assertEquals("39.915", app.text("text_latitude"));
        assertEquals("116.404", prefs("SHARE_PREFERENCE_NAME_COORDINATE").getString("KEY_LONGITUDE", null));
        // A second press while listening is refused, but the listener keeps running: the next fix
        // updates both the text and the stored latitude after settle.
        app.click("btn_locate");
        assertEquals("已经在监听位置了，请不要重复点击!!!", ShadowToast.getTextOfLatestToast());
        AppDriver.reportLocation(117.2512, 31.8261);
        app.settle();
        assertEquals("117.2512", app.text("text_longitude"));
        assertEquals("31.8261", prefs("SHARE_PREFERENCE_NAME_COORDINATE").getString("KEY_LATITUDE", null));
        app.click("img_close");
        assertTrue(app.activity() instanceof MainActivity);
        // Main rounds to two decimals: 117.2512 shows as 117.25 and 31.8261 as 31.83, while the
        // locate screen showed them unrounded.
        assertTrue(app.waitFor(() -> app.text("text_longitude").equals("117.25")));
        assertEquals("31.83", app.text("text_latitude"));

        // LocationService, which the screens started, keeps the coordinates current; main shows them within 6 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // past its 10 s update interval
        // This fix arrives only after ten seconds of idling, so main must get it from
        // LocationService's later update: 113.6254 shows as 113.63 and 34.7466 as 34.75.
        AppDriver.reportLocation(113.6254, 34.7466);
        assertTrue(app.waitFor(() -> app.text("text_longitude").equals("113.63")));
        assertEquals("34.75", app.text("text_latitude"));
    }

    @Test
    public void theAlarmPlaysItsRawSoundForOneStopsForTwoAndPlaysForOneAgain() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Checks that the resource id the service later plays names the raw alarm sound and that
        // its first four bytes are the RIFF container header.
        assertEquals("com.example.lowstraintestingdemo:raw/alarm", c.getResources().getResourceName(2131558400));
        try (InputStream in = c.getResources().openRawResource(2131558400)) {
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }
        AppDriver app = toMain(false); // main starts AlarmService
        // KEY_INTENT 1 starts the sound and 2 stops it; the final 1 must start it again within 200
        // ms, so a stop does not block later starts.
        c.startService(new Intent(c, AlarmService.class).putExtra("KEY_INTENT", 1));
        app.waitMs(1500); // past the end of the sound: it starts again
        // screen() is a text dump; the check needs this exact line, with two leading spaces, the
        // resource URI and the trailing newline.
        assertTrue(app.screen().contains("  sound playing: android.resource://com.example.lowstraintestingdemo/2131558400\n"));
        c.startService(new Intent(c, AlarmService.class).putExtra("KEY_INTENT", 2));
        app.settle();
        assertFalse(app.screen().contains("sound playing"));
        c.startService(new Intent(c, AlarmService.class).putExtra("KEY_INTENT", 1)); // the battery runs low again
        app.waitMs(200);
        assertTrue(app.screen().contains("sound playing"));
    }

    @Test
    public void aQuickSecondTapOnTheNumberAddsNoSecondConnection() {
        AppDriver app = toMain(false);
        // Both taps go straight to the view, one after the other, with nothing run between them;
        // the instrument must still count a single connection.
        app.view("ll_machine_id").performClick();
        app.view("ll_machine_id").performClick(); // before the first tap's connection is made
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("DEV123")));
        assertEquals(1, instrument.connectionCount());
    }
}
