package tv.newtv.upgradesdk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Starts the stand-in upgrade server of stubs/ once for the test JVM, on a free port. */
public final class StubServer {
    private static Path log;
    private static String url;

    public static synchronized String url() throws Exception {
        if (url == null) {
            log = Files.createTempFile("upgrade-server", ".log");
            Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/UpgradeServer.java", "0", "stubs/data").redirectErrorStream(true)
                    .redirectOutput(log.toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 300 && !log().contains("\n"); i++) {
                Thread.sleep(100);
            }
            String first = log().split("\n")[0];
            url = first.substring(first.indexOf("http"));
        }
        return url;
    }

    /** What the server printed: a line for each query it got. */
    public static String log() throws Exception {
        return Files.readString(log);
    }
}
