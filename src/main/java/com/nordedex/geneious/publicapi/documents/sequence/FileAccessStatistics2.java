/*
 * Keeps per-file running totals of random-access seeks and bytes read in static maps. It prints a
 * line whenever a total passes another multiple of the report interval; an interval of 0 turns
 * recording off.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FileAccessStatistics2 {
     /**
      * Report interval for seeks; it is 0 by default, so seeks are not counted until it is set.
      */
     static int reportInterval = 0;

    public static void recordRandomAccessFileSeek(String filePath) {
        recordAccess(filePath, "random access seeks", randomAccessSeeks, reportInterval, 1);
    }

    private static Map<String, AtomicInteger> randomAccessSeeks = new HashMap<String, AtomicInteger>();
    private static Map<String, AtomicInteger> fileReadBytes = new HashMap<String, AtomicInteger>();

    public static void recordFileRead(String filePath, int length) {
        // This always passes an interval of 0, so recordAccess returns before counting bytes read.
        recordAccess(filePath, "read bytes", fileReadBytes, 0, length);
    }

    private static void recordAccess(String filePath, String accessType, Map<String, AtomicInteger> accessCount, int reportInterval, int length) {
        // A report interval of 0 disables recording
        if (reportInterval==0)
            return;
        recordAccessLocked(filePath, accessType, accessCount, reportInterval, length);
    }

    /**
     * Synchronized on the class so the HashMaps and each counter's read-then-add stay consistent
     * across threads.
     */
    private synchronized static void recordAccessLocked(String filePath, String accessType, Map<String, AtomicInteger> accessCount, int reportInterval, int additionalCount) {
        AtomicInteger currentCount = accessCount.get(filePath);
        if (currentCount == null) {
            currentCount = new AtomicInteger(0);
            accessCount.put(filePath, currentCount);
        }
        int oldCount = currentCount.get();
        int newCount = currentCount.addAndGet(additionalCount);
        // With interval 1000, going from 999 to 1001 compares 0 with 1 and prints; going from 1001
        // to 1500 does not.
        if ((newCount/reportInterval) > (oldCount/reportInterval))
            GeneralUtilities.println("Done %,d %s for %s", newCount, accessType, filePath);
    }

    public synchronized static int getRandomAccessSeeks() {
        int total = 0;
        for (AtomicInteger accessCount : randomAccessSeeks.values())
            total += accessCount.get();
        return total;
    }
}
