/*
 * Drives the About and Settings screens through AppDriver against an InstrumentStub instrument
 * numbered DEV123, which is started before each test and stopped after it. The About test checks
 * that the screen first shows the number main saved, then the instrument's new number once Wi-Fi
 * joins, and how the upload number is stored. The Settings test checks that each reset clears its
 * preferences, and that resetting the upload choice finishes main and restarts at the choice
 * screen.
 */
package main;

import static org.junit.Assert.*;

import android.app.Activity;

import com.example.activities.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;
import stubs.InstrumentStub;

/** About and Settings, opened from the main screen (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {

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

    @Test
    public void aboutShowsTheSavedNumberAsksTheInstrumentAndSavesTheUploadNumber() {
        // Tapping the number makes main ask the instrument, so DEV123 is stored before the
        // instrument's number changes to AB777.
        AppDriver app = MainScreenTest.toMain(false).click("ll_machine_id");
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("DEV123")));
        instrument.setDeviceNumber("AB777");
        app.click("rl_aboutOur");
        assertTrue(app.activity() instanceof AboutUsActivity);
        // Before Wi-Fi joins, About can only show the saved DEV123; AB777 appears only after
        // joinWifi and is then stored in place of it.
        assertEquals("DEV123", app.text("text_device_num"));
        AppDriver.joinWifi(); // the Wi-Fi comes up: About asks the instrument itself
        assertTrue(app.waitFor(() -> app.text("text_device_num").equals("AB777")));
        assertEquals("AB777", MainScreenTest.prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_DEVICE_NUM", null));

        // An empty upload number is refused with a toast, yet the stored value becomes the empty
        // string rather than staying absent.
        app.click("btn_save");
        assertEquals("上传编号为空...", ShadowToast.getTextOfLatestToast());
        assertEquals("", MainScreenTest.prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_UPLOAD_NUM", null));
        app.type("edit_upload_num", "U42").click("btn_save");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("U42", MainScreenTest.prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_UPLOAD_NUM", null));
        assertEquals("AB777", MainScreenTest.prefs("SHARE_PREFERENCE_NAME_NUMBER").getString("KEY_DEVICE_NUM", null));

        // After the screen is closed and reopened, the field must be filled from the stored U42.
        app.click("img_closeAboutOur");
        assertTrue(app.activity() instanceof MainActivity);
        app.click("rl_aboutOur");
        assertEquals("U42", app.text("edit_upload_num"));
    }

    @Test
    public void settingsResetTheLoginAndTheUploadChoiceAndRestartTheApp() {
        MainScreenTest.prefs("SHARE_PREFERENCE_UPLOAD_FILE_WHJK").edit().putString("KEY_TOKEN", "t0k").commit();
        AppDriver app = MainScreenTest.toMain(false);
        Activity main = app.activity();
        app.click("rl_settings");
        assertTrue(app.activity() instanceof SettingsActivity);
        app.click("ll_reset_whjk_login");
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        // The reset empties the whole preferences file, not just KEY_TOKEN, and Settings stays
        // open.
        assertTrue(MainScreenTest.prefs("SHARE_PREFERENCE_UPLOAD_FILE_WHJK").getAll().isEmpty());
        assertTrue(app.activity() instanceof SettingsActivity);

        app.click("ll_reset_upload");
        // The key is checked as absent while the confirmation dialog is still unanswered.
        assertFalse(MainScreenTest.prefs("SHARE_PREFERENCE_UPLOAD").contains("KEY_NEED_UPLOAD"));
        app.dialog("positive");
        assertTrue(main.isFinishing());
        assertTrue(app.activity() instanceof SelectNeedUploadActivity); // asks the upload choice again
        app.click("radio_btn_yes").click("btn_confirm");
        assertTrue(app.activity() instanceof SelectAreaActivity);
    }
}
