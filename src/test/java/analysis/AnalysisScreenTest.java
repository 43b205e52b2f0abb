/*
 * Robolectric tests that drive the analysis screen through AppDriver on a file written by
 * SavedFile. Touches pick sample indexes on the curve and clicks press buttons by id. Assertions
 * read back text views, the curve's points and markers, toasts, and the texts the curve draws.
 * Each test saves and opens the same file first, so all of them start from the same curve. Times
 * are the index × 20 us.
 */
package analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.example.domain.SamplingPoint;
import com.example.util.ScreenUtil;
import com.example.view.customView.AnalysisCurveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import start.AppDriver;
import stubs.InstrumentStub;

/** The analysis screen on a file saved from the instrument stand-in's samples (pile 10 m, 4000 m/s, 20 us). */
@RunWith(RobolectricTestRunner.class)
public class AnalysisScreenTest {
    private final AppDriver app = new AppDriver();
    private File file;
    private AnalysisCurveView curve;

    @Before
    public void openSavedFile() {
        AppDriver.grantPermissions();
        file = SavedFile.save("工地A", "1");
        open();
    }

    private void open() {
        SavedFile.open(app, file);
        curve = (AnalysisCurveView) app.view("analysis_curveView");
        // Reading newToasts here drops the toasts from loading, so later calls see only the ones
        // the test itself causes.
        app.newToasts();
    }

    static void touch(View view, int index) {
        // Touches the middle of the sample's slot, with 1024 slots across the width; for example,
        // width 1024 px and index 265 give x = 265.5.
        float x = (index + 0.5f) * view.getWidth() / 1024;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    private void touch(int index) {
        touch(curve, index);
        app.settle();
    }

    /** Text as a keyboard enters it. */
    private void key(String editId, String text) {
        EditText edit = (EditText) app.view(editId);
        edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /** Bottom on the echo 2L/c = 5 ms after the pulse; top on the pulse's start (0.3 ms = sample 15). */
    private void markPile() {
        // The echo lands 5000 / 20 = 250 samples after the top at 15, so on index 265.
        touch(265);
        app.click("btn_pile_bottom");
        // The cursor is set on 14 and stepped one sample forward, so the top is set on 15 through
        // the arrow button.
        touch(14);
        app.click("btn_arrow_forward");
        app.click("btn_pile_top");
    }

    private float[] ys() {
        List<SamplingPoint> points = curve.getmPoints();
        float[] ys = new float[points.size()];
        // getRealY values, as opposed to the screen positions that drawY reads.
        for (int i = 0; i < ys.length; i++) ys[i] = points.get(i).getRealY();
        return ys;
    }

    /** The texts the curve draws, with their x. */
    static Map<String, Float> drawn(View view) {
        // Drawing into an off-screen bitmap lets ShadowCanvas record each drawText; a text drawn
        // twice keeps its last x.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        Map<String, Float> texts = new HashMap<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.put(shadow.getDrawnTextEvent(i).text, shadow.getDrawnTextEvent(i).x);
        return texts;
    }

    @Test
    public void loadShowsTheSavedCompositeAndItsReadouts() {
        assertEquals("分 析 曲 线---1", app.text("text_title"));
        float[] saved = new float[1024];
        // The loaded curve must equal the composite truncated to whole values, with zero
        // tolerance.
        for (int i = 0; i < 1024; i++) saved[i] = (int) SavedFile.composite.get(i).getRealY();
        assertArrayEquals(saved, ys(), 0);
        assertEquals("10.00", app.text("text_pile_length"));
        // 2000 is the low-pass value SavedFile stored.
        assertEquals("2000", app.text("text_low_pass"));
        assertEquals("20", app.text("text_sampling_interval"));
        // the cursor starts on the largest value
        List<SamplingPoint> points = curve.getmPoints();
        // The cursor time is its index × 20, for example index 300 shows 6000.
        assertEquals(points.indexOf(Collections.max(points)) * 20 + "", app.text("text_time"));
    }

    @Test
    public void cursorMarkersAndDefectGiveTheReadoutsOfTheFixedLength() {
        // Index 300 × 20 us = 6000, and the back arrow moves one sample, giving 299 × 20 = 5980.
        touch(300);
        assertEquals("6000", app.text("text_time"));
        app.click("btn_arrow_back");
        assertEquals("5980", app.text("text_time"));
        markPile();
        // After marking, the cursor sits on the top: 15 × 20 = 300 us.
        assertEquals("300", app.text("text_time"));
        // 2 x 10 m / 5000 us
        assertEquals("4000.00", app.text("text_wave_speed"));
        assertEquals("10.00", app.text("text_pile_length"));
        touch(100);
        app.click("btn_defect");
        // (100 - 15) / (265 - 15) x 10 m
        assertEquals("3.40", app.text("text_defect_position"));
        app.click("btn_clear_defect");
        // Clearing the defect shows 0.00, not an empty field.
        assertEquals("0.00", app.text("text_defect_position"));
    }

    @Test
    public void defectOnlyBetweenTopAndBottomAndMarkersDoNotPassIt() {
        markPile();
        touch(100);
        app.click("btn_defect");
        // refused: a defect before the top or after the bottom, a top after the defect, a bottom before it
        touch(10);
        app.click("btn_defect");
        touch(400);
        app.click("btn_defect");
        touch(120);
        app.click("btn_pile_top");
        touch(90);
        app.click("btn_pile_bottom");
        // Only the first defect at 100 survives, and the markers keep 15 and 265.
        assertEquals(Arrays.asList(100), curve.getRealXsOfAllDefects());
        assertEquals(15, curve.getRealXOfPileTopX());
        assertEquals(265, curve.getRealXOfPileBottomX());
        assertEquals("3.40", app.text("text_defect_position"));
    }

    @Test
    public void scaleAndCursorLabelAgreeWithTheReadouts() {
        markPile();
        touch(265);
        Map<String, Float> texts = drawn(curve);
        // with the length fixed: the wave speed of the readout, the 0 and 10 m ticks on top and bottom
        assertEquals(curve.getmCurrentX(), texts.get("4000.00m/s"), 0.01);
        // Tick labels are drawn 5 dp left of their sample, hence the offset; the bottom tick
        // allows half a pixel for rounding.
        assertEquals(curve.getmPileTopX(), texts.get("0.0") + ScreenUtil.dpToPx(5), 0.01);
        assertEquals(curve.getmPileBottomX(), texts.get("10.0") + ScreenUtil.dpToPx(5), 0.5);
        // The unit label m shows the scale is in metres, because a wave speed is known.
        assertTrue(texts.containsKey("m"));
        // with the wave speed fixed: the length of the readout beside the cursor
        app.click("btn_pile_length_fix");
        touch(265);
        // The label is the readout plus m, here 4000 × 5000 / (2 · 10^6) = 10.00m.
        assertEquals(curve.getmCurrentX(), drawn(curve).get(app.text("text_pile_length") + "m"), 0.01);
    }

    @Test
    public void fixedWaveSpeedToggleAndEditDialogsRefuseEmptyOrBadValues() {
        markPile();
        app.click("btn_pile_length_fix");
        // The button text names the mode in force, and only that mode's value can be edited.
        assertEquals("固定波速", app.text("btn_pile_length_fix"));
        assertTrue(app.view("img_edit_wave_speed").isEnabled());
        assertFalse(app.view("img_edit_pile_len").isEnabled());
        assertEquals("10.00", app.text("text_pile_length"));
        app.click("img_edit_wave_speed");
        // Text that does not parse as a number is refused like an empty field, and the old speed
        // stays.
        key("edit_wave_speed", "abc");
        app.click("btn_confirm");
        assertEquals("波速为空......", app.newToasts());
        assertEquals("4000.00", app.text("text_wave_speed"));
        app.click("img_edit_wave_speed");
        key("edit_wave_speed", "3000");
        app.click("btn_confirm");
        // 3000 m/s x 5000 us / 2
        assertEquals("7.50", app.text("text_pile_length"));
        app.click("btn_pile_length_fix");
        assertEquals("固定桩长", app.text("btn_pile_length_fix"));
        // Switching back keeps the edited speed of 3000.
        assertEquals("3000.00", app.text("text_wave_speed"));
        app.click("img_edit_pile_len");
        key("edit_pile_len", "-x");
        app.click("btn_confirm");
        assertEquals("桩长为空......", app.newToasts());
        app.click("img_edit_pile_len");
        key("edit_pile_len", "15");
        app.click("btn_confirm");
        // 2 × 15 m / 5000 us = 6000 m/s.
        assertEquals("6000.00", app.text("text_wave_speed"));
    }

    /**
     * Sum of absolute second differences, which falls as the curve gets smoother.
     */
    private static double roughness(float[] ys) {
        double sum = 0;
        for (int i = 2; i < ys.length; i++) sum += Math.abs(ys[i] - 2 * ys[i - 1] + ys[i - 2]);
        return sum;
    }

    /**
     * Screen y of a sample after zoom and reverse, unlike getRealY.
     */
    private float drawY(int i) {
        return curve.getmPoints().get(i).getDrawY();
    }

    @Test
    public void processingGroup() {
        app.click("btn_wave_form_process");
        assertEquals(View.VISIBLE, app.view("ll_sencond_group").getVisibility());
        double loaded = roughness(ys());
        app.click("btn_low_pass");
        key("edit_low_pass", "x");
        app.click("btn_confirm");
        assertEquals("请填写低通的值", app.newToasts());
        app.click("btn_low_pass");
        key("edit_low_pass", "500");
        app.click("btn_confirm");
        assertEquals("500", app.text("text_low_pass"));
        // A 500 cut-off, against the loaded 2000, must at least halve the roughness.
        assertTrue(roughness(ys()) < loaded / 2);
        int mid = curve.getHeight() / 2;
        float y = drawY(300);
        app.click("btn_zoom");
        // Zoom doubles the distance from the middle line, mid + 2(y − mid); reverse then mirrors
        // that value about the height.
        assertEquals(mid + 2 * (y - mid), drawY(300), 0.01);
        app.click("btn_reverse");
        assertEquals(curve.getHeight() - (mid + 2 * (y - mid)), drawY(300), 0.01);
        app.click("btn_return_to_zero");
        double sum = 0;
        for (float v : ys()) sum += v;
        // Returning to zero leaves a mean within 1 of zero over the 1024 samples.
        assertEquals(0, sum / 1024, 1);
        float y512 = ys()[512];
        app.click("btn_exponential_amplification");
        // Amplification scales index 512 by e^0.5, within 1e-4 of the value.
        assertEquals(y512 * Math.exp(0.5), ys()[512], Math.abs(y512) * 1e-4);
        touch(200);
        app.click("btn_front_cut");
        touch(600);
        app.click("btn_after_cut");
        // Samples before 200 and from 600 on are drawn on the middle line; 199 and 600 are the
        // edges.
        for (int i : new int[]{0, 199, 600, 1023}) assertEquals(mid, drawY(i), 0);
        app.click("btn_recover");
        // Recover undoes the processing: the low-pass shows 0 and the cut parts leave the middle
        // line.
        assertEquals("0", app.text("text_low_pass"));
        assertTrue(drawY(100) != mid && drawY(700) != mid);
        app.click("btn_back");
        assertEquals(View.VISIBLE, app.view("ll_first_group").getVisibility());
    }

    @Test
    public void openFileDialogListsSitesAndFilesAndLoadsTheChosenOne() {
        SavedFile.save("工地A", "2");
        SavedFile.save("工地B", "7");
        open();
        app.click("btn_open_file");
        ListView sites = (ListView) app.view("list_construct_site");
        assertEquals(2, sites.getCount());
        // The list order is not fixed, so b finds the position that holds 工地B.
        int b = ((File) sites.getItemAtPosition(0)).getName().equals("工地B") ? 0 : 1;
        app.select("list_construct_site", 1 - b);
        // 工地A holds files 1 and 2, from setup and from this test, while 工地B holds only 7.
        assertEquals(2, ((ListView) app.view("list_pile_num")).getCount());
        app.select("list_construct_site", b);
        assertEquals(1, ((ListView) app.view("list_pile_num")).getCount());
        app.select("list_pile_num", 0);
        // The title changes only after loading finishes, so the test waits for it.
        SavedFile.waitFor(() -> app.text("text_title").endsWith("---7"));
        assertEquals("读取测试数据成功", app.newToasts());
    }

    @Test
    public void saveWritesMarkersAndCurveBackAndAReopenKeepsThem() {
        markPile();
        touch(100);
        app.click("btn_defect");
        app.click("btn_wave_form_process");
        app.click("btn_exponential_amplification");
        float[] shown = ys();
        // The save keeps whole values, so the shown curve is truncated before it is compared with
        // the reopened one.
        for (int i = 0; i < shown.length; i++) shown[i] = (int) shown[i];
        app.click("btn_save");
        // The save ends with a toast, which the test waits for before reopening.
        SavedFile.waitFor(() -> "保存采样数据成功".equals(ShadowToast.getTextOfLatestToast()));
        open();
        // Reopening reads the markers, the defect and the processed curve back from the file
        // itself.
        assertEquals(15, curve.getRealXOfPileTopX());
        assertEquals(265, curve.getRealXOfPileBottomX());
        assertEquals(Arrays.asList(100), curve.getRealXsOfAllDefects());
        assertEquals("4000.00", app.text("text_wave_speed"));
        assertEquals("3.40", app.text("text_defect_position"));
        assertArrayEquals(shown, ys(), 0);
    }

    @Test
    public void moreDialogOpensTheOriginalDataAndTheSpectrum() throws Exception {
        // The instrument is stopped in finally, even when an assertion fails.
        InstrumentStub.Instrument instrument = AppDriver.startInstrument("DEV123");
        try {
            app.click("btn_more");
            app.click("btn_see_original_data");
            assertEquals("ShowOriginalDataActivity", app.activity().getClass().getSimpleName());
            assertEquals("原始曲线---1", app.text("text_title"));
            app.back();
            // back on the analysis screen, which loads the file again
            SavedFile.waitFor(() -> "读取测试数据成功".equals(app.newToasts()));
            app.click("btn_more");
            app.click("btn_frequency_domain_analysis");
            assertEquals("频域分析---1", app.text("text_title"));
        } finally {
            instrument.stop();
        }
    }
}
