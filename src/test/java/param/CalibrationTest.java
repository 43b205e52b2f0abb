/*
 * Runs the calibration screen against an InstrumentStub instrument numbered C200, with Wi-Fi
 * joined in setUp. toCalibration reaches main, waits for the number and calls open, which waits
 * for a new connection; acquire presses sampling and waits for the curve. The expected readouts
 * are recomputed from the instrument's last samples by volts and peak and compared with the screen
 * within 0.011, so any change in scaling or DC removal shows up here.
 */
package param;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.activities.InstrumentCalibrationActivity;
import com.example.domain.SamplingPoint;
import com.example.util.FormatUtil;
import com.example.view.customView.SpectrumView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import start.AppDriver;
import stubs.InstrumentStub;

/** Instrument calibration (issue 4): one acquisition against the stand-in, the cursor, the two dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    private InstrumentStub.Instrument instrument;

    @Before
    public void setUp() throws Exception {
        instrument = AppDriver.startInstrument("C200");
        AppDriver.grantPermissions();
        AppDriver.joinWifi(); // the calibration screen connects when it sees the Wi-Fi
    }

    @After
    public void tearDown() {
        instrument.stop();
    }

    /** Main screen with the number, then the calibration screen, connected. */
    AppDriver toCalibration() {
        AppDriver app = new AppDriver().launch().click("radio_btn_no").click("btn_confirm");
        assertTrue(app.waitFor(() -> app.text("text_machine_id").equals("C200")));
        return open(app);
    }

    AppDriver open(AppDriver app) {
        // The count is taken before the tap, so the wait works both on the first visit and on
        // reopening after btn_back, when earlier connections already exist.
        int connections = instrument.connectionCount();
        app.click("rl_deviceSet");
        assertTrue(app.activity() instanceof InstrumentCalibrationActivity);
        assertTrue(app.waitFor(() -> instrument.connectionCount() > connections));
        app.waitMs(300); // the socket's sender is set just after the connection
        return app;
    }

    void acquire(AppDriver app) {
        // Each acquisition must cause exactly one FETCH; the progress layout is visible right
        // after the tap and gone once the curve shows.
        int fetches = instrument.fetchCount();
        app.click("btn_sampling");
        assertEquals(View.VISIBLE, app.view("re_layout_1").getVisibility());
        assertTrue(app.waitFor(() -> app.view("sampling_curve_view").getVisibility() == View.VISIBLE));
        assertEquals(fetches + 1, instrument.fetchCount());
        assertEquals(View.VISIBLE, app.view("spectrum_view").getVisibility());
        assertEquals(View.GONE, app.view("re_layout_1").getVisibility());
    }

    /** The readout of sample i as the screen computes it from the instrument's data: x 1.0755, DC removed, mV over sensitivity. */
    static double volts(int[] samples, int i, double sensitivity) {
        // Each scaled sample is cast to float before being summed, matching the screen's
        // computation so that its float rounding is reproduced.
        double mean = 0;
        for (int s : samples) mean += (float) (s * 1.0755);
        mean /= samples.length;
        // Example: a scaled sample 2796.2 above the mean (about 2^23 / 3000) gives 2796.2 * 3000 /
        // 2^23 ≈ 1.0, times 100 / 100 = 1.0 at sensitivity 100 and 2.0 at 50.
        return ((float) (samples[i] * 1.0755) - mean) * 3000 / Math.pow(2, 23) * 100 / sensitivity;
    }

    static int peak(int[] samples) {
        int best = 0;
        // Sensitivity 1 is enough because it divides every readout alike; the comparison is
        // strict, so a tie keeps the earliest index.
        for (int i = 1; i < samples.length; i++) if (Math.abs(volts(samples, i, 1)) > Math.abs(volts(samples, best, 1))) best = i;
        return best;
    }

    static double number(AppDriver app, String id) {
        return Double.parseDouble(app.text(id));
    }

    @Test
    public void oneAcquisitionDrawsTheInstrumentsCurveAndSpectrumWithReadouts() {
        AppDriver app = toCalibration();
        acquire(app);
        List<String> c = instrument.commands();
        // From the first PARAMS on, the order must be exactly this, with three STATUS polls
        // between ARM and RESET; one poll more or fewer fails the test.
        assertEquals(Arrays.asList("PARAMS", "ARM", "STATUS", "STATUS", "STATUS", "RESET", "FETCH"), c.subList(c.indexOf("PARAMS"), c.size()));
        assertArrayEquals(new int[]{1000 * 20, 1, 5, 0}, instrument.lastParams()); // 1000 us, gain 1, calibration trigger, sensor 0
        int[] s = instrument.lastSamples();
        int top = peak(s);
        assertEquals(volts(s, top, 100), number(app, "text_voltage_max"), 0.011);
        assertEquals(volts(s, top, 100), number(app, "text_voltage"), 0.011); // the cursor starts on the peak
        // At a 1000 us interval the time of sample i is i * 1000 / 1000.0 = i, so a peak at 300
        // shows 300 with three decimals.
        assertEquals(FormatUtil.formatThreeDecimals(top * 1000 / 1000.0), app.text("text_time"));
        SpectrumView spectrum = (SpectrumView) app.view("spectrum_view");
        assertEquals(1024, spectrum.getmPoints().size());
        // Every spectrum point must be drawn between the top of the view (-height) and its
        // baseline (0).
        for (SamplingPoint p : spectrum.getmPoints()) assertTrue(p.getDrawY() <= 0 && p.getDrawY() >= -spectrum.getHeight()); // on the view
        assertTrue(spectrum.getmFmax() > 0);
        assertEquals(FormatUtil.formatTwoDecimals(spectrum.getmFmax()), app.text("text_f_max"));
    }

    @Test
    public void theCursorMovesByTouchAndByTheButtonsBothWays() {
        AppDriver app = toCalibration();
        acquire(app);
        int[] s = instrument.lastSamples();
        int top = peak(s);
        app.click("btn_left");
        // Each button press moves the cursor one sample; left and then right twice ends one sample
        // past the peak.
        assertEquals(FormatUtil.formatThreeDecimals(top - 1), app.text("text_time"));
        assertEquals(volts(s, top - 1, 100), number(app, "text_voltage"), 0.011);
        app.click("btn_right").click("btn_right");
        assertEquals(FormatUtil.formatThreeDecimals(top + 1), app.text("text_time"));
        assertEquals(volts(s, top + 1, 100), number(app, "text_voltage"), 0.011);

        View curve = app.view("sampling_curve_view");
        // Touching halfway across the curve must select sample 512.
        touch(curve, curve.getWidth() / 2f);
        assertEquals(FormatUtil.formatThreeDecimals(512), app.text("text_time"));
        assertEquals(volts(s, 512, 100), number(app, "text_voltage"), 0.011);

        SpectrumView spectrum = (SpectrumView) app.view("spectrum_view");
        // After the spectrum is touched, the buttons move its cursor rather than the curve's:
        // right raises the frequency and left restores the exact text.
        touch(spectrum, spectrum.getWidth() / 4f);
        String frequency = app.text("text_frequency");
        assertEquals(FormatUtil.formatTwoDecimals(spectrum.getFrequencyOfCurrentPoint()), frequency);
        app.click("btn_right");
        assertTrue(number(app, "text_frequency") > Double.parseDouble(frequency));
        app.click("btn_left");
        assertEquals(frequency, app.text("text_frequency"));
        assertEquals(FormatUtil.formatThreeDecimals(512), app.text("text_time")); // the curve's cursor stayed
    }

    static void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at mid-height; the test relies on the down event alone moving
        // the cursor.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void theDialogsCheckAndKeepTheirValuesForTheNextAcquisition() {
        AppDriver app = toCalibration();
        // Confirming an empty field, then a non-number, shows a toast each time, and only a valid
        // value is accepted; the interval dialog rejects an empty field the same way.
        app.click("btn_sensitivity").click("btn_confirm");
        assertEquals("输入的内容为空...", ShadowToast.getTextOfLatestToast());
        app.type("edit_sensitivity", "5a").click("btn_confirm");
        assertEquals("请输入整数或者小数...", ShadowToast.getTextOfLatestToast());
        app.type("edit_sensitivity", "50").click("btn_confirm");
        assertEquals("设置灵敏度成功...", ShadowToast.getTextOfLatestToast());
        app.click("btn_sampling_interval").click("btn_confirm");
        assertEquals("请输入采样间隔...", ShadowToast.getTextOfLatestToast());
        app.type("edit_sampling_interval", "5").click("btn_confirm");
        assertEquals("设置采样间隔成功...", ShadowToast.getTextOfLatestToast());

        // Leaving and reopening the screen must keep both values on the buttons and use them for
        // the next acquisition.
        open(app.click("btn_back"));
        assertEquals("灵敏度:50.0mv/g", app.text("btn_sensitivity"));
        assertEquals("采样间隔:5us", app.text("btn_sampling_interval"));
        acquire(app);
        // The first parameter is the interval times 20, as 1000 * 20 was earlier.
        assertEquals(5 * 20, instrument.lastParams()[0]);
        int[] s = instrument.lastSamples();
        int top = peak(s);
        assertEquals(volts(s, top, 50), number(app, "text_voltage_max"), 0.011);
        // At 5 us the time is index * 5 / 1000.0, so a peak at 300 shows 1.5.
        assertEquals(FormatUtil.formatThreeDecimals(top * 5 / 1000.0), app.text("text_time"));
    }
}
