/*
 * Shared helpers for the upload tests. startStubs starts the four platform stubs once and points
 * the app at them through system properties. savePile writes a pile file through FileHelper and
 * runs the main looper until the save reports success, and wave and scaled rebuild the samples a
 * stub must receive. chooseRegion launches the app and passes the first screens, and uploadResult
 * waits for the upload dialog's confirm button and reads its failure list. The stub fields stay
 * null until startStubs runs, so every test class calls it from @BeforeClass before touching them.
 */
package upload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.chang_chun.UploadFailureBean;
import com.example.lowstraintestingdemo.R;
import com.example.util.FileHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import start.AppDriver;
import stubs.AnalysisStub;
import stubs.ChangchunStub;
import stubs.JiyuanStub;
import stubs.ShenzhenStub;

/**
 * Saved piles as the collect screen writes them, the region chosen through the region screen, and the
 * platform stand-ins, each started once per class loader (clients such as DataApiClient read their
 * setting once).
 */
class UploadFixture {

    /**
     * Shared by every test class in the class loader, so state such as refused piles and counters
     * carries over between tests.
     */
    static ChangchunStub changchun;
    static ShenzhenStub shenzhen;
    static JiyuanStub jiyuan;
    static AnalysisStub analysis;

    /**
     * Synchronized, and guarded by the changchun field, so the stubs start once however many
     * classes call it; the instrument and update properties are set on every call, and
     * instrument.port only when no test has set it already.
     */
    static synchronized void startStubs() throws Exception {
        System.setProperty("instrument.host", "127.0.0.1");
        if (System.getProperty("instrument.port") == null) System.setProperty("instrument.port", "1");
        System.setProperty("update.base", "http://127.0.0.1:1/download/");
        if (changchun != null) return;
        // Port 0 lets each stub take a free port; the credentials and voucher are the ones the
        // tests type.
        changchun = ChangchunStub.start(0, "acc01", "secret01");
        shenzhen = ShenzhenStub.start(0, "VOUCHER-1");
        jiyuan = JiyuanStub.start(0);
        analysis = AnalysisStub.start(0, "user", "pw", null);
        // Set only after the stubs start, since their addresses are known only then.
        System.setProperty("changchun.base", changchun.base());
        System.setProperty("shenzhen.url", shenzhen.url());
        System.setProperty("jiyuan.url", jiyuan.url());
        System.setProperty("xyc.base", analysis.xycBase());
    }

    /** The samples of one channel of a saved pile: a decaying wave, distinct per pile and channel. */
    static List<SamplingPoint> wave(int seed, int channel) {
        List<SamplingPoint> points = new ArrayList<>();
        for (int i = 0; i < 1024; i++) {
            // For seed 1, channel 1: i = 0 gives sin 0 = 0, so y = -40; i = 10 gives round(3000 ×
            // 0.9672 × 0.9954 − 40) = 2848. Channel 0, used for the composite, has sin(i / 5) and
            // no offset.
            float y = (float) Math.round(3000 * seed * Math.exp(-i / 300.0) * Math.sin(i / (5.0 + channel)) - 40 * channel);
            points.add(new SamplingPoint(i, y));
        }
        return points;
    }

    /** Saves site/pile.ptd as CollectDataActivity does (FileHelper.saveDataAsync, message 9 on success). */
    static void savePile(String site, String pile, int seed) {
        TestParamModle params = new TestParamModle();
        params.setConstructSite(site);
        params.setStakes(pile);
        params.setTestCompany("检测公司");
        params.setDetectors("张三");
        params.setRemark("");
        params.setCalendar(Calendar.getInstance());
        // Pile length 10 + seed, so piles differ in their parameters too.
        params.setPileLength(10f + seed);
        params.setWaveSpeed(4000f);
        params.setPileDiameter(800f);
        params.setSamplingLength(1024);
        params.setSamplingInterval(20);
        params.setPileStrength("C30");
        AnalysisMode mode = new AnalysisMode();
        mode.setmPointsOne(wave(seed, 1));
        mode.setmPointsTwo(wave(seed, 2));
        mode.setmPointsThree(wave(seed, 3));
        mode.setmPointsFour(wave(seed, 4));
        mode.setmPointsComposite(wave(seed, 0));
        mode.setLowPass(1000);
        final boolean[] saved = {false};
        // The handler lives on the main looper, so its messages are only delivered while the loop
        // below idles that looper.
        FileHelper.saveDataAsync(pile, params, mode, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message other than 9 sets the flag back to false.
                saved[0] = msg.what == 9;
            }
        });
        // Up to 10 s; the assertion after the loop fails the test if message 9 never came.
        long end = System.currentTimeMillis() + 10000;
        while (!saved[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("saved " + pile, saved[0]);
    }

    /** 1024 samples scaled as the Changchun and Shenzhen payloads do: 32767 * y / y of the largest |y|. */
    static short[] scaled(List<SamplingPoint> points) {
        // Example: if the chosen point's y is 2000, a sample of −1000 gives (short)(32767 × −0.5)
        // = −16383, the cast cutting −16383.5 toward zero.
        float max = Collections.max(points).getRealY();
        // Always 1024 values, so the list needs at least that many points.
        short[] s = new short[1024];
        for (int i = 0; i < 1024; i++) s[i] = (short) (32767 * (points.get(i).getRealY() / max));
        return s;
    }

    /** Launches, chooses uploads and the region (spinner positions) and arrives at the main screen. */
    static AppDriver chooseRegion(int province, int city) {
        // Permissions are granted before launch so no permission prompt interrupts the clicks.
        AppDriver.grantPermissions();
        AppDriver app = new AppDriver().launch();
        // radio_btn_yes and confirm pass the first screen, then spinner positions pick the region.
        app.click("radio_btn_yes").click("btn_confirm");
        app.select("spinner_province", province).select("spinner_city", city).click("btn_confirm");
        return app;
    }

    static void waitFor(AppDriver app, BooleanSupplier done) {
        // app.waitFor gives false when the condition is not met in time, which fails here with
        // this message.
        assertTrue("condition not reached in 30 s", app.waitFor(done));
    }

    /** Waits for the upload dialog's result and returns the failure list as pile -> reason. */
    static Map<String, String> uploadResult(AppDriver app) {
        // Done when the latest dialog is showing and its confirm button is visible, which happens
        // once the upload has ended.
        waitFor(app, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View confirm = d == null || !d.isShowing() ? null : d.findViewById(R.id.btn_confirm);
            return confirm != null && confirm.getVisibility() == View.VISIBLE;
        });
        // A TreeMap keeps piles ordered; Map equality lets tests compare it with emptyMap or
        // singletonMap.
        Map<String, String> failures = new TreeMap<>();
        ListView list = (ListView) app.view("list_upload_error_list");
        // A hidden error list means every pile succeeded, so the map stays empty.
        if (list.isShown()) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                UploadFailureBean bean = (UploadFailureBean) list.getAdapter().getItem(i);
                failures.put(bean.getPileNum(), bean.getUploadErrMsg());
            }
        }
        return failures;
    }
}
