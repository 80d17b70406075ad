package tv.newtv.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.newtv.upgradesdk.StubServer;
import tv.newtv.upgradesdk.upgradeSDK;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(app.getFilesDir(), "ifap/ifa.apk");

    private String appInfo() throws Exception {
        StringBuffer info = new StringBuffer();
        assertTrue(upgradeSDK.getInstance().init(0));
        assertEquals(200, upgradeSDK.getInstance().J_getAppUpgradeInfo(StubServer.url(), "S1", "C1", "1.0", info));
        return info.toString();
    }

    /** Serves the stand-in package with no length under /chunked, and cut one byte short of its length elsewhere. */
    private static String packageServer() throws Exception {
        byte[] pkg = Files.readAllBytes(new File("stubs/data/app-2.apk").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/chunked") ? 0 : pkg.length + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(pkg);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Idles the main looper until the installer is started or the manager is done; the started intent, or null. */
    private Intent idleUntilDone(UpgradeManager mg) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null || (mg != null && mg.isCheckFinish())) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void upgradeAndInstall() throws Exception {
        upgradeSDK.getInstance().J_appUpgradeAndInstall(app, appInfo());
        Intent intent = idleUntilDone(null);
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk.getCanonicalFile()), intent.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/app-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void packageWithoutLengthIsInstalled() throws Exception {
        UpgradeManager mg = new UpgradeManager(app);
        assertTrue(mg.handleServerInfo(new JSONObject(appInfo()).put("packageAddr", packageServer() + "/chunked").toString()));
        mg.upgradeTread();
        assertNotNull(idleUntilDone(mg));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/app-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void badPackageIsCleared() throws Exception {
        String[][] breaks = {{"packageMD5", "00000000000000000000000000000000"},
                {"packageAddr", StubServer.url().replace("/upgrade", "/files/missing.apk")},
                {"packageAddr", packageServer() + "/short"}};
        for (String[] broken : breaks) {
            JSONObject info = new JSONObject(appInfo()).put(broken[0], broken[1]);
            UpgradeManager mg = new UpgradeManager(app);
            assertTrue(mg.handleServerInfo(info.toString()));
            mg.upgradeTread();
            assertNull(broken[0], idleUntilDone(mg));
            assertTrue(broken[0], mg.isCheckFinish());
            assertFalse(broken[0], apk.exists());
        }
    }

    @Test
    public void noNewerVersionDownloadsNothing() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        String info = appInfo();
        UpgradeManager mg = new UpgradeManager(app);
        assertFalse(mg.handleServerInfo(info));
        assertTrue(mg.isCheckFinish());

        upgradeSDK.getInstance().J_appUpgradeAndInstall(app, info);
        upgradeSDK.getInstance().J_appUpgradeAndInstall(app, "");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(apk.exists());
    }

    @Test
    public void stopDownloadLeavesNothing() throws Exception {
        UpgradeManager mg = new UpgradeManager(app);
        assertTrue(mg.handleServerInfo(appInfo()));
        mg.upgradeTread();
        mg.stopDownload();
        assertNull(idleUntilDone(mg));
        assertFalse(apk.exists());
    }

    @Test
    public void isConnected() {
        UpgradeManager mg = new UpgradeManager(app);
        assertTrue(mg.isConnected());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(mg.isConnected());
    }
}
