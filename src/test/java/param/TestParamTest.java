/*
 * Checks the test parameters screen, reached from main once the number P100 shows. Saving writes a
 * .par file in the site's folder plus a copy in the latest folder, which
 * FileHelper.readLatestParam reads back and the screen shows again on the next visit. Each field
 * rule is tried alone, and the suggested interval and the unsaved-changes question are checked
 * too; whether paramDir exists tells whether anything was written.
 */
package param;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.example.activities.*;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import start.AppDriver;
import stubs.InstrumentStub;

/** The test parameters screen (issue 4), opened from the main screen once the stand-in's number shows. */
@RunWith(RobolectricTestRunner.class)
public class TestParamTest {

    private InstrumentStub.Instrument instrument;

    @Before
    public void setUp() throws Exception {
        instrument = AppDriver.startInstrument("P100");
        AppDriver.grantPermissions();
    }

    @After
    public void tearDown() {
        instrument.stop();
    }

    /** Main screen with the device number, then the parameters screen. */
    static AppDriver toParams(boolean upload) {
        // With uploads chosen, the area screen needs a second confirm; the number is then
        // requested by tapping it, and the parameters row is tapped only once the number shows.
        AppDriver app = new AppDriver().launch().click(upload ? "radio_btn_yes" : "radio_btn_no").click("btn_confirm");
        if (upload) app.click("btn_confirm");
        app.click("ll_machine_id");
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("P100")));
        app.click("rl_testData");
        assertTrue(app.activity() instanceof TestParamActivity);
        return app;
    }

    /**
     * A set that passes every rule; the rules test breaks one field of it at a time.
     */
    static final String[][] GOOD = {{"edit_serial_num", "S1"}, {"edit_test_company", "Co"}, {"edit_construct_site", "Site1"},
            {"edit_detectors", "Bob"}, {"edit_stakes", "A12"}, {"edit_wave_speed", "4000"}, {"edit_sampling_length", "1024"},
            {"edit_hammering_time", "4"}, {"edit_pile_len", "10"}, {"edit_sampling_interval", "20"}, {"edit_pile_diameter", "0.8"}};

    static void fill(AppDriver app) {
        for (String[] f : GOOD) app.type(f[0], f[1]);
    }

    static File paramDir() {
        // Robolectric provides the external storage root; the rules test expects this folder never
        // to be created.
        return new File(Environment.getExternalStorageDirectory(), "exampleco/低应变桩基/参数");
    }

    @Test
    public void aSavedSetGoesToParFilesAndShowsAgainOnTheNextVisit() {
        AppDriver app = toParams(false);
        fill(app);
        app.select("spin_pile_type", 2).select("spin_pile_strength", 3); // III, C30
        // Picking the strength overwrites the typed wave speed 4000 with its preset, so a measured
        // value must be typed after the selection.
        assertEquals("3900", app.text("edit_wave_speed")); // the strength's preset
        app.type("edit_wave_speed", "3950"); // measured on site
        app.select("spin_sampling_mode", 1);
        app.click("btn_save");
        assertEquals("保存参数成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.activity() instanceof MainActivity);
        // The file is named site-stakes.par inside the site's folder, and after this first save
        // the latest folder holds exactly that one file.
        assertTrue(new File(paramDir(), "Site1/Site1-A12.par").isFile());
        assertArrayEquals(new String[]{"Site1-A12.par"}, new File(paramDir(), "最新的").list());
        TestParamModle saved = FileHelper.readLatestParam();
        // The machine number comes from main rather than from a field, and without uploads the GPS
        // is stored as 0,0.
        assertEquals("P100", saved.getMachineId());
        assertEquals("0,0", saved.getGps());

        app.click("rl_testData");
        // The serial number is not checked here, and values come back in the model's types: wave
        // speed and pile length gain .0, while interval, length and hammer count do not.
        String[][] shown = {{"edit_test_company", "Co"}, {"edit_construct_site", "Site1"}, {"edit_detectors", "Bob"},
                {"edit_stakes", "A12"}, {"edit_wave_speed", "3950.0"}, {"edit_pile_len", "10.0"}, {"edit_sampling_interval", "20"},
                {"edit_pile_diameter", "0.8"}, {"edit_sampling_length", "1024"}, {"edit_hammering_time", "4"}};
        for (String[] f : shown) assertEquals(f[0], f[1], app.text(f[0]));
        assertEquals("III", ((Spinner) app.view("spin_pile_type")).getSelectedItem());
        assertEquals("C30", ((Spinner) app.view("spin_pile_strength")).getSelectedItem());
        assertEquals(1, ((Spinner) app.view("spin_sampling_mode")).getSelectedItemPosition());
    }

    @Test
    public void eachRuleRefusesWithItsToastAndSavesNothing() {
        AppDriver app = toParams(true); // with uploads the serial number is asked for too
        fill(app);
        // Boundaries: a 31-character site and a 9-character pile number are refused, as are
        // intervals 1 and 65536 just outside 2 to 65535; "A 12" fails because of its space.
        String[][] cases = {
                {"edit_serial_num", "", "流水号为空"},
                {"edit_test_company", "", "检测单位为空"},
                {"edit_construct_site", "", "工地不能为空，且长度必须小于30"},
                {"edit_construct_site", "0123456789012345678901234567890", "工地不能为空，且长度必须小于30"},
                {"edit_detectors", "", "检测人员为空"},
                {"edit_stakes", "", "桩号不能为空，且长度必须小于8"},
                {"edit_stakes", "A12345678", "桩号不能为空，且长度必须小于8"},
                {"edit_stakes", "A 12", "桩号只能包含中文,字母,数字,_,-或者#"},
                {"edit_wave_speed", "", "波速为空"},
                {"edit_wave_speed", "0", "波速必须大于0"},
                {"edit_sampling_length", "", "采样长度为空"},
                {"edit_hammering_time", "", "锤击次数为空"},
                {"edit_pile_len", "", "桩长为空"},
                {"edit_pile_len", "-1", "桩长必须大于0"},
                {"edit_sampling_interval", "", "采样间隔为空"},
                {"edit_sampling_interval", "1", "采样间隔的范围是2--65535"},
                {"edit_sampling_interval", "65536", "采样间隔的范围是2--65535"},
                {"edit_pile_diameter", "", "桩直径为空"}};
        for (String[] c : cases) {
            // The good value is saved and typed back afterwards, so only this field breaks a rule
            // and its own toast must be the latest.
            String good = app.text(c[0]);
            app.type(c[0], c[1]).click("btn_save");
            assertEquals(c[0] + "=" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            app.type(c[0], good);
        }
        // With auto-increase checked, a pile number ending in a letter is refused even though it
        // passes the plain pattern.
        app.click("check_box_auto_increase_pile_num");
        assertTrue(((CheckBox) app.view("check_box_auto_increase_pile_num")).isChecked());
        app.type("edit_stakes", "12A").click("btn_save");
        assertEquals("自动增加桩号模式下，桩号必须是纯数字或者以英文字母中文开头，数字或者#结尾", ShadowToast.getTextOfLatestToast());
        assertTrue(app.activity() instanceof TestParamActivity);
        // None of the refusals may create the parameter folder.
        assertFalse(paramDir().exists());

        // With storage removed, the otherwise valid set is refused before any folder is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.type("edit_stakes", "A12").click("btn_save");
        assertEquals("手机没有sd卡", ShadowToast.getTextOfLatestToast());
        assertFalse(paramDir().exists());
    }

    @Test
    public void anIntervalBelowTheSuggestionIsOnlySavedWhenTheSuggestionIsIgnored() {
        AppDriver app = toParams(false);
        fill(app);
        app.view("edit_pile_len").requestFocus();
        app.view("edit_wave_speed").requestFocus(); // leaving pile length suggests the interval
        assertEquals("11", app.text("edit_sampling_interval")); // (10 m * 2 / 4000 m/s + 5 us) * 1000 / 916
        // 5 is below the suggested 11, so saving asks first; positive keeps the screen open and
        // writes nothing, while negative saves 5 unchanged.
        app.type("edit_sampling_interval", "5").click("btn_save");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("采样间隔小于建议值，建议值为：11", shadowMessage());
        app.dialog("positive"); // 去修改
        assertTrue(app.activity() instanceof TestParamActivity);
        assertFalse(paramDir().exists());
        app.click("btn_save").dialog("negative"); // 忽略建议
        assertTrue(app.activity() instanceof MainActivity);
        assertEquals(5, FileHelper.readLatestParam().getSamplingInterval());
    }

    static String shadowMessage() {
        // The latest dialog is cast to AlertDialog; String.valueOf turns its message into text,
        // giving "null" when there is none.
        return String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void leavingAsksOnlyWhenSomethingChangedAndWasNotSaved() {
        AppDriver app = toParams(false);
        fill(app);
        // Saving returns to main and the screen is reopened, so the saved set becomes the baseline
        // for detecting changes.
        app.click("btn_save").click("rl_testData");
        app.back();
        assertTrue(app.activity() instanceof MainActivity); // nothing changed: no question
        // One changed field makes back ask first; negative stays on the screen, and closing with
        // positive leaves without saving, so the latest file still holds A12.
        app.click("rl_testData").type("edit_stakes", "A13").back();
        assertEquals("数据进行了修改，但是还未保存，确定退出？", shadowMessage());
        app.dialog("negative");
        assertTrue(app.activity() instanceof TestParamActivity);
        app.click("img_close").dialog("positive");
        assertTrue(app.activity() instanceof MainActivity);
        assertEquals("A12", FileHelper.readLatestParam().getStakes());
    }

    @Test
    public void aSaveRefusedForItsPileNumberStillAsksBeforeLeaving() {
        AppDriver app = toParams(false);
        fill(app);
        app.click("btn_save").click("rl_testData");
        // A refused save does not count as saved: after the pile-number toast, back still asks
        // instead of leaving.
        app.type("edit_test_company", "Co2").type("edit_stakes", "A 1").click("btn_save");
        assertEquals("桩号只能包含中文,字母,数字,_,-或者#", ShadowToast.getTextOfLatestToast());
        app.back();
        assertTrue(app.activity() instanceof TestParamActivity);
        assertEquals("数据进行了修改，但是还未保存，确定退出？", shadowMessage());
    }
}
