/*
 * Builds, parses and adjusts the -Xmx and -Xms arguments of a JVM argument list, and picks heap
 * sizes. withMemoryArgs either keeps the current maximum or derives one from physical memory. On a
 * 32 bit VM it then narrows that value by a binary search that launches test JVMs through
 * MaxMemoryChanger.testMemorySetting. When no -Xmx is present it falls back to the value in a
 * default vmoptions file or a fixed 1000 MB. Rewrites of the list go through
 * MaxMemoryChanger.replaceMaxMemory, so input lists are copied rather than changed.
 */
package com.nordedex.misc;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VmOptionsFileReader;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class MemoryArguments {

    /**
     * Upper limit applied to any maximum chosen by withMemoryArgs on a 32 bit VM.
     */
    public static final int MAX_MEMORY_CAP_32BIT_MB = 1500;
    public static final int MIN_MEMORY_MB = 300;
    public static final int DEFAULT_MAX_MEMORY_MB = 1000;
    public static final int FALLBACK_MAX_MEMORY_MB = 1000;
    private static final int BYTES_PER_MB = 1024 * 1024;
    public static final String CMS_GC_OPTION = "-XX:+UseConcMarkSweepGC";
    /**
     * Step by which reduceMaxMemoryArgument lowers the maximum.
     */
    private static final int RESERVED_MB = 10;

    /**
     * Returns a modified copy. With keepMaxMemory the existing value is kept, apart from the 32
     * bit cap; otherwise a zero value is replaced by a system-derived size when physical memory
     * can be read, then searched between a lower bound and it. Example on a 32 bit VM with
     * keepMaxMemory: -Xmx2000M becomes -Xmx1500M.
     */
    public static List<String> withMemoryArgs(List<String> parameters, boolean keepMaxMemory) {
        parameters = new ArrayList<String>(parameters);
        String maxMemoryArgument = getMaxMemoryArgument(parameters);
        if (maxMemoryArgument != null) {
            int previousMax = parseMemoryArgumentMB(maxMemoryArgument);
            int newMax;
            if (keepMaxMemory) {
                newMax = previousMax;
            } else {
                // This value only shows whether physical memory can be read;
                // getDefaultMaxMemoryFromSystem reads it again itself.
                Long systemMemory = null;
                try {
                    systemMemory = Utils.getTotalSystemMemory();
                } catch (Utils.CantGetSystemMemoryException ignore) {
                }
                if (previousMax == 0 && systemMemory != null) { // System default memory, see if we can find better compute max
                    previousMax = getDefaultMaxMemoryFromSystem();
                }
                newMax = searchMaxWorkingMemory(previousMax, parameters);
            }
            if (!SystemUtilities.is64BitVM()) {
                newMax = Math.min(MAX_MEMORY_CAP_32BIT_MB, newMax);
            }
            parameters = MaxMemoryChanger.replaceMaxMemory(newMax, parameters);
        } else {
            parameters.add(toMaxMemoryArgument(getDefaultMaxMemoryFromFile()));
        }
        return parameters;
    }

    /**
     * Converts bytes to whole MB and clamps to Integer.MAX_VALUE before the int cast, so huge
     * values cannot wrap; if memory cannot be read it uses the default file value.
     */
    public static int getDefaultMaxMemoryFromSystem() {
        try {
            long memoryBytes = Utils.getTotalSystemMemory();
            long memoryMB = memoryBytes / BYTES_PER_MB;
            if (memoryMB > Integer.MAX_VALUE) {
                memoryMB = Integer.MAX_VALUE;
            }
            return computeHeapForSystem((int) memoryMB);
        } catch (Utils.CantGetSystemMemoryException e) {
            return getDefaultMaxMemoryFromFile();
        }
    }

    /**
     * Worked values: 800 MB gives 400; 4000 MB reserves min(2000, 1000) = 1000 and gives 3000;
     * 16000 MB reserves 2000 and gives 14000; 64000 MB is above 50000, so the reserve limit is
     * 3000 and the result is 61000.
     */
    private static int computeHeapForSystem(int physicalMB) {
        // Below 1000 MB use half of the system memory
        if (physicalMB < 1000) {
            return physicalMB / 2;
        }
        int reservedMB;
        int minReservedMB = 2000;
        int divisor = 4;
        boolean bigMemory = physicalMB > 50000;
        if (bigMemory) {
            minReservedMB = 3000;
        }
        // Leave a quarter of the memory for the system, but no more than the reserved cap
        reservedMB = Math.min(minReservedMB, physicalMB / divisor);
        return physicalMB - reservedMB;
    }

    /**
     * The name differs only in its 64bit or 32bit part, chosen by the running VM.
     */
    static String getDefaultVmOptionsFileName() {
        return "Geneious.default." + (SystemUtilities.is64BitVM() ? "64bit" : "32bit") + ".vmoptions";
    }

    /**
     * Reads the first -Xmx from the default vmoptions file in the current working directory. A
     * missing file, a RuntimeIOException while reading or a file with no -Xmx gives 1000 MB, as
     * both constants chosen between are 1000.
     */
    static int getDefaultMaxMemoryFromFile() {
        String defaultFileName = getDefaultVmOptionsFileName();
        File defaultVmOptionsFile = new File(".", defaultFileName);
        int maxMemory = SystemUtilities.is64BitVM() ? DEFAULT_MAX_MEMORY_MB : FALLBACK_MAX_MEMORY_MB;
        Integer defaultMaxMemory = null;
        if (defaultVmOptionsFile.exists()) {
            try {
                defaultMaxMemory = getMaxMemoryMB(Lists.newArrayList(new VmOptionsFileReader(defaultVmOptionsFile)));
            } catch (RuntimeIOException ignore) {
            }
        }
        if (defaultMaxMemory != null) {
            maxMemory = defaultMaxMemory;
        }
        return maxMemory;
    }

    @Nullable
    static ListIterator<String> iterateToMaxMemory(List<String> parameters) {
        // The returned iterator sits just past the first -Xmx element, so previous() yields that
        // element; null means there is none.
        return ClipboardAccess.iterateTo(parameters, parameter -> isMaxMemoryArgument(parameter));
    }

    @Nullable
    public static String getMaxMemoryArgument(List<String> parameters) {
        ListIterator<String> maxMemoryIterator = iterateToMaxMemory(parameters);
        return maxMemoryIterator == null ? null : maxMemoryIterator.previous();
    }

    public static boolean isMaxMemoryArgument(@Nullable String parameter) {
        return parameter != null && parameter.startsWith("-Xmx");
    }

    public static boolean isMinMemoryArgument(@Nullable String parameter) {
        return parameter != null && parameter.startsWith("-Xms");
    }

    public static String toMaxMemoryArgument(int maxMemory) {
        return "-Xmx" + maxMemory + "M";
    }

    /**
     * Drops the four-character -Xmx or -Xms prefix and the final unit character, then scales by
     * 1024 for a g or G unit. Examples: -Xmx2G gives 2048 and -Xms512m gives 512; a non-numeric
     * middle raises NumberFormatException.
     */
    public static int parseMemoryArgumentMB(String maxMemoryArgument) {
        if (!isMaxMemoryArgument(maxMemoryArgument) && !isMinMemoryArgument(maxMemoryArgument)) {
            throw new IllegalArgumentException("Not a min or max memory string: " + maxMemoryArgument);
        }
        boolean endsWithG = maxMemoryArgument.endsWith("G") || maxMemoryArgument.endsWith("g");
        return Integer.parseInt(maxMemoryArgument.substring("-Xmx".length(), maxMemoryArgument.length() - 1)) * (endsWithG ? 1024 : 1);
    }

    @Nullable
    public static Integer getMaxMemoryMB(Iterable<String> parameters) {
        for (String parameter : parameters) {
            if (isMaxMemoryArgument(parameter)) {
                return parseMemoryArgumentMB(parameter);
            }
        }
        return null;
    }

    @Nullable
    public static Integer getMinMemoryMB(Iterable<String> parameters) {
        for (String parameter : parameters) {
            if (isMinMemoryArgument(parameter)) {
                return parseMemoryArgumentMB(parameter);
            }
        }
        return null;
    }

    /**
     * Searches for the highest working max memory setting between the min memory (plus 10M, or MIN_MEMORY_MB
     * if no min memory is given) and currentMaxMemory.
     *
     * @param currentMaxMemory The current value used for max memory.  This is the upper bound of the search
     * @param parameters       A list of JVM parameters to test with.
     * @return The highest working max memory setting found, or currentMaxMemory on a 64 bit VM or when the
     * result lies out of the searched bounds.
     */
    public static int searchMaxWorkingMemory(final int currentMaxMemory, final List<String> parameters) {
        if (SystemUtilities.is64BitVM()) {
            return currentMaxMemory;
        }
        Utils.SearchCondition memoryWorks = new Utils.SearchCondition() {
            @Override
            public boolean test(double d) {
                try {
                    // Each probe launches a test JVM that is canceled after three seconds at most,
                    // so every probe adds real startup time to the search.
                    MaxMemoryChanger.testMemorySetting((int) d, parameters);
                    return true;
                } catch (MaxMemoryChanger.TestVmDidNotSucceedException e) {
                    return false;  // If the test VM did not succeed, then memory does not work
                } catch (MaxMemoryChanger.MemoryTestFailedBaseException e) {
                    // Any other failure, including XmsLargerThanXmxException, escapes as a
                    // RuntimeException and ends the search through the rethrow below.
                    throw new RuntimeException(e);  // Some other problem (such as the VM options are wrong)
                }
            }
        };
        Utils.SearchCondition testWorks = new Utils.SearchCondition() {
            @Override
            public boolean test(double d) {
                return !memoryWorks.test(d);
            }
        };
        // Example: -Xms256M gives a lower bound of 266, and no -Xms gives 300. A bound above
        // currentMaxMemory is lowered to it, so the range is never inverted.
        Integer previousMin = getMinMemoryMB(parameters);
        int lowerBound;
        if (previousMin != null) {
            lowerBound = previousMin + 10;
        } else {
            lowerBound = MemoryArguments.MIN_MEMORY_MB;
        }
        int upperBound = currentMaxMemory;
        lowerBound = Math.min(lowerBound, upperBound);
        int method = -1;
        double threshold = 10;
        boolean integersOnly = false;
        try {
            return (int)Utils.binarySearch(
                    lowerBound,
                    upperBound,
                    method,
                    threshold,
                    integersOnly,
                    testWorks);
            // The search condition is true where a memory setting fails, so the boundary found is the highest setting that works
        } catch (RuntimeException e) {
            // Caught first so unchecked failures from a probe pass through unchanged, while the
            // out-of-bounds case is handled next.
            throw e;
        } catch (Utils.ResultLiesOutOfBoundsException e) {
            return upperBound;
        }
    }

    @Nullable
    public static List<String> reduceMaxMemoryArgument(List<String> parameters) {
        String maxMemoryArgument = getMaxMemoryArgument(parameters);
        if (maxMemoryArgument != null) {
            int currentMaxMemory = parseMemoryArgumentMB(maxMemoryArgument);
            int newMaxMemory = currentMaxMemory - RESERVED_MB;
            if (newMaxMemory >= MIN_MEMORY_MB) {
                return MaxMemoryChanger.replaceMaxMemory(newMaxMemory, parameters);
            }
        }
        return null;
    }

    public static int getCurrentMaxMemoryMB() {
        // The running JVM's heap limit from Runtime.maxMemory, truncated to whole MB.
        return (int) (Runtime.getRuntime().maxMemory() / BYTES_PER_MB);
    }

    /**
     * Returns -1 instead of throwing when physical memory cannot be read, so callers must check
     * for a negative result.
     */
    public static int getTotalSystemMemoryMB() {
        try {
            return (int) (Utils.getTotalSystemMemory() / BYTES_PER_MB);
        } catch (Utils.CantGetSystemMemoryException ignore) {
            return -1;
        }
    }
}
