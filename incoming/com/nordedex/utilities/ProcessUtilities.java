package com.nordedex.utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Information about, and restarting of, the running program's process.
 */
public class ProcessUtilities {

    private ProcessUtilities() {
    }

    /**
     * @return the operating system's id for this process
     */
    public static long getPid() {
        return ProcessHandle.current().pid();
    }

    /**
     * Arranges for the program to be started again, with the same command line, when this Java
     * virtual machine exits. Does nothing if the command line can't be found out.
     */
    public static void prepareRestart() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (!info.command().isPresent()) {
            return;
        }
        final List<String> command = new ArrayList<String>();
        command.add(info.command().get());
        command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
        Runtime.getRuntime().addShutdownHook(new Thread("Restart") {
            @Override
            public void run() {
                try {
                    new ProcessBuilder(command).inheritIO().start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
