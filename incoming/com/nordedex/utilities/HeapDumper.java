package com.nordedex.utilities;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Writes the Java heap to a file (in HPROF format) for memory analysis.
 */
public class HeapDumper {

    private HeapDumper() {
    }

    /**
     * @param file     the file to create; an existing file is replaced
     * @param liveOnly true to dump only reachable objects (this runs a garbage collection first)
     */
    public static void dumpHeap(File file, boolean liveOnly) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not replace " + file);
        }
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        if (bean == null) {
            throw new IOException("This Java virtual machine can't dump its heap");
        }
        bean.dumpHeap(file.getAbsolutePath(), liveOnly);
    }
}
