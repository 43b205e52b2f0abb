/*
 * Runs the app under AppDriver from the command line and prints each screen, so a person can walk
 * through it step by step. The steps property holds a semicolon-separated list of name:argument
 * pairs; each is applied to the current driver and followed by a fresh screen() print.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, its host: `mvn -q test -Dtest=AppStart -Dsteps='...'` (see
 * README). Grants the permissions a user grants, starts the launcher activity with the real
 * application, prints the screen, then does each step of -Dsteps and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        // A setting left out points at this machine (port 9 refuses), never at an address that the code names.
        for (String key : new String[] {"instrument.host", "update.base", "whjk.base", "xyc.base", "changchun.base", "shenzhen.url", "jiyuan.url"}) {
            // Values given with -D stay as they are; only absent settings are filled.
            if (System.getProperty(key) == null) System.setProperty(key, key.equals("instrument.host") ? "127.0.0.1" : "http://127.0.0.1:9/");
        }
        AppDriver.grantPermissions();
        AppDriver app = new AppDriver().launch();
        System.out.println(app.screen());
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // Splits at the first colon only, so an argument may hold colons; type and select take
            // id=value, location takes longitude,latitude.
            String[] p = step.split(":", 2);
            String arg = p.length > 1 ? p[1] : "";
            switch (p[0]) {
                case "click": app.click(arg); break;
                case "type": app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "select": app.select(arg.substring(0, arg.indexOf('=')), Integer.parseInt(arg.substring(arg.indexOf('=') + 1))); break;
                case "dialog": app.dialog(arg); break;
                case "wait": app.waitMs(Long.parseLong(arg)); break;
                case "back": app.back(); break;
                // wifi and location act on the device, not the driver, so a settle follows to run
                // the app's reaction.
                case "wifi": AppDriver.joinWifi(); app.settle(); break;
                case "location": AppDriver.reportLocation(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); app.settle(); break;
                // A new driver launches again with an empty stack, on the same application and its
                // saved state.
                case "restart": app = new AppDriver().launch(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            System.out.println("> " + step + "\n" + app.screen());
        }
    }
}
