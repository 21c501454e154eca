package com.nordedex.geneious.common;

import java.lang.management.ManagementFactory;

/**
 * Whether the program runs under a debugger, where steps may take arbitrarily long.
 */
public final class DebugEnvironment {
    private static final boolean debugging = isDebuggerArgument();

    private DebugEnvironment() {
    }

    /**
     * @return whether the Java virtual machine was started with a debugger agent
     */
    public static boolean isDebugging() {
        return debugging;
    }

    private static boolean isDebuggerArgument() {
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-agentlib:jdwp") || argument.startsWith("-Xrunjdwp") || argument.equals("-Xdebug")) {
                return true;
            }
        }
        return false;
    }
}
