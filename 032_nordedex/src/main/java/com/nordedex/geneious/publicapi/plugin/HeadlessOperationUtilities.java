package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.application.cli.GeneiousCli;
import com.nordedex.iseek.application.cli.CliArguments;

/**
 * Contains methods to assist in making headless Geneious operations.
 */
public class HeadlessOperationUtilities {

    private HeadlessOperationUtilities() {
        // do nothing
    }

    /**
     * Sets the state of the headless mode for Geneious based on the command line arguments and the state of any
     * headless-related system parameters (such as {@code java.awt.headless}).
     *
     * @param args the command line arguments to examine to determine the state of headless mode
     */
    public static void setStateOfHeadlessModeForGeneious(String[] args) {
        // Headless when the java.awt.headless property is exactly "true" or either kind of command
        // line invocation is found in args.
        Geneious.setHeadless(String.valueOf(true).equals(System.getProperty("java.awt.headless"))
                || GeneiousCli.hasCliArguments(args)
                || CliArguments.isCliInvocation(args));
    }

    /**
     * Manually set the state of the headless mode for Geneious. By default Geneious will enter the headless
     * mode if any
     * {@link GeneiousCli#hasCliArguments(String[]) command line arguments are passed} or the system property
     * {@code java.awt.headless} is set to true.
     *
     * @param isHeadless the desired state (true if Geneious is headless)
     */
    public static void setHeadless(boolean isHeadless) {
        // Overrides the state derived from the arguments or system properties.
        Geneious.setHeadless(isHeadless);
    }
}
