/*
 * save builds the parameters and four channels and derives the composite from them. It writes both
 * through FileHelper and blocks until the data save reports back. open starts AnalysisActivity on
 * the resulting file, and waitFor is the polling loop that both rely on. composite is static and
 * overwritten by each save.
 */
package analysis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.activities.AnalysisActivity;
import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;
import com.example.util.SamplingFilter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.AppDriver;
import stubs.InstrumentStub;

/**
 * A .ptd file as the collect screen saves it: four channels of the instrument stand-in's samples
 * (pile 10 m, wave speed 4000 m/s, interval 20 us), filtered and averaged into the composite as
 * CollectDataActivity does, written by FileHelper.saveDataAsync beside the parameters (saveParams);
 * and the analysis screen opened on it.
 */
class SavedFile {
    static final int INTERVAL = 20;
    /**
     * The tests' expected readouts, such as 4000.00 and 3.40, follow from these values.
     */
    static final float LENGTH = 10, SPEED = 4000;
    /** The composite of the last file saved. */
    static List<SamplingPoint> composite;

    static File save(String site, String stakes) {
        TestParamModle params = new TestParamModle();
        params.setTestCompany("");
        params.setDetectors("");
        params.setRemark("");
        params.setCalendar(Calendar.getInstance());
        params.setConstructSite(site);
        params.setStakes(stakes);
        params.setPileLength(LENGTH);
        params.setWaveSpeed(SPEED);
        params.setSamplingLength(1024);
        params.setSamplingInterval(INTERVAL);
        params.setSensorType(0);
        // raw keeps each channel's samples untouched; filtered gets its own point objects, so
        // normalizing never changes raw.
        List<List<SamplingPoint>> raw = new ArrayList<>(), filtered = new ArrayList<>();
        for (int channel = 1; channel <= 4; channel++) {
            // the instrument is sent interval x 20; the collect screen's 24-bit decoding gives the samples as they are
            int[] samples = InstrumentStub.computeSamples(INTERVAL * 20, 1, LENGTH, SPEED, channel);
            List<SamplingPoint> r = new ArrayList<>(), f = new ArrayList<>();
            for (int i = 0; i < samples.length; i++) {
                r.add(new SamplingPoint(i, samples[i]));
                f.add(new SamplingPoint(i, samples[i]));
            }
            // processPoints(f, false, 2000, params), sensor type 0: normalize, then the sign flip
            SamplingFilter.normalize(f, INTERVAL, f.size());
            for (SamplingPoint p : f) p.setRealY(-p.getRealY());
            raw.add(r);
            filtered.add(f);
        }
        List<SamplingPoint> composite = new ArrayList<>();
        // The composite is the per-index mean of the four filtered channels.
        for (int i = 0; i < 1024; i++) {
            float sum = 0;
            for (List<SamplingPoint> f : filtered) sum += f.get(i).getRealY();
            composite.add(new SamplingPoint(i, sum / 4));
        }
        // lowPassAuto: 5 x 4000 / 10 = 2000
        SamplingFilter.applyLowPassFilterInt(composite, INTERVAL, 2000);
        AnalysisMode mode = new AnalysisMode();
        mode.setmPointsOne(raw.get(0));
        mode.setmPointsTwo(raw.get(1));
        mode.setmPointsThree(raw.get(2));
        mode.setmPointsFour(raw.get(3));
        mode.setLowPass(2000);
        mode.setmPointsComposite(composite);
        SavedFile.composite = composite;
        // A one-element array lets the anonymous handler set a flag that the waiting loop reads.
        final boolean[] saved = new boolean[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 9 sets the flag; other messages from either save are ignored.
                if (msg.what == 9) saved[0] = true;
            }
        };
        // the parameter screen saves the parameters, the collect screen the data
        FileHelper.saveParams(params, handler);
        FileHelper.saveDataAsync(stakes, params, mode, handler);
        // The handler runs on the main looper, so the flag can only be set while waitFor idles
        // that looper.
        waitFor(() -> saved[0]);
        // The returned File is built from FileHelper's data path for these parameters, plus the
        // stake name and .ptd.
        return new File(FileHelper.getTestDataPath(params, stakes), stakes + ".ptd");
    }

    /** Opens the analysis screen on the file as the collect screen does and waits for the curve. */
    static AnalysisActivity open(AppDriver app, File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalysisActivity.class);
        // The screen takes the file from the KEY_FILE extra.
        intent.putExtra("KEY_FILE", file);
        app.start(intent);
        // The sampling interval field filling in is taken as the sign that loading ended.
        waitFor(() -> app.text("text_sampling_interval").length() > 0);
        return (AnalysisActivity) app.activity();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms sleep make the 10 s limit, not counting the time spent idling the
        // looper.
        for (int i = 0; i < 200; i++) {
            // Each round first runs everything due on the main looper, so messages and UI updates
            // land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on.
                Thread.currentThread().interrupt();
            }
        }
        // If the condition never holds, the test fails here.
        throw new AssertionError("timed out");
    }
}
