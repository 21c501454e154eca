package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.Component;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JApplet;

import org.virion.jam.util.BrowserLauncher;

public class SystemUtilities {


    private SystemUtilities() {
    }

    /**
     * The OS flags are read once, at class load.
     */
    private static boolean windows = System.getProperty("os.name").startsWith("Windows");

    private static boolean mac = System.getProperty("os.name").startsWith("Mac OS");

    private static boolean linux = System.getProperty("os.name").startsWith("Linux");

    private static boolean solaris = System.getProperty("os.name").startsWith("SunOS");

    /**
     * Whether running on Mac
     *
     * @return true if running on Mac
     */
    public static boolean isMac() {
        return mac;
    }

    /**
     * Whether running on Windows
     *
     * @return true if running on Windows
     */
    public static boolean isWindows() {
        return windows;
    }

    /**
     * Whether running on linux
     *
     * @return whether running on linux
     */
    public static boolean isLinux() {
        return linux;
    }

    /**
     * Whether running on solaris
     *
     * @return whether running on solaris
     */
    public static boolean isSolaris() {
        return solaris;
    }

    /**
     * Checks whether or not Java is being run on Solaris SPARC architecture
     * @return true if {@link #isSolaris()} and of SPARC architechture
     */
    public static boolean isSolarisSparc(){
        return isSolaris() && "sparc".equals(System.getProperty("os.arch"));
    }

    /**
     * Checks whether or not Java is being run on Solaris x86 architecture
     * @return true if {@link #isSolaris()} and of x86 architechture
     */
    public static boolean isSolarisX86(){
        return isSolaris() && "x86".equals(System.getProperty("os.arch"));
    }

    /**
     * Attempts to open the given url in the user's default web browser.
     * Note: Does not work from an applet
     *
     * @param url the address of the webpage to open
     */
    public static void openUrl(URL url) {
        openUrl(url, null);
    }

    // True when reading a restricted system property is denied, e.g. inside an applet sandbox
    private static boolean isRestrictedEnvironment() {
        try {
            System.getProperty("java.class.path");
        } catch (AccessControlException e) {
            return true;
        }
        return false;
    }

    public static void openUrl(final URL url, Component ownerComponent) {
        if (url == null) {
            return;
        }

        // Inside a sandbox the URL can only be shown through the applet context. The owner's
        // parent chain must reach a JApplet, and a null owner always throws.
        if (isRestrictedEnvironment()) {
            Component c = ownerComponent;
            while (c != null) {
                if (c instanceof JApplet) {
                    JApplet a = (JApplet) c;
                    a.getAppletContext().showDocument(url, "_blank");
                    return;
                }
                c = c.getParent();
            }
            throw new IllegalArgumentException("Must provide a component who has a JApplet ancestor for opening URL in applet");
        }

        final Component ownerComponent2 = ownerComponent;

        // Launching runs on its own thread so the caller is not blocked. Failures are reported in
        // a dialog instead of thrown.
        Thread openURLInBrowser = new Thread("Open URL in browser: " + url) {
            public void run() {
                try {
                    String s = url.toString();
                    if (s.startsWith("file:") && isMac()) {
                        if (!s.startsWith("file://")) {
                            s = s.replaceFirst("file:", "file://");
                        }

                        // URLEncoder turns spaces into '+', so '+' is mapped to %20. The encoded
                        // ':' and '/' are restored to keep the URL structure.
                        s = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%3A", ":").replace("%2F", "/");
                    }
                    BrowserLauncher.openURL(s);
                } catch (IOException t) {
                    String message = "Can't follow link:\n\t" + url;
                    if (isLinux() && System.getenv().get("BROWSER") == null) {
                        message += "\nSet the BROWSER environment variable to your preferred web browser";
                    }
                    Dialogs.showMessageDialog(message, "Error", ownerComponent2, Dialogs.DialogIcon.ERROR);
                }
            }
        };
        openURLInBrowser.start();
    }

    /**
     * Returns approximately how much memory is available at this point in time
     *
     * @return approximately available memory in bytes
     */
    public static long getAvailableMemory() {
        // Maximum heap minus the heap currently in use. Heap not yet committed counts as
        // available.
        return (Runtime.getRuntime().maxMemory()) - getUsedMemory();
    }

    /**
     * Returns approximately how much is used at this point in time
     *
     * @return approximately used memory in bytes
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory());
    }


    static private List<MemoryPoolMXBean> heapMemoryPools = new ArrayList<MemoryPoolMXBean>();


    static {
        // The heap pools are collected once, at class load.
        for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
            if (bean.getType() == MemoryType.HEAP) {
                heapMemoryPools.add(bean);
            }
        }
    }

    /**
     * Returns the amount of memory available after the last garbage collection,
     * summed over the free memory of each heap memory pool as recorded
     * immediately after its last collection.
     * Falls back to getAvailableMemory() if the pool information is unavailable.
     */
    public static long getAvailableMemoryAfterMostRecentGarbageCollection() {
        // first check we have the memory pools; if not, fall back to the simple estimate
        if (heapMemoryPools.size() == 0) {
            assert false : " heapMemoryBeans unavailable";
            return getAvailableMemory();
        }
        long amountAvailableInAllPools = 0;
        for (MemoryPoolMXBean poolBean : heapMemoryPools) {
            final MemoryUsage afterLastCollection;
            try {
                afterLastCollection = poolBean.getCollectionUsage();
            } catch (IllegalArgumentException e) {
                System.err.println("Java bug for GEN-13446: " + e.getMessage());
                FileUtilities.reportMaskedError("MemoryPoolMXBean.getCollectionUsage() IllegalArgumentException " + e.getMessage());
                return getAvailableMemory();
            }
            // Free space in this pool as measured just after its last collection.
            final long amountAvailableInThisPool = afterLastCollection.getMax() - afterLastCollection.getUsed();
            amountAvailableInAllPools += amountAvailableInThisPool;
        }
        return amountAvailableInAllPools;
    }


    static private long lastGcTime = 0;

    /**
     * Checks whether less than the given amount of memory is free. The fast
     * getAvailableMemory() check is done first; only if that suggests there might
     * not be enough memory are the slower checks done.
     *
     * @param minimumMegabyteThreshold megabytes of free memory to check for
     * @return true if there is definitely less than minimumMegabyteThreshold MB of free memory, false otherwise
     */
    public static boolean isAvailableMemoryLessThan(final long minimumMegabyteThreshold) {
        // Megabytes to bytes. For example, 100 gives 104,857,600.
        final long minimumByteThreshold = minimumMegabyteThreshold * 1024L * 1024L;

        // if there is apparently plenty of memory, answer "no" to the question
        if (getAvailableMemory() > minimumByteThreshold) {
            return false;
        }

        // If there is not apparently enough memory, force a gc, but don't keep
        // forcing lots of gc's since that would greatly slow down other stuff.
        final long currentTime = System.currentTimeMillis();
        // Forced collections are limited to at most one per second. Within that window the trial
        // allocation below decides instead.
        if (currentTime > lastGcTime + 1000) { // at most one gc per second    
            Runtime.getRuntime().gc();
            lastGcTime = System.currentTimeMillis();

            // double check
            if (getAvailableMemory() > minimumByteThreshold) {
                 return false;
            }
        }

        // Otherwise try to actually allocate the memory to see if it fits.
        return !hasEnoughFreeMemory(minimumByteThreshold);
    }

    /**
     * Synchronized so that only one trial allocation runs at a time. The thread priority is raised
     * during the test and always restored in finally.
     */
    private synchronized static boolean hasEnoughFreeMemory(long numberOfBytes) {
        final Thread currentThread = Thread.currentThread();
        int priority = currentThread.getPriority();
        try {
            currentThread.setPriority(Thread.MAX_PRIORITY);
            // No single array can hold more than Integer.MAX_VALUE bytes, so larger requests count
            // as not enough.
            if (numberOfBytes > Integer.MAX_VALUE) {
                return false;
            }
            boolean result;
            int n = (int) numberOfBytes;
            try {
                GeneralUtilities.println("Allocating %,d bytes to test free memory (available=%,d)", n, getAvailableMemory());
                byte[] buffer = new byte[n];
                result = true;
            } catch (Throwable t) {
                result = false;
            }
            // Releases the trial buffer straight away.
            Runtime.getRuntime().gc();
            GeneralUtilities.println("Done allocating %,d bytes to test free memory IsThereEnough=%b", n, result);
            return result;
        } finally {
            currentThread.setPriority(priority);
        }
    }

    static private long clockOffset;

    static {
        for (int i = 0; i < 10; i++) {
            System.nanoTime(); // warm up both clocks
            System.currentTimeMillis();
        }

        final long nanos = System.nanoTime();
        final long millis = System.currentTimeMillis();
        // The difference between the millisecond-within-second parts of the two clocks, measured
        // once at class load.
        clockOffset = (nanos / 1000 / 1000) % 1000 - millis % 1000; // milliseconds
    }

    /**
     * Behaves like System.currentTimeMillis (), except that the millisecond fraction
     * is adjusted to keep pace with the counter returned by System.nanoTime, using an
     * offset between the two clocks measured when this class is loaded.
     *
     * Clearly there is no guarantee of accuracy.
     */
    public static long currentTimeMillis() {
        final long originalMillis = System.currentTimeMillis();
        final long micros = System.nanoTime() / 1000;
        final long currentMillis = micros / 1000 % 1000;
        final long originalMillisFraction = originalMillis % 1000;
        // Replaces the wall clock's millisecond fraction with the nanoTime-based fraction, shifted
        // by the load-time offset.
        long millis = originalMillis + currentMillis - clockOffset - originalMillisFraction;
        // Corrects a crossing of a second boundary between the two fractions. For example, with an
        // original of ...2990, a nano fraction of 5 and an offset of 0, the sum gives ...2005,
        // which is then moved up to ...3005.
        if (millis < originalMillis - 500) {
            millis += 1000;
        } else if (millis > originalMillis + 500) {
            millis -= 1000;
        }
        return millis;
    }

    /**
     * Get the CPU time of the currently executing thread in milliseconds, or zero if this is not
     * supported.
     */
    public static long getCurrentThreadCpuTime() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        threadBean.getThreadInfo(5, 5);
        return threadBean.isCurrentThreadCpuTimeSupported() ?
                threadBean.getCurrentThreadCpuTime()/1000000 : 0; // ns to ms
    }

    /**
     * Get the CPU time used by the whole Java Virtual Machine in milliseconds (or zero if this is not supported).
     */
    public static long getJavaVirtualMachineCpuTime() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // Process CPU time exists only on the com.sun extension of the bean. Other JVMs give 0.
        if (!(osBean instanceof com.sun.management.OperatingSystemMXBean)) {
            return 0L;
        }
        return ((com.sun.management.OperatingSystemMXBean)osBean).getProcessCpuTime() / 1000000;
    }

    // a snapshot of the default locale taken when this class is loaded
    static final private Locale defaultLocale = Locale.getDefault();

    /**
     * Gets the default locale for the JVM
     */
    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Detects whether this JRE is version 6 or later, by checking java.version.
     *
     * @return true if this JRE's version is not 1.5, false if this is 1.5
     */
    public static boolean isJava6OrLater() {
        // Any version not starting with "1.5" counts as 6 or later.
        return !System.getProperty("java.version").startsWith("1.5");
    }


    /**
     * A millisecond counter for measuring elapsed time, based on System.nanoTime. Its origin is
     * arbitrary, so only differences between two readings are meaningful.
     */
    public static long milliTime() {
        return System.nanoTime() / 1000000;
    }

    /**
     * The major version of the running Java, from java.specification.version ("1.8" gives 8, "11" gives 11).
     */
    private static int javaMajorVersion() {
        String version = System.getProperty("java.specification.version");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int dot = version.indexOf('.');
        return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
    }

    public static boolean isJava7OrLater() {
        return javaMajorVersion() >= 7;
    }

    public static boolean isJava8OrLater() {
        return javaMajorVersion() >= 8;
    }

    public static boolean isJava9OrLater() {
        return javaMajorVersion() >= 9;
    }

    public static boolean isJava10OrLater() {
        return javaMajorVersion() >= 10;
    }

    public static boolean isJava11OrLater() {
        return javaMajorVersion() >= 11;
    }

    public static boolean isJava21OrLater() {
        return javaMajorVersion() >= 21;
    }

    /**
     * @return the java executable of the running Java installation (java.home/bin/java, with .exe on Windows)
     */
    public static String getJavaExecutable() {
        String executable = System.getProperty("java.home") + java.io.File.separator + "bin" + java.io.File.separator + "java";
        return isWindows() ? executable + ".exe" : executable;
    }

    /**
     * Whether the operating system (not necessarily this JVM) is 64-bit. A 32-bit JVM on 64-bit
     * Windows is detected through the PROCESSOR_ARCHITEW6432 environment variable.
     */
    public static boolean is64BitOS() {
        if (isWindows()) {
            return System.getenv("PROCESSOR_ARCHITEW6432") != null || System.getProperty("os.arch").contains("64");
        }
        return System.getProperty("os.arch").contains("64");
    }

    private static volatile boolean systemShuttingDown = false;
    static {
        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown flag") {
            public void run() {
                systemShuttingDown = true;
            }
        });
    }

    /**
     * @return true once the JVM has begun shutting down (set by a shutdown hook)
     */
    public static boolean isSystemShuttingDown() {
        return systemShuttingDown;
    }

    private static boolean is64Bit;
    static {
        is64Bit = detect64BitVM();
    }

    /**
     * Detects whether the current JVM architecture is 64-bit.
     *
     * Uses the sun.arch.data.model property, which has the value "32" or "64".
     * If that property is not present, the java.vm.name is checked for "64"
     * as a fallback.
     */
    private static boolean detect64BitVM() {
        String arch = System.getProperty("sun.arch.data.model", "?");
        if (arch.equals("64")) {
            return true;
        } else if (arch.equals("?")) { // use fall-back
            // Used when sun.arch.data.model is absent: any "64" in the VM name counts as 64-bit.
            return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
        } else {
            return false;
        }
    }

    public static boolean is64BitVM() {
        return is64Bit;
    }

    /**
     * @return how many device pixels the screen device uses per user-space pixel (e.g. 2 on a
     * high-DPI "retina" screen, 1 on an ordinary one)
     */
    public static double getHighDPIScale(java.awt.GraphicsDevice device) {
        return device.getDefaultConfiguration().getDefaultTransform().getScaleX();
    }

    /**
     * @return the device pixels per user-space pixel of the device the graphics draws on; 1 for an
     * off-screen graphics without a device transform
     */
    public static double getHighDPIScale(java.awt.Graphics2D graphics) {
        return graphics.getDeviceConfiguration().getDefaultTransform().getScaleX();
    }
}
