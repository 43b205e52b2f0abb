/*
 * Drives the app under Robolectric against the Changchun platform stub held by UploadFixture.
 * Piles are saved to disk, the region is picked on the region screen, and uploads start from the
 * file list. Uploading leads to the LoginActivityRs screen first, and a successful login carries
 * the upload on to the result dialog, which uploadResult reads. The stub is started once and
 * shared by every test here, so each test uses its own site and pile names. Counters such as
 * loginCount are compared against a value taken during the test rather than against zero.
 */
package upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.activities.FileListActivity;
import com.example.activities.LoginActivityRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.upload.UploadManager;
import com.example.util.FileHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import stubs.ChangchunStub;

/** 吉林省_长春市: the Changchun login screen and the uploads from the file list. */
@RunWith(RobolectricTestRunner.class)
public class ChangchunUploadTest {

    /**
     * Must run before any launch, since it sets the system properties that point the app's clients
     * at the stubs; a repeat call from another class keeps the stubs that are already running.
     */
    @BeforeClass
    public static void stubs() throws Exception {
        UploadFixture.startStubs();
    }

    /**
     * Fills the three login fields with the credentials ChangchunStub.start was given in
     * UploadFixture and returns once the file list is back; the upload that opened the login
     * screen then goes on, and callers wait for its result.
     */
    private static AppDriver login(AppDriver app) {
        app.type("edit_account_id", "acc01").type("edit_account_secret", "secret01").type("edit_shang_gang_zheng", "SGZ-7");
        app.click("btn_login");
        UploadFixture.waitFor(app, () -> app.activity() instanceof FileListActivity);
        return app;
    }

    @Test
    public void siteUploadAfterLoginListsTheRefusedPileWithThePlatformsReason() {
        ChangchunStub stub = UploadFixture.changchun;
        // Seeds 1 to 3 give each pile a different wave, so a channel array shows which pile it
        // came from.
        for (int i = 1; i <= 3; i++) UploadFixture.savePile("长春工地", "C-" + i, i);
        stub.refusePile("C-2", ChangchunStub.FORBIDDEN);
        AppDriver app = UploadFixture.chooseRegion(1, 0).click("rl_fileList").click("btn_upload_construct_site");
        assertTrue(app.activity() instanceof LoginActivityRs);
        // Each click adds one more field, so the toasts check the order of validation: empty
        // account first, then empty secret, then the server's refusal.
        app.click("btn_login");
        assertEquals("账号为空", app.newToasts());
        app.type("edit_account_id", "acc01").click("btn_login");
        assertEquals("密码为空", app.newToasts());
        app.type("edit_account_secret", "wrong").click("btn_login");
        // The server's answer comes asynchronously, hence a wait instead of a direct assertion;
        // the screen must stay on the login activity afterwards.
        UploadFixture.waitFor(app, () -> app.newToasts().equals("登陆失败：检测单位验证失败"));
        assertTrue(app.activity() instanceof LoginActivityRs);

        login(app);
        // Only the refused pile appears, with the stub's FORBIDDEN reason as the app shows it.
        assertEquals(Collections.singletonMap("C-2", "禁止上传"), UploadFixture.uploadResult(app));
        assertEquals("以下桩上传失败：", app.text("text_upload_result_desc"));
        for (int i : new int[] {1, 3}) {
            ChangchunStub.Upload up = stub.upload("C-" + i);
            // The ShangGangZheng field carries what was typed into edit_shang_gang_zheng at login.
            assertEquals("SGZ-7", up.json.get("ShangGangZheng").getAsString());
            assertEquals(4, up.channels.size());
            assertArrayEquals(UploadFixture.scaled(UploadFixture.wave(i, 1)), up.channels.get(0));
            assertArrayEquals(UploadFixture.scaled(UploadFixture.wave(i, 4)), up.channels.get(3));
        }
        // A refused pile leaves no upload on the stub.
        assertEquals(null, stub.upload("C-2"));
    }

    @Test
    public void pileUploadWithALostTicketLogsInAgainAndRetries() {
        ChangchunStub stub = UploadFixture.changchun;
        UploadFixture.savePile("长春二号", "D-1", 5);
        AppDriver app = UploadFixture.chooseRegion(1, 0).click("rl_fileList").click("btn_upload_pile");
        login(app);
        assertEquals(Collections.emptyMap(), UploadFixture.uploadResult(app));
        app.click("btn_confirm");
        // Makes the ticket the app holds from the first login invalid, so the next upload must log
        // in again.
        stub.invalidateTickets();
        // Baseline taken after the first upload, so only the retry logins are counted.
        int logins = stub.loginCount();
        app.click("btn_upload_pile");
        assertEquals(Collections.emptyMap(), UploadFixture.uploadResult(app));
        assertEquals("全部上传成功", app.text("text_upload_result_desc"));
        assertEquals(logins + 1, stub.loginCount());
        // channels.get(1) holds channel 2 of seed 5, as savePile stored it.
        assertArrayEquals(UploadFixture.scaled(UploadFixture.wave(5, 2)), stub.upload("D-1").channels.get(1));

        // a server that refuses even the fresh ticket: one login more, then the pile fails
        stub.refuseTickets(true);
        app.click("btn_confirm").click("btn_upload_pile");
        Map<String, String> result = UploadFixture.uploadResult(app);
        // Reset before the assertions, so a failing assertion cannot leave the shared stub
        // refusing tickets for later tests.
        stub.refuseTickets(false);
        assertEquals(Collections.singletonMap("D-1", "令牌验证失败"), result);
        // Exactly one more login: the app retries once with a fresh ticket and then fails the
        // pile.
        assertEquals(logins + 2, stub.loginCount());
    }

    @Test
    public void progressComesAsAllThenCurrent() throws Exception {
        for (int i = 1; i <= 3; i++) UploadFixture.savePile("长春三号", "P-" + i, i);
        // Region and credentials go straight into the preferences the app reads, since no screen
        // runs here and the manager is driven directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", 0).edit()
                .putString("KEY_AREA_PROVINCE", "吉林省").putString("KEY_AREA_CITY", "长春市")
                .putString("KEY_ACCOUNT_ID", "acc01").putString("KEY_ACCOUNT_SECRET", "secret01").commit();
        // A thread-safe list, as the listener may be called from a thread other than the test's.
        List<String> progress = new CopyOnWriteArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        UploadManager manager = new UploadManager();
        manager.setListener(new UploadManager.UploadListener() {
            public void onStart() {
            }

            public void onFileResult(int all, int current, String fileName, boolean result, String detail) {
                // Each call adds current/all, and a failure appends its detail, so an unexpected
                // failure shows its reason in the assertion message.
                progress.add(current + "/" + all + (result ? "" : " " + detail));
            }

            public void onFinish(List<String> succ, Map<String, String> error) {
                finished.countDown();
            }
        });
        manager.uploadDirectory(FileHelper.findFileByName("长春三号"));
        // await returns false after 30 s, failing the test instead of hanging.
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        // Three files reported in order, counting from 1, and none failed.
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), progress);
    }
}
