/*
 * Tests the app's version check and update download against a local HTTP stub serving a temporary
 * folder. serve writes a version line and a zip holding a fake APK into that folder, and openMain
 * brings the app to its main screen. Each test clicks the update row and waits with until for the
 * dialogs, toasts or files the app's background work produces. It then checks the outcome: dialog
 * text, toast, unpacked file, removed zip, and the intents for the install-permission setting or
 * the installer. One stub and folder serve all tests of the class.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.example.activities.MainActivity;
import com.example.lowstraintestingdemo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import start.AppDriver;
import stubs.UpdateStub;

/** The version update (issue 9): check, then download, unpack and the install step. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Shared across tests, so each test writes what it needs before starting the app.
     */
    private static File folder;
    private static UpdateStub.Server stub;
    /**
     * Bytes that need only come back unchanged from the unpack; they are no real package.
     */
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startStub() throws Exception {
        folder = Files.createTempDirectory("update").toFile();
        stub = UpdateStub.start(0, folder);
        System.setProperty("update.base", stub.baseUrl());
        System.setProperty("instrument.host", "127.0.0.1");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /** What the server offers; a null version line removes the version file. */
    private static void serve(String versionLine) throws Exception {
        File version = new File(folder, "versionLowStrain.txt");
        // Without the version file the stub answers 404, which the app shows as a network-error
        // toast.
        if (versionLine == null) {
            version.delete();
        } else {
            Files.write(version.toPath(), (versionLine + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The zip is rebuilt on every call with the single entry the app unpacks into apkFile().
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("lowStrain.apk"));
            out.write(APK);
        }
        Files.write(new File(folder, "lowStrain.zip").toPath(), zip.toByteArray());
    }

    private static AppDriver openMain() {
        AppDriver.grantPermissions();
        // Answering no skips the region screen, as StartTest shows, so main comes up at once.
        AppDriver app = new AppDriver().launch().click("radio_btn_no").click("btn_confirm");
        assertTrue(app.activity() instanceof MainActivity);
        return app;
    }

    private static void until(AppDriver app, BooleanSupplier done) {
        assertTrue("timed out", app.waitFor(done));
    }

    private static AlertDialog showingAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertDialog still showing, so a dismissed one is not
        // taken for a new one.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static File apkFile() {
        // Where the unpacked APK is expected; the downloaded zip sits in the same folder.
        return new File(Environment.getExternalStorageDirectory(), "examplecorp/低应变桩基/版本/lowStrain.apk");
    }

    /** Gives the installed app a signer and lets the unpacked file read as an APK of pkg signed by signer. */
    private static void archiveInfo(String pkg, String signer) {
        Application a = RuntimeEnvironment.getApplication();
        PackageManager pm = a.getPackageManager();
        // The installed app gets signer 0a0b; passing that same string as signer makes the archive
        // match it, and any other string makes it differ.
        shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {new Signature(signer)};
        // Keyed by absolute path, so only a lookup of exactly apkFile() sees this info.
        shadowOf(pm).setPackageArchiveInfo(apkFile().getAbsolutePath(), info);
    }

    private static Intent nextStarted() {
        // Consumes the recorded start, so each call returns the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void higherVersionShowsNonCancelableUpdateDialog() throws Exception {
        // The equal-version test shows that version 1 counts as current, so 2 is newer.
        serve("lowStrain:2");
        AppDriver app = openMain();
        app.click("rl_versionUpdate");
        until(app, () -> showingAlert() != null);
        assertEquals("有新版本app，请更新！！！", shadowOf(showingAlert()).getMessage().toString());
        // The update dialog cannot be dismissed with back.
        assertFalse(shadowOf(showingAlert()).isCancelable());
    }

    @Test
    public void equalVersionServerErrorAndNoNetworkOnlyToast() throws Exception {
        serve("lowStrain:1");
        AppDriver app = openMain();
        // a network connecting checks too
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast alone triggers a check, with no click.
        until(app, () -> app.newToasts().equals("已经是最新版本"));
        serve(null);
        app.click("rl_versionUpdate");
        String[] toast = {""};
        // The lambda keeps the toast it read so the assert can print it; an empty string means
        // none yet.
        until(app, () -> !(toast[0] = app.newToasts()).isEmpty());
        assertTrue(toast[0], toast[0].startsWith("网络发生了错误：HTTP 404"));
        ConnectivityManager cm = (ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the check must refuse before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = stub.requests().size();
        app.click("rl_versionUpdate");
        // Read without waiting, so the toast must come during the click itself.
        assertEquals("您还没有连接网络.....", app.newToasts());
        // An unchanged request count proves nothing reached the stub.
        assertEquals(requests, stub.requests().size());
    }

    @Test
    public void updateDownloadsUnpacksAsksForInstallPermissionThenHandsTheApkToTheInstaller() throws Exception {
        serve("lowStrain:2");
        AppDriver app = openMain();
        // as on a device, no permission yet (Robolectric keeps this flag across tests)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        app.click("rl_versionUpdate");
        until(app, () -> showingAlert() != null);
        while (nextStarted() != null) ; // drop what the start opened
        app.dialog("positive");
        // Waits for both the unpacked file and the start of the settings screen that follows the
        // unpack.
        until(app, () -> apkFile().isFile() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        boolean loadingShown = false;
        // The loading dialog may already be closed, so every dialog shown in this test is searched
        // for its text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.text_loading);
            loadingShown |= t != null && t.getText().toString().equals("正在下载新版本");
        }
        assertTrue(loadingShown);
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
        // The zip is deleted after a successful unpack.
        assertFalse(new File(apkFile().getParentFile(), "lowStrain.zip").exists());

        // Without permission to install packages: that setting opens; on return the install is tried again.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.lowstraintestingdemo", settings.getDataString());
        // Back from it without the permission: nothing more opens; the next update asks again.
        shadowOf(app.activity()).receiveResult(settings, 0, null);
        app.settle();
        // Denied: the setting is not opened again by itself.
        assertNull(nextStarted());
        app.click("rl_versionUpdate");
        until(app, () -> showingAlert() != null);
        app.dialog("positive");
        // The second update asks again by reopening the setting.
        until(app, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        settings = nextStarted();
        // a network change meanwhile checks again and leaves the download in place
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The new check brings back the update dialog; the downloaded APK is left, and the pending
        // return from the setting is delivered next.
        until(app, () -> showingAlert() != null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Same package and the installed app's signer, so the APK passes the check.
        archiveInfo("com.example.lowstraintestingdemo", "0a0b");
        shadowOf(app.activity()).receiveResult(settings, 0, null);
        app.settle();
        // With the permission now granted on return, the install step hands the APK to the
        // installer.
        Intent install = nextStarted();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Offered through the app's file provider as a content URI, with read permission granted
        // to the receiver.
        assertEquals("content://com.example.lowstraintestingdemo.fileprovider/version/lowStrain.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aDamagedArchiveInsideTheDownloadKeepsTheDownload() throws Exception {
        serve("lowStrain:2");
        // Seeded noise is the same each run and does not compress, so the inner entry far exceeds
        // the 1000 bytes kept and the inner archive is cut short.
        byte[] noise = new byte[5000];
        new java.util.Random(1).nextBytes(noise);
        ByteArrayOutputStream inner = new ByteArrayOutputStream(), outer = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(inner)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write(noise);
        }
        try (ZipOutputStream out = new ZipOutputStream(outer)) {
            out.putNextEntry(new ZipEntry("lowStrain.apk"));
            out.write(APK);
            out.putNextEntry(new ZipEntry("res.zip"));
            out.write(inner.toByteArray(), 0, 1000); // cut short
        }
        Files.write(new File(folder, "lowStrain.zip").toPath(), outer.toByteArray());
        AppDriver app = openMain();
        // No install permission, so a successful unpack would open the setting; the later null
        // shows no install step began.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        app.click("rl_versionUpdate");
        until(app, () -> showingAlert() != null);
        while (nextStarted() != null) ;
        // Clears any earlier toast so the wait below sees only the unpack's.
        app.newToasts();
        app.dialog("positive");
        String[] toast = {""};
        until(app, () -> !(toast[0] = app.newToasts()).isEmpty());
        assertEquals("解压新版本失败", toast[0]);
        assertNull(nextStarted()); // no install step
        // After the failed unpack the downloaded zip is kept, not deleted.
        assertTrue(new File(apkFile().getParentFile(), "lowStrain.zip").isFile());
    }

    @Test
    public void aFailedDownloadClosesTheLoadingDialogWithAToastAndTheScreenCanBeRebuilt() throws Exception {
        serve("lowStrain:2");
        // Without the zip the download itself gets a 404.
        new File(folder, "lowStrain.zip").delete();
        AppDriver app = openMain();
        app.click("rl_versionUpdate");
        until(app, () -> showingAlert() != null);
        app.newToasts();
        app.dialog("positive");
        String[] toast = {""};
        until(app, () -> !(toast[0] = app.newToasts()).isEmpty());
        assertTrue(toast[0], toast[0].startsWith("网络发生了错误：HTTP 404"));
        // The loading dialog was closed along with the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the system rebuilds the screen (rotation, a restored process) with its update fragment
        app.activity().recreate();
        app.settle();
    }

    @Test
    public void onlyAnApkOfThisPackageSignedLikeTheAppGoesToTheInstaller() throws Exception {
        serve("lowStrain:2");
        AppDriver app = openMain();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Three refusals: no archive info, so the bytes read as no APK; another package with the
        // right signer; this package with another signer. The install permission is granted above,
        // so only these checks stop the install.
        String[][] refused = {null, {"com.example.other", "0a0b"}, {"com.example.lowstraintestingdemo", "0c0d"}};
        for (String[] apk : refused) {
            if (apk != null) archiveInfo(apk[0], apk[1]); // null: the served bytes as they are, no APK at all
            app.click("rl_versionUpdate");
            until(app, () -> showingAlert() != null);
            while (nextStarted() != null) ;
            app.dialog("positive");
            // onResponse unpacks (the zip goes) and tries the install in one run on the main thread
            until(app, () -> apkFile().isFile() && !new File(apkFile().getParentFile(), "lowStrain.zip").exists());
            // Neither the installer nor the permission setting was opened.
            assertNull(nextStarted());
        }
    }
}
