package tv.newtv.upgradesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app that links the SDK, run under Robolectric against the upgrade server
 * that -Dupgrade.server names. Left out of the plain test run (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
    @Test
    public void run() throws Exception {
        String server = System.getProperty("upgrade.server", "http://127.0.0.1:8080/upgrade");
        Application app = RuntimeEnvironment.getApplication();
        upgradeSDK sdk = upgradeSDK.getInstance();
        sdk.test();
        System.out.println("init(0): " + sdk.init(0));
        sdk.test();

        StringBuffer rom = new StringBuffer();
        System.out.println("ROM query: " + sdk.J_getRomUpgradeInfo(server, "S1", "C1", "1.0", rom) + " " + rom);
        StringBuffer info = new StringBuffer();
        System.out.println("app query: " + sdk.J_getAppUpgradeInfo(server, "S1", "C1", "1.0", info) + " " + info);

        sdk.J_appUpgradeAndInstall(app, info.toString());
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("install: " + (install == null ? "none"
                : install.getAction() + " " + install.getData() + " " + install.getType()));
    }
}
