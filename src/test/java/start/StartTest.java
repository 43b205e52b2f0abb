/*
 * Checks the first-start flow. The launcher asks whether to upload: yes leads to the region screen
 * and then to main, no goes straight to main. The choice is kept in the upload preferences, so
 * later launches within the same test skip what was confirmed. Each launch uses a new AppDriver on
 * the same application, which stands in for a fresh start.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.example.activities.MainActivity;
import com.example.activities.SelectAreaActivity;
import com.example.activities.SelectNeedUploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import app.config.AppFlags;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Mode 0 is private mode; this is the file the upload choice and region are read from.
     */
    private SharedPreferences uploadPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", 0);
    }

    @Test
    public void uploadChoiceLeadsThroughRegionToMainAndALaterStartGoesStraightOn() {
        AppDriver.grantPermissions();
        AppDriver app = new AppDriver().launch();
        assertTrue(app.activity() instanceof SelectNeedUploadActivity);
        app.click("radio_btn_yes").click("btn_confirm");
        assertTrue(app.activity() instanceof SelectAreaActivity);
        assertTrue(AppFlags.enabled);

        Spinner provinces = (Spinner) app.view("spinner_province");
        Spinner cities = (Spinner) app.view("spinner_city");
        // Three provinces; choosing the one at position 1 fills the city spinner, whose first two
        // entries are checked.
        assertEquals(3, provinces.getCount());
        app.select("spinner_province", 1);
        assertEquals(Arrays.asList("长春市", "敦化市"), Arrays.asList(cities.getItemAtPosition(0), cities.getItemAtPosition(1)));
        app.select("spinner_city", 1);
        app.click("btn_confirm");
        assertTrue(app.activity() instanceof MainActivity);
        assertEquals("吉林省", uploadPrefs().getString("KEY_AREA_PROVINCE", ""));
        assertEquals("敦化市", uploadPrefs().getString("KEY_AREA_CITY", ""));

        // Cleared by hand, so the later launch shows the flag is set again on the way straight to
        // main.
        AppFlags.enabled = false;
        AppDriver later = new AppDriver().launch();
        assertTrue(later.activity() instanceof MainActivity);
        assertTrue(AppFlags.enabled);
    }

    @Test
    public void noUploadGoesToMainAndStaysChosen() {
        AppDriver.grantPermissions();
        AppDriver app = new AppDriver().launch();
        app.click("btn_confirm");
        // Confirming without a radio choice keeps the question on screen.
        assertTrue("nothing chosen stays", app.activity() instanceof SelectNeedUploadActivity);
        app.click("radio_btn_no").click("btn_confirm");
        assertTrue(app.activity() instanceof MainActivity);
        assertTrue(new AppDriver().launch().activity() instanceof MainActivity);
        // With true as default, the assert passes only if false was written.
        assertEquals(false, uploadPrefs().getBoolean("KEY_NEED_UPLOAD", true));
    }

    @Test
    public void leavingTheChoiceOrTheRegionUnconfirmedAsksAgainOnTheNextStart() {
        AppDriver.grantPermissions();
        // Backing out of the question without confirming stores nothing, so the next launch asks
        // again.
        new AppDriver().launch().back();
        AppDriver app = new AppDriver().launch();
        assertTrue(app.activity() instanceof SelectNeedUploadActivity);
        app.click("radio_btn_yes").click("btn_confirm").back();
        // A yes without a confirmed region sends the next launch straight to the region screen.
        assertTrue(new AppDriver().launch().activity() instanceof SelectAreaActivity);
    }

    @Test
    public void startAsksForThePermissionsNotYetGranted() {
        // No grantPermissions here, so the launcher finds the permissions missing and requests
        // them.
        AppDriver app = new AppDriver().launch();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }
}
