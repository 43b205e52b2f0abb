/*
 * Tests the Shenzhen region in two ways: uploads from the file list, which first ask for a voucher
 * on LoginActivityGD, and the collect screen's upload button after a measurement from
 * InstrumentStub. The second test points the app at the instrument through the instrument.port
 * property and stores the voucher so no login screen is expected. It then reads the machine id,
 * samples and uploads, and compares what ShenzhenStub received against the test file the screen
 * saved. The property is set back to 1 in finally, the value UploadFixture otherwise gives it.
 */
package upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.activities.CollectDataActivity;
import com.example.activities.LoginActivityGD;
import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;
import stubs.InstrumentStub;
import stubs.ShenzhenStub;

/** 广东省_深圳市: the voucher login, the file list's uploads and the collect screen's upload. */
@RunWith(RobolectricTestRunner.class)
public class ShenzhenUploadTest {

    @BeforeClass
    public static void stubs() throws Exception {
        UploadFixture.startStubs();
    }

    @Test
    public void siteUploadAfterTheVoucherLoginListsTheRefusedPile() {
        ShenzhenStub stub = UploadFixture.shenzhen;
        for (int i = 1; i <= 3; i++) UploadFixture.savePile("深圳工地", "S-" + i, i);
        // Only S-3 is refused; the app reports it as 上传失败.
        stub.refusePile("S-3");
        AppDriver app = UploadFixture.chooseRegion(0, 0).click("rl_fileList").click("btn_upload_construct_site");
        assertTrue(app.activity() instanceof LoginActivityGD);
        // An empty voucher is rejected by a toast before any request.
        app.click("btn_login");
        assertEquals("凭证不能为空....", app.newToasts());
        // Must match the voucher ShenzhenStub.start was given in UploadFixture.
        app.type("edit_voucher", "VOUCHER-1").click("btn_login");

        assertEquals(Collections.singletonMap("S-3", "上传失败"), UploadFixture.uploadResult(app));
        for (int i : new int[] {1, 2}) {
            ShenzhenStub.Pile pile = stub.pile("S-" + i);
            assertTrue(pile.complete());
            for (int c = 0; c < 4; c++) {
                // Channel arrays arrive scaled to the short range as UploadFixture.scaled computes
                // it.
                assertArrayEquals(UploadFixture.scaled(UploadFixture.wave(i, c + 1)), pile.channels.get(c));
            }
        }

        // Position 1 selects one pile, so the progress text reads 1/1.
        app.click("btn_confirm").select("list_pile_num", 1).click("btn_upload_pile");
        assertEquals(Collections.emptyMap(), UploadFixture.uploadResult(app));
        assertEquals("1/1", app.text("text_progress"));
    }

    @Test
    public void collectScreenSendsTheMeasuredTestWithAToastPerChannel() throws Exception {
        // Port 0 lets the instrument stub take a free port, read back through port().
        InstrumentStub.Instrument instrument = InstrumentStub.start(0, "DEV9", 80, 10, 4000);
        // Set before the app launches, so its clients connect to this instrument.
        System.setProperty("instrument.port", String.valueOf(instrument.port()));
        try {
            TestParamModle params = new TestParamModle();
            params.setConstructSite("采集工地");
            params.setStakes("K-1");
            params.setSerialNum("SN-1");
            params.setTestCompany("检测公司");
            params.setDetectors("李四");
            params.setRemark("");
            params.setCalendar(Calendar.getInstance());
            params.setPileLength(10);
            params.setWaveSpeed(4000);
            params.setSamplingLength(1024);
            params.setSamplingInterval(20);
            // Saves the parameters the collect screen works with, whose site and pile name K-1
            // reappear in the stub and in the saved file.
            FileHelper.saveParams(params, new Handler(Looper.getMainLooper()));
            AppDriver app = UploadFixture.chooseRegion(0, 0);
            // Stored after launch but before the upload, so the collect screen's upload needs no
            // voucher screen.
            RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", 0).edit()
                    .putString("KEY_VOUCHER", "VOUCHER-1").commit();
            app.click("ll_machine_id");
            // The machine id is fetched from the instrument asynchronously; an empty text means it
            // has not arrived.
            UploadFixture.waitFor(app, () -> !app.text("text_machine_id").isEmpty());
            app.click("rl_collectData");
            assertTrue(app.activity() instanceof CollectDataActivity);
            // the instrument's Wi-Fi comes up, as the system announces it
            AppDriver.joinWifi();
            // The battery text fills in once the app is connected to the instrument.
            UploadFixture.waitFor(app, () -> !app.text("text_battery").isEmpty());
            app.click("btn_sampling");
            // Sampling has ended when the button's label returns to 开始采样.
            UploadFixture.waitFor(app, () -> app.text("btn_sampling").equals("开始采样"));
            // Baseline, so only toasts after the upload click are counted.
            int toasts = ShadowToast.shownToastCount();
            app.click("btn_upload");
            // a toast per channel, and the screen's own save of the test it sent ("保存采样数据成功")
            UploadFixture.waitFor(app, () -> ShadowToast.shownToastCount() >= toasts + 5
                    && ShadowToast.showedToast("保存采样数据成功"));
            assertTrue(ShadowToast.showedToast("发送数据到监管平台成功"));
            assertFalse(ShadowToast.showedToast("发送数据到监管平台失败"));
            ShenzhenStub.Pile pile = UploadFixture.shenzhen.pile("K-1");
            assertTrue(pile.complete());
            // the measured test, as the screen saved it
            File saved = new File(FileHelper.getTestDataPath(params, "K-1"), "K-1.ptd");
            AnalysisMode measured = new AnalysisMode();
            FileHelper.readData(saved, measured, new TestParamModle(), null, 0, 0);
            assertArrayEquals(UploadFixture.scaled(measured.getmPointsOne()), pile.channels.get(0));
            assertArrayEquals(UploadFixture.scaled(measured.getmPointsFour()), pile.channels.get(3));
        } finally {
            instrument.stop();
            // Back to the fixture's default, also when the test fails, so later tests in this
            // class loader do not see the stopped instrument's port.
            System.setProperty("instrument.port", "1");
        }
    }
}
