/*
 * Drives the frequency-domain screen of a saved file through AppDriver and checks three things:
 * its cursor readouts, the spacing of its peaks, and the texts it draws for its markers.
 * openSpectrum opens the spectrum afresh before each test and keeps its view. peaks() steps the
 * cursor one bin at a time with the right button and reads the amplitude and frequency texts.
 * drawn() redraws the view onto a shadowed canvas and collects the texts painted in one exact
 * colour.
 */
package analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

import start.AppDriver;

/** The spectrum of the composite of a saved file (pile 10 m, 4000 m/s: the echo every 2L/c = 5 ms). */
@RunWith(RobolectricTestRunner.class)
public class SpectrumScreenTest {
    private final AppDriver app = new AppDriver();
    private View spectrum;

    @Before
    public void openSpectrum() {
        AppDriver.grantPermissions();
        SavedFile.open(app, SavedFile.save("工地A", "1"));
        app.click("btn_more");
        app.click("btn_frequency_domain_analysis");
        spectrum = app.view("spectrum_view_2");
    }

    private double read(String id) {
        return Double.parseDouble(app.text(id));
    }

    /** Frequencies (Hz) of the local peaks of the amplitude readout, stepping right from bin 100 to 300. */
    private List<Double> peaks() {
        AnalysisScreenTest.touch(spectrum, 100);
        app.settle();
        List<Double> peaks = new ArrayList<>();
        // The cursor is on bin 100 here, so before is bin 100's amplitude and now, after one step
        // right, is bin 101's.
        double before = read("text_amplitude");
        app.click("btn_right");
        double now = read("text_amplitude");
        // Each pass reads the frequency before stepping, so f belongs to the same bin as now.
        // before, now and next then slide one bin, covering bins 101 to 299.
        for (int bin = 101; bin < 300; bin++) {
            double f = read("text_frequency");
            app.click("btn_right");
            double next = read("text_amplitude");
            // A peak needs a strict rise into it but allows an equal bin on its right, so a flat
            // top of equal bins is counted once, at its left edge.
            if (now > before && now >= next) peaks.add(f);
            before = now;
            now = next;
        }
        return peaks;
    }

    /** The texts drawn in the given colour. */
    private List<String> drawn(int color) {
        // The bitmap only gives the canvas the view's size. What is read back is the shadow's
        // history of drawn text events.
        Canvas canvas = new Canvas(Bitmap.createBitmap(spectrum.getWidth(), spectrum.getHeight(), Bitmap.Config.ARGB_8888));
        spectrum.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            // Colours are compared as exact ints, so text drawn in any other shade of red or blue
            // is left out.
            if (shadow.getDrawnTextEvent(i).paint.getColor() == color) texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void cursorReadoutsAndPeaksWhereTheEchoPutsThem() {
        // the cursor starts on the largest amplitude
        double max = read("text_amplitude");
        // Stepping right lowers the readout and stepping back restores it exactly (delta 0), so
        // the start bin beats its right neighbour.
        app.click("btn_right");
        assertTrue(read("text_amplitude") < max);
        app.click("btn_left");
        assertEquals(max, read("text_amplitude"), 0);
        // 16384-point transform of 20 us samples: 50000 / 16384 Hz a bin
        AnalysisScreenTest.touch(spectrum, 300);
        app.settle();
        // Bin 300 reads 300 × 50000 / 16384 ≈ 915.53 Hz, checked to a hundredth of a hertz.
        assertEquals(300 * 50000.0 / 16384, read("text_frequency"), 0.01);
        // the echo every 5 ms repeats the peaks every c / 2L = 200 Hz
        List<Double> peaks = peaks();
        // Bins 100 to 300 span about 305 to 915 Hz, so 200 Hz spacing gives three peaks. Each gap
        // may be off by 10 Hz, about three bins.
        assertEquals(3, peaks.size());
        for (int i = 1; i < peaks.size(); i++) assertEquals(200, peaks.get(i) - peaks.get(i - 1), 10);
    }

    @Test
    public void redAndBlueMarkersWithTheirFrequencyDifferences() {
        List<Double> peaks = peaks();
        for (double f : peaks) {
            // Converts frequency back to a bin as f × 16384 / 50000, rounded; e.g. 610.35 Hz gives
            // bin 200, the peak's own bin.
            AnalysisScreenTest.touch(spectrum, (int) Math.round(f * 16384 / 50000));
            app.settle();
            app.click("btn_mark_b");
        }
        AnalysisScreenTest.touch(spectrum, 100);
        app.settle();
        app.click("btn_mark_a");
        // A single A mark draws no red text. The three B marks give two blue texts, one per
        // neighbouring pair, each the rounded gap in Hz in frequency order.
        assertEquals(new ArrayList<String>(), drawn(Color.RED));
        List<String> blue = drawn(Color.BLUE);
        assertEquals(2, blue.size());
        assertEquals("" + Math.round(peaks.get(1) - peaks.get(0)), blue.get(0));
        assertEquals("" + Math.round(peaks.get(2) - peaks.get(1)), blue.get(1));
        AnalysisScreenTest.touch(spectrum, 400);
        app.settle();
        app.click("btn_mark_a");
        // The second A mark is 300 bins from the first, so the red text is the rounded gap 300 ×
        // 50000 / 16384 ≈ 915.5, drawn as 916.
        assertEquals("" + Math.round(300 * 50000.0 / 16384), drawn(Color.RED).get(0));
        // Cancelling one B mark leaves two B marks and one blue gap. Cancelling an A mark then
        // leaves one A mark and no red text.
        app.click("btn_cancel_b");
        assertEquals(1, drawn(Color.BLUE).size());
        app.click("btn_cancel_a");
        assertEquals(0, drawn(Color.RED).size());
        // After one more A mark, the two clear buttons remove every mark of each colour, so no
        // text in either colour remains.
        app.click("btn_mark_a");
        app.click("btn_clear_a");
        app.click("btn_clear_b");
        assertEquals(0, drawn(Color.RED).size() + drawn(Color.BLUE).size());
    }
}
