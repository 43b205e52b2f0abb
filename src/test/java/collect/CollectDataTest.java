/*
 * Exercises the collect screen against an InstrumentStub instrument started for each test. It
 * covers connecting and the battery alarm; four-channel, loop, superimposed and single sampling;
 * saving with automatic or manual pile numbers; and showing saved files again. setUp starts the
 * instrument, joins its Wi-Fi and saves the parameters the screen loads. open writes the sampling
 * preferences before it starts the activity, and setUp's parameters must also be saved before any
 * screen starts. Waits go through until, which lets the app run, or sleepUntil, which does not.
 * Saved files are checked by reading the .ptd back through FileHelper.readData.
 */
package collect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.example.activities.AnalysisActivity;
import com.example.activities.CollectDataActivity;
import com.example.activities.ShowOriginalDataActivity;
import com.example.activities.TestParamActivity;
import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.lowstraintestingdemo.R;
import com.example.util.FileHelper;
import com.example.view.customView.SamplingCureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.AppDriver;
import stubs.InstrumentStub;

/** The collect screen (issue 5) against the instrument stand-in: sampling, drawing, saving, replay. */
@RunWith(RobolectricTestRunner.class)
public class CollectDataTest {
    /**
     * The toast that saved() waits for after each save.
     */
    private static final String SAVED = "保存采样数据成功";
    private InstrumentStub.Instrument ins;
    private AppDriver app;
    private Application a;
    /**
     * The parameters saved in setUp are reused by saveFile, so files written by the test and by
     * the screen share site, pile number and sampling length.
     */
    private TestParamModle p;

    @Before
    public void setUp() throws Exception {
        ins = AppDriver.startInstrument("DEV123");
        ins.setReplyDelayMs(20); // the app notes what reply it expects just after it sends: leave it time on busy machines
        AppDriver.grantPermissions();
        a = RuntimeEnvironment.getApplication();
        AppDriver.joinWifi(); // the collect screen connects when the phone is on the instrument's Wi-Fi
        // The parameters as TestParamActivity saves them (sensor type 1: no normalising, so amplitudes stay comparable).
        p = new TestParamModle();
        p.setTestCompany("co"); p.setDetectors("d"); p.setRemark(""); p.setConstructSite("site"); p.setStakes("A1");
        p.setCalendar(Calendar.getInstance()); p.setWaveSpeed(4000); p.setPileLength(10); p.setSamplingLength(1024);
        p.setSamplingInterval(20); p.setPileDiameter(800); p.setSensorType(1);
        // Saved as the screen would find them: pile A1 under site "site". The handler's reply is
        // not waited for here.
        FileHelper.saveParams(p, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        ins.stop();
    }

    /** Opens the screen with the pile-number mode (0 auto, 1 manual) and sampling mode (0 four blows, 1 loop). */
    private void open(int autoPileNum, int samplingMode) {
        // commit, not apply, writes the preferences synchronously, so they are stored before the
        // activity starts and reads them.
        a.getSharedPreferences("SHARE_PREFERENCE_SAMPLING_SETTING", 0).edit().putInt("KEY_AUTO_INCREASE_PILE_NUM", autoPileNum)
                .putInt("KEY_SAMPLING_MODE", samplingMode).commit();
        app = new AppDriver().start(new Intent(a, CollectDataActivity.class));
        until(() -> !app.text("text_battery").isEmpty()); // connected, battery read
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s). When a screen is open, AppDriver runs the
     * app between checks; otherwise the main looper is idled. The final assert checks once more,
     * so a condition met on the last pass still passes.
     */
    private void until(BooleanSupplier c) {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            if (app != null) app.waitMs(50);
            else { shadowOf(Looper.getMainLooper()).idle(); sleep(50); }
        }
        assertTrue("timed out", c.getAsBoolean());
    }

    /** Waits without running the main thread, so the screen does not yet see what the instrument sent. */
    private static void sleepUntil(BooleanSupplier c) {
        // Uses the same 400 × 50 ms bound as until but never runs the main looper, so messages the
        // screen posts stay queued.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) sleep(50);
        assertTrue("timed out", c.getAsBoolean());
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private List<SamplingPoint> curve(String id) {
        return ((SamplingCureView) app.view(id)).getmPoints();
    }

    /**
     * Returns the index of the greatest point under SamplingPoint's own ordering. Collections.max
     * throws on an empty list, so this is only called on filled curves.
     */
    private static int peak(List<SamplingPoint> l) {
        return l.indexOf(Collections.max(l));
    }

    /**
     * Casts each realY toward zero, to compare with the int samples the instrument reports.
     */
    private static int[] ints(List<SamplingPoint> l) {
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = (int) l.get(i).getRealY();
        return r;
    }

    private static float[] ys(List<SamplingPoint> l) {
        float[] r = new float[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.get(i).getRealY();
        return r;
    }

    /**
     * Data files sit under the "site" folder, the construction site set in setUp, named after the
     * pile number.
     */
    private File ptd(String name) {
        return new File(Environment.getExternalStorageDirectory(), "exampleco/低应变桩基/测试数据/site/" + name + ".ptd");
    }

    /**
     * Asserts existence first, so a missing save fails with the file name rather than somewhere
     * inside readData.
     */
    private AnalysisMode read(String name) {
        assertTrue(name, ptd(name).exists());
        AnalysisMode m = new AnalysisMode();
        FileHelper.readData(ptd(name), m, new TestParamModle(), null, 0, 0);
        return m;
    }

    /** The pile number of the parameters saved last (null while they are being written). */
    private static String latestStakes() {
        TestParamModle t = FileHelper.readLatestParam();
        return t == null ? null : t.getStakes();
    }

    /**
     * seen latches true with |=. newToasts returns each toast once, so without the latch a toast
     * matched on one pass would be gone by until's final check.
     */
    private void saved() {
        boolean[] seen = {false};
        until(() -> seen[0] |= SAVED.equals(app.newToasts()));
    }

    /**
     * Selects tab n, takes one blow, and waits until that tab's curve holds all 1024 points of the
     * sampling length.
     */
    private void single(int tab) {
        app.click("btn_" + tab).click("btn_single_sampling");
        until(() -> curve("sampling_view_" + tab).size() == 1024);
    }

    /** Writes a file as the app does, one triangular pulse per channel at the given index (-1: no data). */
    private void saveFile(String name, int... peaks) {
        List<List<SamplingPoint>> ch = new ArrayList<>();
        for (int c : peaks) {
            List<SamplingPoint> l = new ArrayList<>();
            // Each point is 100000 × max(0, 1 − |i − c| / 20): a triangle 40 points wide with
            // 100000 at i = c, e.g. 50000 at c ± 10. A negative c leaves the list empty.
            for (int i = 0; c >= 0 && i < 1024; i++) l.add(new SamplingPoint(i, 100000f * Math.max(0, 1 - Math.abs(i - c) / 20f)));
            ch.add(l);
        }
        AnalysisMode m = new AnalysisMode();
        m.setmPointsOne(ch.get(0)); m.setmPointsTwo(ch.get(1)); m.setmPointsThree(ch.get(2)); m.setmPointsFour(ch.get(3));
        // The composite is channel two's list, whatever the other channels hold.
        m.setmPointsComposite(ch.get(1));
        boolean[] done = {false};
        // done turns true only on a message with what 9. until keeps the main looper running, so
        // the handler can receive it.
        FileHelper.saveDataAsync(name, p, m, new Handler(Looper.getMainLooper(), msg -> done[0] = msg.what == 9));
        until(() -> done[0]);
    }

    @Test
    public void connectShowsLinkAndBatteryAndAlarmsBelowTenPercent() {
        // Five percent is below the ten percent threshold in the test name, so a warning dialog
        // and a sound are expected on connecting.
        ins.setBatteryPercent(5);
        open(1, 0);
        assertEquals("5%", app.text("text_battery"));
        assertEquals(R.drawable.wifi_enable, shadowOf(((ImageView) app.view("img_wifi")).getDrawable()).getCreatedFromResId());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("采集仪电量过低，请连接充电器！", shadowOf(d).getMessage().toString());
        // The sound line is matched exactly as AppDriver.screen() prints it, including the leading
        // spaces and the trailing newline.
        assertTrue(app.screen().contains("  sound playing: android.resource://com.example.lowstraintestingdemo/2131558400\n"));
        app.dialog("positive");
        // Dismissing the dialog with its positive button also stops the sound.
        assertFalse(app.screen().contains("sound playing"));
    }

    @Test
    public void unreachableInstrumentShowsTheLinkDown() {
        // Stopped before the screen starts, so the screen's first connection attempt fails.
        ins.stop();
        app = new AppDriver().start(new Intent(a, CollectDataActivity.class));
        boolean[] seen = {false};
        until(() -> seen[0] |= "请检查网络是否连接的是指定wifi".equals(app.newToasts()));
        assertEquals(R.drawable.wifi_disable, shadowOf(((ImageView) app.view("img_wifi")).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("和仪器之间的网络连接失败"));
        // The battery text stays empty, since no reading arrived.
        assertEquals("", app.text("text_battery"));
    }

    @Test
    public void fourChannelSamplingIsDrawnSavedWithTheInstrumentSamplesAndShownAgain() {
        open(1, 0);
        assertFalse(app.screen().contains("sound playing")); // 80 %: no alarm
        app.click("btn_sampling");
        assertEquals("取消采样", app.text("btn_sampling"));
        until(() -> "开始采样".equals(app.text("btn_sampling"))); // mode 0 stops by itself after channel 4
        // One fetch per channel.
        assertEquals(4, ins.fetchCount());
        until(() -> ins.commands().get(ins.commands().size() - 1).equals("RESET")); // the instrument is told sampling is done
        for (int k = 1; k <= 4; k++) assertEquals(1024, curve("sampling_view_" + k).size());
        assertEquals(1024, curve("sampling_view_big").size());

        app.click("btn_save");
        saved();
        AnalysisMode m = read("A1");
        List<int[]> sent = ins.sentSamples();
        List<List<SamplingPoint>> got = Arrays.asList(m.getmPointsOne(), m.getmPointsTwo(), m.getmPointsThree(), m.getmPointsFour());
        // Each channel read back from the file, truncated to ints, must equal in order the samples
        // the instrument sent for it.
        for (int k = 0; k < 4; k++) assertArrayEquals("channel " + (k + 1), sent.get(k), ints(got.get(k)));
        // The stored composite must match the drawn composite within 1 per point.
        assertArrayEquals(ys(curve("sampling_view_big")), ys(m.getmPointsComposite()), 1f);

        app = new AppDriver().start(new Intent(a, CollectDataActivity.class)); // the screen opens again
        until(() -> curve("sampling_view_big").size() == 1024);
        assertEquals(1024, curve("sampling_view_4").size());
    }

    @Test
    public void loopModeSamplesOnUntilCancelled() {
        open(1, 1);
        app.click("btn_sampling");
        until(() -> ins.fetchCount() >= 6); // past channel 4 into a second pass
        assertEquals("取消采样", app.text("btn_sampling"));
        app.click("btn_sampling");
        assertEquals("开始采样", app.text("btn_sampling"));
        // The first second lets the cancel settle. The command count must then stay unchanged over
        // the next second.
        app.waitMs(1000);
        int n = ins.commands().size();
        app.waitMs(1000);
        assertEquals(n, ins.commands().size());
    }

    /** Lets the instrument's blow number {@code blows} reach the screen while the next blow is held back. */
    private float[] drawnBlow(int blows) {
        // sleepUntil, not until, so the screen has not yet handled this blow when further blows
        // are held back.
        sleepUntil(() -> ins.fetchCount() == blows);
        // Integer.MAX_VALUE not-ready polls keep the next blow away while the screen draws this
        // one.
        ins.setNotReadyPolls(Integer.MAX_VALUE);
        float[] before = ys(curve("sampling_view_1"));
        // Waits for channel one's curve to change, meaning the held blow has been drawn.
        until(() -> !Arrays.equals(before, ys(curve("sampling_view_1"))));
        // Two not-ready polls let the next blow through again.
        ins.setNotReadyPolls(2);
        return ys(curve("sampling_view_1"));
    }

    @Test
    public void superimposedSamplingAveragesEachBlowIntoChannelOne() {
        open(1, 0);
        app.click("btn_3").click("btn_superimposed");
        assertEquals("取消叠加", app.text("btn_superimposed"));
        // first is channel one after blow 1 alone. second is channel one after blow 2.
        float[] first = drawnBlow(1), second = drawnBlow(2);
        assertEquals(1024, first.length);
        // After blow 2, the composite shows exactly the points of channel one.
        assertArrayEquals(second, ys(curve("sampling_view_big")), 0f);
        // Blow 2 is 5 % stronger than blow 1 (InstrumentStub.computeSamples): the mean of both is 1.025 x the first.
        float max = 0;
        for (float y : first) max = Math.max(max, Math.abs(y));
        // The tolerance is a thousandth of the first blow's largest magnitude, e.g. 100 when that
        // peak is 100000.
        for (int i = 0; i < first.length; i++) assertEquals(1.025f * first[i], second[i], max * 1e-3f);
        // Superimposing writes only channel one, even though tab 3 is selected.
        assertTrue(curve("sampling_view_3").isEmpty());
        app.click("btn_superimposed");
        assertEquals("叠加采样", app.text("btn_superimposed"));
        // One second after cancelling there are still two fetches, so no third blow was taken.
        app.waitMs(1000);
        assertEquals(2, ins.fetchCount());
    }

    @Test
    public void singleSamplingFillsTheSelectedTabAlignedToTheChannelWithData() {
        // Channel one has a pulse at index 400; the other channels are empty.
        saveFile("A1", 400, -1, -1, -1);
        open(1, 0);
        until(() -> curve("sampling_view_1").size() == 1024);
        single(3);
        assertEquals(1, ins.fetchCount());
        assertEquals(400, peak(curve("sampling_view_1")));
        assertEquals(400, peak(curve("sampling_view_3"))); // the stand-in's pulse (near index 80) moved onto channel 1's
        assertTrue(curve("sampling_view_2").isEmpty() && curve("sampling_view_4").isEmpty());
        assertEquals(1024, curve("sampling_view_big").size());
    }

    @Test
    public void savedChannelsAreShownAlignedToChannelOne() {
        // Pulses at 300, 500 and 700 on channels 1, 2 and 4. On opening, each peak must line up
        // with channel one's at 300.
        saveFile("A1", 300, 500, -1, 700);
        open(1, 0);
        until(() -> curve("sampling_view_4").size() == 1024);
        assertEquals(300, peak(curve("sampling_view_1")));
        assertEquals(300, peak(curve("sampling_view_2")));
        assertEquals(300, peak(curve("sampling_view_4")));
        assertTrue(curve("sampling_view_3").isEmpty());
        assertEquals(1024, curve("sampling_view_big").size());
    }

    @Test
    public void deleteWaveClearsTheSelectedChannel() {
        saveFile("A1", 300, 500, -1, 700);
        open(1, 0);
        until(() -> curve("sampling_view_1").size() == 1024);
        app.click("btn_1").click("btn_delete_wave");
        assertEquals("确定要删除吗？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        app.dialog("positive");
        assertTrue(curve("sampling_view_1").isEmpty());
        assertEquals(1024, curve("sampling_view_2").size());
        assertEquals(1024, curve("sampling_view_big").size()); // the composite of what is left
        app.click("btn_save").dialog("positive"); // overwrite
        saved();
        // The overwritten file keeps no channel one.
        assertTrue(read("A1").getmPointsOne().isEmpty());
        app = new AppDriver().start(new Intent(a, CollectDataActivity.class));
        until(() -> curve("sampling_view_2").size() == 1024);
        assertEquals(500, peak(curve("sampling_view_2"))); // no channel 1 to align to
    }

    @Test
    public void automaticPileNumbersAdvanceWithEachSave() {
        // Mode 0 numbers piles automatically, so the button that sets the pile number by hand is
        // hidden.
        open(0, 0);
        assertEquals(View.GONE, app.view("btn_set_pile_num").getVisibility());
        single(1);
        app.click("btn_save");
        saved();
        // ins.lastSamples() is the blow single(1) just took.
        assertArrayEquals(ins.lastSamples(), ints(read("A1").getmPointsOne()));
        // Saving A1 moves the number on to A2. The wait lets the parameters carrying A2 finish
        // writing before the next save.
        assertEquals("A2", app.text("text_pile_num"));
        until(() -> "A2".equals(latestStakes()));
        // The second save goes to A2 without a new blow, and the number then moves to A3.
        app.click("btn_save");
        saved();
        assertTrue(ptd("A2").exists());
        assertEquals("A3", app.text("text_pile_num"));
    }

    @Test
    public void manualSaveOverwritesOrSavesAs() {
        // A1 already exists, so the first save asks whether to overwrite.
        saveFile("A1", 300, -1, -1, -1);
        open(1, 0);
        until(() -> curve("sampling_view_1").size() == 1024);
        single(2);
        app.click("btn_save");
        assertEquals("该桩号已经有试验数据了，是否覆盖？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        app.dialog("positive");
        saved();
        // Overwriting stores the new blow as channel two of A1.
        assertArrayEquals(ins.lastSamples(), ints(read("A1").getmPointsTwo()));

        app.click("btn_save").dialog("negative"); // no overwrite: save as
        // Refusing the overwrite opens save-as, prefilled with the pile number and two dashes.
        assertEquals("A1--", app.text("edit_file_name"));
        // A blank name and an existing name are each refused with a toast; the new name A1-2 is
        // saved and shown in the title.
        app.type("edit_file_name", "").click("btn_confirm");
        assertEquals("文件名为空", app.newToasts());
        app.type("edit_file_name", "A1").click("btn_confirm");
        assertEquals("该文件已经存在了...", app.newToasts());
        app.type("edit_file_name", "A1-2").click("btn_confirm");
        saved();
        assertArrayEquals(ins.lastSamples(), ints(read("A1-2").getmPointsTwo()));
        assertEquals("采集数据---A1-2", app.text("text_title"));
    }

    @Test
    public void pileNumberDialogRefusesBlankAndInvalidNames() {
        open(1, 0);
        app.click("btn_set_pile_num");
        app.type("edit_pile_num", "").click("btn_confirm");
        assertEquals("桩号为空", app.newToasts());
        // A name containing a space is refused; B7 is then accepted.
        app.type("edit_pile_num", "A 1").click("btn_confirm");
        assertEquals("桩号只能包含中文,字母,数字,_,-或者#", app.newToasts());
        app.type("edit_pile_num", "B7").click("btn_confirm");
        assertEquals("B7", app.text("text_pile_num"));
        assertEquals("采集数据---B7", app.text("text_title"));
        // The new pile number is also written to the latest saved parameters.
        until(() -> "B7".equals(latestStakes()));
    }

    @Test
    public void settingsOpenTheParameterScreenOnceSavedAndReload() {
        open(1, 0);
        single(1);
        app.click("btn_setting");
        // Settings are refused until the sampled data is saved.
        assertEquals("请先保存数据...", app.newToasts());
        app.click("btn_save");
        saved();
        app.click("btn_setting");
        assertEquals("TestParamActivity", app.activity().getClass().getSimpleName());
        // Saving C3 on the parameter screen returns to the collect screen, now showing that pile
        // number.
        app.type("edit_stakes", "C3").click("btn_save");
        until(() -> app.activity() instanceof CollectDataActivity);
        assertEquals("C3", app.text("text_pile_num"));
    }

    @Test
    public void analysisIsRefusedWhileUnsavedThenOpensTheSavedFile() {
        open(1, 0);
        single(1);
        app.click("btn_analysis_curve");
        assertEquals("请先保存数据...", app.newToasts());
        assertTrue(app.activity() instanceof CollectDataActivity);
        app.click("btn_save");
        saved();
        app.click("btn_analysis_curve");
        assertTrue(app.activity() instanceof AnalysisActivity);
        // The analysis screen receives the saved .ptd file as its KEY_FILE extra.
        assertEquals(ptd("A1"), app.activity().getIntent().getSerializableExtra("KEY_FILE"));
    }

    @Test
    public void exitAsksToSaveUnsavedData() {
        open(1, 0);
        single(1);
        app.click("img_close");
        assertEquals("数据未保存,是否保存数据？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        app.dialog("positive");
        // Saving from the exit dialog finishes the screen once the file is written; channel one on
        // disk is the blow just taken.
        until(() -> app.activity().isFinishing());
        assertArrayEquals(ins.lastSamples(), ints(read("A1").getmPointsOne()));
    }

    @Test
    public void savingOnExitWhileSamplingRunsKeepsTheScreenUntilAsked() {
        open(1, 1);
        app.click("btn_sampling");
        until(() -> curve("sampling_view_1").size() == 1024); // a blow drawn, not saved
        // Back while loop sampling runs: the save asked for is refused until sampling is
        // cancelled.
        app.back().dialog("positive");
        assertEquals("请先取消采样", app.newToasts());
        // Cancels sampling, then saves with the button.
        app.click("btn_sampling").click("btn_save");
        saved();
        app.waitMs(1000);
        assertFalse(app.activity().isFinishing()); // the save was not the exit's
    }

    @Test
    public void automaticPileNumbersWithoutSavedParametersAskForThemFirst() {
        // Empties the latest-parameter folder, so automatic numbering has no parameters to start
        // from; each delete must succeed.
        for (File f : new File(FileHelper.getLatestParamDir()).listFiles()) assertTrue(f.delete());
        a.getSharedPreferences("SHARE_PREFERENCE_SAMPLING_SETTING", 0).edit().putInt("KEY_AUTO_INCREASE_PILE_NUM", 0).commit();
        app = new AppDriver().start(new Intent(a, CollectDataActivity.class));
        assertEquals("请先设置采样参数！！！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Confirming opens the parameter screen.
        app.dialog("positive");
        assertTrue(app.activity() instanceof TestParamActivity);
    }

    @Test
    public void originalDataShowsTheSavedFileAndSavesAfterDelete() {
        saveFile("A1", 300, 500, -1, 700);
        open(1, 0);
        // Original data is reached from the analysis screen's more menu and shows the saved file's
        // channels.
        app.click("btn_analysis_curve").click("btn_more").click("btn_see_original_data");
        assertTrue(app.activity() instanceof ShowOriginalDataActivity);
        until(() -> curve("sampling_view_4").size() == 1024);
        assertEquals(1024, curve("sampling_view_1").size());
        assertEquals(1024, curve("sampling_view_2").size());
        assertTrue(curve("sampling_view_3").isEmpty());
        assertEquals(1024, curve("sampling_view_big").size());
        assertEquals("原始曲线---A1", app.text("text_title"));
        // Every sampling and editing control is hidden on this screen. The id is the assert
        // message, so a failure names the control.
        for (String id : new String[]{"btn_sampling", "btn_single_sampling", "ll_composite", "btn_setting", "btn_analysis_curve", "btn_set_pile_num"})
            assertEquals(id, View.GONE, app.view(id).getVisibility());
        app.click("btn_2").click("btn_delete_wave").dialog("positive");
        assertTrue(curve("sampling_view_2").isEmpty());
        app.click("btn_save");
        saved();
        AnalysisMode m = read("A1");
        assertTrue(m.getmPointsTwo().isEmpty());
        assertEquals(1024, m.getmPointsFour().size());
        // Back returns to the analysis screen the original-data screen was opened from.
        app.back();
        assertTrue(app.activity() instanceof AnalysisActivity);
    }
}
