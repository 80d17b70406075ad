package tv.newtv.upgradesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.newtv.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSDKTest {
    private final upgradeSDK sdk = upgradeSDK.getInstance();

    private static String wiredMac() throws Exception {
        return Files.readString(Paths.get("/sys/class/net/eth0/address")).trim();
    }

    @Test
    public void initReadsWiredMac() {
        assertTrue(sdk.init(0));
    }

    @Test
    public void romQueryAnswersCatalogEntryAndSendsMac() throws Exception {
        assertTrue(sdk.init(0));
        StringBuffer buff = new StringBuffer("old");
        assertEquals(200, sdk.J_getRomUpgradeInfo(StubServer.url(), "S1", "C1", "1.0", buff));
        JSONObject info = new JSONObject(buff.toString());
        assertEquals(0, info.getInt("statusCode"));
        assertEquals(3, info.getInt("versionCode"));
        assertEquals(FileUtils.getFileMD5String(new File("stubs/data/rom-3.zip")), info.getString("packageMD5"));
        assertTrue(StubServer.log().contains("type=rom&mac=" + wiredMac() + "&seriesCode=S1&chanelCode=C1"));
    }

    @Test
    public void appQueryAnswersCatalogEntry() throws Exception {
        assertTrue(sdk.init(0));
        StringBuffer buff = new StringBuffer();
        assertEquals(200, sdk.J_getAppUpgradeInfo(StubServer.url(), "S1", "C1", "1.0", buff));
        JSONObject info = new JSONObject(buff.toString());
        assertEquals(2, info.getInt("versionCode"));
        assertEquals(FileUtils.getFileMD5String(new File("stubs/data/app-2.apk")), info.getString("packageMD5"));
    }

    @Test
    public void selfCheckWritesMacToStderr() throws Exception {
        Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dupgrade.server=" + StubServer.url(),
                "org.junit.runner.JUnitCore", UpgradeExample.class.getName()).redirectErrorStream(true).start();
        String out = new String(example.getInputStream().readAllBytes());
        assertEquals(out, 0, example.waitFor());
        assertTrue(out, out.contains("upgradesdk: not initialised\ninit(0): true\nupgradesdk: mac " + wiredMac() + "\n"));
        assertTrue(out, out.contains("/files/ifap/ifa.apk application/vnd.android.package-archive"));
    }

    @Test
    public void errorPaths() throws Exception {
        StringBuffer buff = new StringBuffer("old");
        assertFalse(sdk.init(9));
        assertEquals(-1, sdk.J_getAppUpgradeInfo(StubServer.url(), "S1", "C1", "1.0", buff));
        assertEquals("", buff.toString());

        assertTrue(sdk.init(0));
        assertEquals(200, sdk.J_getAppUpgradeInfo(StubServer.url(), "unknown", "C1", "1.0", buff));
        assertNotEquals(0, new JSONObject(buff.toString()).getInt("statusCode"));

        assertEquals(-2, sdk.J_getRomUpgradeInfo("http://127.0.0.1:1/upgrade", "S1", "C1", "1.0", buff));
    }
}
