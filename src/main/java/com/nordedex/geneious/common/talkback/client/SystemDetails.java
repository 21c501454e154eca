package com.nordedex.geneious.common.talkback.client;

import java.lang.management.ManagementFactory;

/**
 * Facts about the Java virtual machine the program runs in, for problem reports.
 */
public class SystemDetails {

    private SystemDetails() {
    }

    /**
     * @return the options the virtual machine was started with, one a line
     */
    public static String getVmOptions() {
        return String.join("\n", ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
