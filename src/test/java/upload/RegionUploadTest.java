/*
 * Covers the two regions that upload with no login, and a region outside the four supported ones,
 * through both the file list and UploadManager directly. Dunhua goes through AnalysisStub's submit
 * route, and Jiyuan goes through JiyuanStub. For Dunhua the stub must receive the saved sample
 * values unchanged, while for Jiyuan each channel is first normalized and low-pass filtered, so
 * the expected arrays are rebuilt from UploadFixture.wave in each case. The stubs are shared with
 * the other test classes, so the outside-region test compares call counts before and after instead
 * of against zero.
 */
package upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.example.activities.FileListActivity;
import com.example.domain.SamplingPoint;
import com.example.util.FileHelper;
import com.example.util.SamplingFilter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.upload.UploadManager;
import start.AppDriver;
import stubs.AnalysisStub;
import stubs.JiyuanStub;

/** 吉林省_敦化市 and 河南省_济源市, which need no login, and a region outside the four. */
@RunWith(RobolectricTestRunner.class)
public class RegionUploadTest {

    /**
     * Sets the system properties that point the app at the stubs before any test launches it.
     */
    @BeforeClass
    public static void stubs() throws Exception {
        UploadFixture.startStubs();
    }

    /**
     * Pulls out each point's real y, to compare with the stubs' float arrays exactly (delta 0).
     */
    private static float[] values(List<SamplingPoint> points) {
        float[] v = new float[points.size()];
        for (int i = 0; i < v.length; i++) v[i] = points.get(i).getRealY();
        return v;
    }

    @Test
    public void dunhuaSiteAndPileReachTheSubmitRoute() {
        AnalysisStub stub = UploadFixture.analysis;
        for (int i = 1; i <= 3; i++) UploadFixture.savePile("敦化工地", "H-" + i, i);
        // Code 701 with its message; the result dialog must list the message as the reason.
        stub.refusePile("H-1", 701, "该桩已提交");
        // No login screen comes between the upload click and the result dialog for this region.
        AppDriver app = UploadFixture.chooseRegion(1, 1).click("rl_fileList").click("btn_upload_construct_site");

        assertEquals(Collections.singletonMap("H-1", "该桩已提交"), UploadFixture.uploadResult(app));
        for (int i : new int[] {2, 3}) {
            AnalysisStub.Submission s = stub.submission("H-" + i);
            assertEquals("敦化工地", s.constructSite);
            // channels[c] holds saved channel c + 1, and the zero delta means the values arrive
            // unscaled.
            for (int c = 0; c < 4; c++) assertArrayEquals(values(UploadFixture.wave(i, c + 1)), s.channels[c], 0f);
            // The composite is what savePile stored as channel 0.
            assertArrayEquals(values(UploadFixture.wave(i, 0)), s.composite, 0f);
        }
        // List position 2 is expected to be H-3, as the current-file text below confirms; H-3 was
        // already submitted above, and the stub accepts it again since only H-1 is refused.
        app.click("btn_confirm").select("list_pile_num", 2).click("btn_upload_pile");
        assertEquals(Collections.emptyMap(), UploadFixture.uploadResult(app));
        assertEquals("H-3", app.text("text_current_upload_file"));
    }

    @Test
    public void jiyuanSiteAndPileReachTheSoapService() {
        JiyuanStub stub = UploadFixture.jiyuan;
        for (int i = 1; i <= 3; i++) UploadFixture.savePile("济源工地", "J-" + i, i);
        stub.refusePile("J-2");
        AppDriver app = UploadFixture.chooseRegion(2, 0).click("rl_fileList").click("btn_upload_construct_site");

        assertEquals(Collections.singletonMap("J-2", "数据库操作失败，联系数据库管理员"), UploadFixture.uploadResult(app));
        for (int i : new int[] {1, 3}) {
            JiyuanStub.Pile pile = stub.pile("J-" + i);
            // complete() and the end record's 状态 value of 1 are the stub's own checks of a
            // finished pile.
            assertTrue(pile.complete());
            assertEquals(1, pile.end.get("状态").getAsInt());
            for (int c = 0; c < 4; c++) {
                // the payload's scaling: HenanJsonBuilder normalizes and low-passes each channel
                List<SamplingPoint> expected = UploadFixture.wave(i, c + 1);
                // 20 and 1024 are the sampling interval and length savePile stores, and 1000 is
                // its low-pass setting; both calls change the expected list in place.
                SamplingFilter.normalize(expected, 20, 1024);
                SamplingFilter.applyLowPassFilter(expected, 20, 1000);
                assertArrayEquals(values(expected), pile.channels[c], 0f);
            }
        }
        // No pile is selected here, and the current-file text shows J-1, the first one.
        app.click("btn_confirm").click("btn_upload_pile");
        assertEquals(Collections.emptyMap(), UploadFixture.uploadResult(app));
        assertEquals("J-1", app.text("text_current_upload_file"));
    }

    @Test
    public void aRegionOutsideTheFourDoesNothing() {
        UploadFixture.savePile("其他工地", "X-1", 1);
        // The region screen's choice is overwritten in the preferences right after, so the upload
        // buttons see 湖北省 and 武汉市.
        AppDriver app = UploadFixture.chooseRegion(0, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", 0).edit()
                .putString("KEY_AREA_PROVINCE", "湖北省").putString("KEY_AREA_CITY", "武汉市").commit();
        // Sum of every stub's counter before the clicks; it must not change.
        int posts = UploadFixture.shenzhen.postCount() + UploadFixture.changchun.uploadCount()
                + UploadFixture.analysis.submitCount() + UploadFixture.jiyuan.calls().size();
        // waitMs gives any background work a second to run before the checks that nothing
        // happened.
        app.click("rl_fileList").click("btn_upload_construct_site").click("btn_upload_pile").waitMs(1000);

        assertTrue(app.activity() instanceof FileListActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No upload dialog may be showing.
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(posts, UploadFixture.shenzhen.postCount() + UploadFixture.changchun.uploadCount()
                + UploadFixture.analysis.submitCount() + UploadFixture.jiyuan.calls().size());
        assertNull(UploadFixture.jiyuan.pile("X-1"));
    }

    @Test
    public void theManagerReportsARegionOutsideTheFourAndAMissingFolderAsFailures() throws Exception {
        UploadFixture.savePile("外地工地", "Y-1", 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", 0).edit()
                .putString("KEY_AREA_PROVINCE", "湖北省").putString("KEY_AREA_CITY", "武汉市").commit();
        // onFinish hands its error map to the test thread through the queue.
        BlockingQueue<Map<String, String>> finished = new LinkedBlockingQueue<>();
        UploadManager.UploadListener listener = new UploadManager.UploadListener() {
            public void onStart() {
            }

            public void onFileResult(int all, int current, String fileName, boolean result, String detail) {
            }

            public void onFinish(List<String> succ, Map<String, String> error) {
                finished.add(error);
            }
        };
        UploadManager manager = new UploadManager();
        manager.setListener(listener);
        File site = FileHelper.findFileByName("外地工地");
        manager.uploadDirectory(site);
        // The reason names the province and city joined by an underscore; poll returns null after
        // 30 s, failing the comparison.
        assertEquals(Collections.singletonMap("Y-1", "不支持的地区：湖北省_武汉市"), finished.poll(30, TimeUnit.SECONDS));
        // A second manager with the same listener, given a folder that does not exist.
        UploadManager other = new UploadManager();
        other.setListener(listener);
        other.uploadDirectory(new File(site, "gone"));
        // Only the key, the folder's name, is checked, not the reason.
        assertEquals(Collections.singleton("gone"), finished.poll(30, TimeUnit.SECONDS).keySet());
    }
}
