// Stand-in for com.install4j.api.Util (installer runtime API; not served by any registry).
package com.install4j.api;

import java.io.IOException;

/**
 * Platform questions asked by installer scripts.
 */
public class Util {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "").startsWith("Linux");
    }

    /**
     * On Windows, whether the process has administrator rights ("net session" succeeds only then);
     * elsewhere, whether it runs as root.
     */
    public static boolean isAdminUser() {
        if (!isWindows()) {
            return "root".equals(System.getProperty("user.name"));
        }
        try {
            Process process = new ProcessBuilder("net", "session").redirectErrorStream(true).start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
