/*
 * Builds sites and piles on storage through FileHelper, walks from the launcher to the file list,
 * and checks browsing, opening, deleting, sharing and uploading. All of this runs against one
 * AnalysisStub server shared by the whole class. Before any test, startStub points the app's whjk,
 * instrument and update system properties at local addresses. save writes a pile's .par and .ptd
 * and waits for the save to report back. Tests start from openFileList or openSiteB and read the
 * lists through their adapters.
 */
package filelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.example.activities.AnalysisActivity;
import com.example.activities.FileListActivity;
import com.example.activities.LoginActivityWhjk;
import com.example.activities.MainActivity;
import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;
import com.example.view.customView.SamplingCureView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.AppDriver;
import stubs.AnalysisStub;

/** The file list (issue 7): browse, open, delete, send to the analysis system, share. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    /**
     * Started in startStub and stopped in stopStub. Tests read its login, upload and received-file
     * records.
     */
    private static AnalysisStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        // Test classes share one sandbox, so LowStrainClient (a singleton) may already hold the base
        // of an earlier class: reuse its port when one was set.
        String base = System.getProperty("whjk.base");
        stub = AnalysisStub.start(base == null ? 0 : URI.create(base).getPort(), "user", "pw", null);
        // Publishes this server's base, so a later class in the same sandbox finds the port.
        System.setProperty("whjk.base", stub.whjkBase());
        System.setProperty("instrument.host", "127.0.0.1");
        if (System.getProperty("update.base") == null) System.setProperty("update.base", "http://127.0.0.1:1/download/");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    private static File root(String path) {
        return new File(Environment.getExternalStorageDirectory(), "exampleco/低应变桩基/" + path);
    }

    /** Saves a pile as CollectDataActivity does: its parameters (.par), then its data (.ptd). */
    static void save(String site, String pile, int peak) {
        TestParamModle p = new TestParamModle();
        p.setConstructSite(site);
        p.setStakes(pile);
        p.setTestCompany("检测公司");
        p.setDetectors("张三");
        p.setRemark("");
        p.setCalendar(Calendar.getInstance());
        p.setPileLength(10f);
        p.setWaveSpeed(4000f);
        p.setSamplingLength(1024);
        p.setSamplingInterval(20);
        p.setPileDiameter(0.8f);
        List<SamplingPoint> points = new ArrayList<>();
        // Only point 100 is nonzero and holds peak. curvePeak reads that index back, so each pile
        // is told apart by its peak value.
        for (int i = 0; i < 1024; i++) points.add(new SamplingPoint(i, i == 100 ? peak : 0));
        AnalysisMode m = new AnalysisMode();
        m.setmPointsOne(points);
        // Channels two to four are empty; the composite is channel one's own list.
        m.setmPointsTwo(new ArrayList<>());
        m.setmPointsThree(new ArrayList<>());
        m.setmPointsFour(new ArrayList<>());
        m.setmPointsComposite(points);
        final int[] saved = {0};
        // Counts messages with what 9 arriving on the main looper.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 9) saved[0]++;
            }
        };
        FileHelper.saveParams(p, h);
        FileHelper.saveDataAsync(pile, p, m, h);
        // Gives up to 3000 rounds of 10 ms looper time plus 10 ms real sleep. The loop stops at
        // the first counted message, and the count must then be exactly 1.
        for (int i = 0; i < 3000 && saved[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            sleep(10);
        }
        assertEquals(1, saved[0]);
    }

    /**
     * Parameter files sit in the site's folder under 参数, named site-pile.par, e.g. 工地B-A2.par.
     */
    private static File par(String site, String pile) {
        return root("参数/" + site + "/" + site + "-" + pile + ".par");
    }

    /** Two sites; 工地B's piles are saved out of name order. */
    private static void saveTwoSites() {
        save("工地A", "B1", 5);
        save("工地A", "B2", 6);
        // A10 is saved before A1 and A2. The expected list A1, A2, A10 is neither save order nor
        // plain string order, which would put A10 before A2.
        save("工地B", "A10", 30);
        save("工地B", "A1", 10);
        save("工地B", "A2", 20);
    }

    /** From the launcher to the main screen to the file list, as a user goes. */
    private static AppDriver openFileList() {
        AppDriver.grantPermissions();
        // Answering the launcher's first screen (radio_btn_no, then confirm) leads to the main
        // screen, where the file-list entry is tapped.
        AppDriver app = new AppDriver().launch().click("radio_btn_no").click("btn_confirm").click("rl_fileList");
        assertTrue(app.activity() instanceof FileListActivity);
        return app;
    }

    private static List<String> names(AppDriver app, String listId) {
        ListView list = (ListView) app.view(listId);
        List<String> names = new ArrayList<>();
        // Names come from the adapter's items, so every row counts, not only those laid out on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static float curvePeak(AppDriver app) {
        List<SamplingPoint> points = ((SamplingCureView) app.view("sampling_curve_view")).getmPoints();
        // Returns -1 until the curve holds all 1024 points, so until keeps waiting while a pile
        // loads. Otherwise it returns the value at index 100, where save put the peak.
        return points == null || points.size() < 1024 ? -1 : points.get(100).getRealY();
    }

    /** Lets the app work until done holds (checked once per step, so it may consume toasts), at most 30 s. */
    static void until(AppDriver app, BooleanSupplier done) {
        assertTrue("timed out", app.waitFor(done));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AppDriver openSiteB() {
        saveTwoSites();
        AppDriver app = openFileList();
        // Selects 工地B by its place in the site list, whatever order the sites are listed in.
        app.select("list_construct_site", names(app, "list_construct_site").indexOf("工地B"));
        return app;
    }

    @Test
    public void browseShowsSitesSortedPilesCurveAndCount() {
        AppDriver app = openSiteB();
        // Only the set of site names is checked, not their order.
        assertEquals(Arrays.asList("工地A", "工地B"), sorted(names(app, "list_construct_site")));
        assertEquals(Arrays.asList("A1.ptd", "A2.ptd", "A10.ptd"), names(app, "list_pile_num"));
        assertEquals("工地B文件总数：3", app.text("text_file_count"));
        // The first pile, A1, is shown on opening, with its peak of 10.
        until(app, () -> curvePeak(app) == 10);
        // Index 2 is A10, saved with a peak of 30.
        app.select("list_pile_num", 2);
        until(app, () -> curvePeak(app) == 30);
        app.click("img_close");
        assertTrue(app.activity() instanceof MainActivity);
    }

    private static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    @Test
    public void openDataOrCurveTapOpensTheSelectedPileInAnalysis() {
        AppDriver app = openSiteB();
        app.select("list_pile_num", 1);
        File a2 = root("测试数据/工地B/A2.ptd");
        app.click("btn_open_data");
        assertTrue(app.activity() instanceof AnalysisActivity);
        assertEquals(a2, app.activity().getIntent().getSerializableExtra("KEY_FILE"));
        // Back returns to the list with A2 still selected, and tapping the curve opens the same
        // file.
        app.back();
        assertTrue(app.activity() instanceof FileListActivity);
        app.click("sampling_curve_view");
        assertTrue(app.activity() instanceof AnalysisActivity);
        assertEquals(a2, app.activity().getIntent().getSerializableExtra("KEY_FILE"));
    }

    @Test
    public void deletePileAndSiteAfterConfirmWithTheirParFiles() {
        AppDriver app = openSiteB();
        app.select("list_pile_num", 1);
        File a2 = root("测试数据/工地B/A2.ptd");
        assertTrue(a2.isFile() && par("工地B", "A2").isFile());
        // The negative answer keeps the file.
        app.click("btn_delete_data").dialog("negative");
        assertTrue(a2.isFile());
        app.click("btn_delete_data").dialog("positive");
        assertEquals("删除桩号成功", app.newToasts());
        assertFalse(a2.exists());
        assertFalse(par("工地B", "A2").exists());
        // Only the deleted pile's .par goes; A1's remains.
        assertTrue(par("工地B", "A1").isFile());
        assertEquals(Arrays.asList("A1.ptd", "A10.ptd"), names(app, "list_pile_num"));

        app.select("list_pile_num", 1);
        // Deleting the site removes both its data folder and its parameter folder. The list then
        // falls back to 工地A and its piles.
        app.click("btn_delete_construct_site").dialog("positive");
        assertEquals("删除工地成功", app.newToasts());
        assertFalse(root("测试数据/工地B").exists());
        assertFalse(root("参数/工地B").exists());
        assertEquals(Arrays.asList("工地A"), names(app, "list_construct_site"));
        assertEquals(Arrays.asList("B1.ptd", "B2.ptd"), names(app, "list_pile_num"));
        assertTrue(par("工地A", "B1").isFile());
        // the pile checked in the site now shown is the one deleted
        app.click("btn_delete_data").dialog("positive");
        // Only B2 is left in 工地A.
        assertEquals(Arrays.asList("B2.ptd"), names(app, "list_pile_num"));
    }

    @Test
    public void sendToAnalysisSystemLogsInFirstUploadsTheSiteAndLogsInAgainOnRefusedToken() throws Exception {
        AppDriver app = openSiteB();
        app.click("btn_send_to_analysis_system");
        assertTrue(app.activity() instanceof LoginActivityWhjk);
        app.click("btn_login");
        // A blank account and a blank password are each refused before any request, so the server
        // counts no login.
        assertEquals("用户名为空", app.newToasts());
        app.type("edit_account_id", "user").click("btn_login");
        assertEquals("密码为空", app.newToasts());
        assertEquals(0, stub.loginCount());
        app.type("edit_account_secret", "wrong").click("btn_login");
        // until checks newToasts on every pass, so toasts it does not match are used up.
        until(app, () -> app.newToasts().equals("用户名或密码错误"));
        assertTrue(app.activity() instanceof LoginActivityWhjk);

        app.type("edit_account_secret", "pw").click("btn_login");
        until(app, () -> stub.uploadedSites().contains("工地B"));
        until(app, () -> app.newToasts().equals("上传成功"));
        assertTrue(app.activity() instanceof FileListActivity);
        // The site is zipped into the share folder as it is sent.
        assertTrue(new File(FileHelper.getShareDir(), "工地B.zip").isFile());
        // The server holds exactly three 工地B piles, each byte for byte as stored on the phone.
        assertEquals(3, stub.ptdFiles().keySet().stream().filter(k -> k.startsWith("工地B/")).count());
        for (String pile : new String[] {"A1", "A2", "A10"}) {
            assertArrayEquals(Files.readAllBytes(root("测试数据/工地B/" + pile + ".ptd").toPath()),
                    stub.ptdFile("工地B", pile));
        }

        // The saved login goes straight to the upload; a token the server refuses opens the login again.
        stub.invalidateTokens();
        int uploads = stub.uploadCount();
        app.click("btn_send_to_analysis_system");
        until(app, () -> app.activity() instanceof LoginActivityWhjk);
        // The refused attempt still counts as one upload before the login opens.
        assertEquals(uploads + 1, stub.uploadCount());
    }

    @Test
    public void serverErrorsOnLoginAndUploadOnlyToast() {
        AppDriver app = openSiteB();
        app.click("btn_send_to_analysis_system");
        // The next request, here the login, fails with status 500.
        stub.failNext(500);
        app.type("edit_account_id", "user").type("edit_account_secret", "pw").click("btn_login");
        until(app, () -> app.newToasts().equals("登录失败：HTTP 500"));
        assertTrue(app.activity() instanceof LoginActivityWhjk);
        app.back();
        // a saved login goes straight to the upload
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD_FILE_WHJK", 0).edit()
                .putString("KEY_USER_NAME", "user").putString("KEY_TOKEN", "t").commit();
        // This 500 falls on the upload, since the preferences just written hold a user name and a
        // token.
        stub.failNext(500);
        app.click("btn_send_to_analysis_system");
        until(app, () -> app.newToasts().equals("上传失败：HTTP 500"));
        // Neither failure leaves a dialog showing.
        assertTrue(noDialogShowing());
    }

    private static boolean noDialogShowing() {
        // True when no dialog ever shown is still showing, including when none was shown at all.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void shareOfAnEmptySiteOrAFailedZipClosesItsDialogsWithAToast() throws Exception {
        save("工地C", "C1", 5);
        save("工地D", "D1", 6);
        AppDriver app = openFileList();
        app.select("list_construct_site", names(app, "list_construct_site").indexOf("工地C"));
        // Deleting 工地C's only pile leaves an empty site, which share refuses with a toast.
        app.click("btn_delete_data").dialog("positive");
        app.click("btn_share_construct");
        until(app, () -> app.newToasts().equals("工地为空..."));
        assertTrue(noDialogShowing());
        // the share folder cannot take the zip: a file stands in its place
        File share = FileHelper.getShareDir();
        FileHelper.deleteContents(share);
        // Both calls must succeed, so the share path becomes a plain file.
        assertTrue(share.delete() && share.createNewFile());
        app.select("list_construct_site", names(app, "list_construct_site").indexOf("工地D"));
        app.click("btn_share_construct");
        until(app, () -> app.newToasts().equals("生成压缩文件失败...."));
        assertTrue(noDialogShowing());
    }

    @Test
    public void shareZipsAndUploadsAfterTheNetworkCheck() {
        AppDriver app = openSiteB();
        // No saved token: the server refuses it and the login comes first, then the upload.
        app.click("btn_share_construct");
        until(app, () -> app.activity() instanceof LoginActivityWhjk);
        app.type("edit_account_id", "user").type("edit_account_secret", "pw").click("btn_login");
        until(app, () -> app.newToasts().equals("上传成功"));
        assertEquals("工地B", stub.uploadedSites().get(stub.uploadedSites().size() - 1));

        // With a token now saved, share goes straight to another upload.
        int uploads = stub.uploadCount();
        app.click("btn_share_construct");
        until(app, () -> stub.uploadCount() == uploads + 1);
        until(app, () -> app.newToasts().equals("上传成功"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, share stops at the network check and the upload count stays the
        // same.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click("btn_share_construct");
        until(app, () -> app.newToasts().equals("当前网络无法上网...."));
        assertEquals(uploads + 1, stub.uploadCount());
    }

    @Test
    public void emptyListsOnlyToast() {
        AppDriver app = openFileList();
        // With no sites saved, each action only toasts; share also reports that there is no site.
        app.click("btn_delete_construct_site");
        assertEquals("没有工地哦...", app.newToasts());
        app.click("btn_delete_data");
        assertEquals("没有数据哦...", app.newToasts());
        app.click("btn_share_construct");
        assertEquals("没有工地哦...", app.newToasts());
        Dialog d = ShadowDialog.getLatestDialog();
        // Either no dialog was ever created or the latest one is closed.
        assertTrue(d == null || !d.isShowing());
    }
}
