package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jebl.util.Cancelable;

/**
 * Runs the primer3 executable given at construction, either with command-line options or with a
 * settings string on stdin, and turns stderr output into exceptions or warnings.
 */
public class Primer3Executor {
    public static final String VERSION = "primer3_2_3_7";

    private final File executable;

    /**
     * Fails at construction if the file is missing, so later calls only need to handle path and
     * process errors.
     */
    public Primer3Executor(File executable) {
        if (!FileUtilities.exists(executable)) {
            throw new IllegalArgumentException("Primer3 executable does not exist");
        }
        this.executable = executable;
    }

    /**
     * Executes primer3 using the given options
     *
     * @param options   The arguments to pass to primer3.
     * @param cancelable The cancelable that can be used to cancel the execution
     * @return The output from the Primer3 call.
     * @throws DocumentOperationException If calling primer3 errored
     */
    public String executeWithOptions(Map<String, String> options, Cancelable cancelable) throws DocumentOperationException {
        String primer3Path = getExecutablePath();
        List<String> commandArray = new ArrayList<String>();
        commandArray.add(primer3Path);
        // Each option becomes two separate arguments, key then value, so a value containing spaces
        // stays one argument; order follows the map's iteration order.
        options.entrySet().stream().forEach(option -> {
            commandArray.add(option.getKey());
            commandArray.add(option.getValue());
        });
        try{
            OutputCollector collector = runProcess(primer3Path, cancelable, commandArray.toArray(new String[0]), null);
            // Empty context string because the options are already part of the command line rather
            // than a settings block.
            handleErrors(collector, "");
            return collector.getStdout();
        } catch (IOException | InterruptedException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Executes primer3 using the given settings
     *
     * @param settingsString The settings string to use for the primer3 call
     * @param cancelable The cancelable that can be used to cancel the execution
     * @return The output from the Primer3 call
     * @throws DocumentOperationException If calling primer3 errored
     */
    public String executeWithInput(String settingsString, Cancelable cancelable) throws DocumentOperationException {
        String primer3Path = getExecutablePath();
        // Settings are fed to primer3's stdin as UTF-8 bytes; the process gets no arguments beyond
        // its own path.
        InputStream inputStream = new ByteArrayInputStream(settingsString.getBytes(Charset.forName("UTF-8")));
        
        try{
            OutputCollector collector = runProcess(primer3Path, cancelable, new String[] {primer3Path}, inputStream);
            // The full settings string is passed so a reported error carries the input that caused
            // it.
            handleErrors(collector, settingsString);
            return collector.getStdout();
        } catch (IOException | InterruptedException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Nonnull
    private String getExecutablePath() throws DocumentOperationException {
        try {
            String primer3Path = executable.getCanonicalPath();
            // On Windows, canonical paths longer than 240 characters get the extended-length
            // prefix so the launch does not fail on the classic path length limit.
            if (primer3Path.length() > 240 && SystemUtilities.isWindows())
                primer3Path = "\\\\?\\" + primer3Path;
            return primer3Path;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private OutputCollector runProcess(String primer3Path, Cancelable cancelable, String[] commandArray, InputStream inputStream) throws IOException, InterruptedException, DocumentOperationException.Canceled {
        // Callers must always supply the command; inputStream alone is not enough and may be null.
        if(commandArray == null) {
            throw new IllegalArgumentException("Either commandArray or commandArray and inputStream must be supplied");
        }

        // primer3 prefixes its stderr lines with its own path; the collector strips this so error
        // matching and messages see the bare text.
        String errorPrefix = primer3Path + ": ";
        OutputCollector collector = new OutputCollector(errorPrefix);
        Execution executor = new Execution(commandArray, cancelable, collector, inputStream, false);
        // Runs in the executable's folder so files it looks up by relative path are found beside
        // it.
        executor.setWorkingDirectory(executable.getParent());
        executor.execute();
        // A run stopped through the cancelable is reported as Canceled instead of returning
        // partial output.
        if(executor.wasKilledByGeneious()) {
            throw new DocumentOperationException.Canceled();
        }
        return collector;
    }

    /**
     * Appends the string representation of the given settings to the given StringBuilder
     *
     * @param inputTags The settings whose tags are represented as a String
     * @param builder The string builder that can be used to build the string
     * @return The string reperesentation of the given list of tags
     */
    public static String appendTags(Primer3Settings inputTags, StringBuilder builder) {
        for (Map.Entry<Primer3Tag<?, ? extends TagType<?>>, Object> entry : inputTags.getTagValues().entrySet()) {
            Primer3Tag<?, ? extends TagType<?>> tag = entry.getKey();
            try {
                // The unchecked cast lets the tag format its own value; a value of the wrong class
                // surfaces as ClassCastException here.
                String value = ((Primer3Tag<Object, ?>) entry.getKey()).format(entry.getValue());
                builder.append(tag).append('=').append(value).append('\n');
            } catch (ClassCastException e) {
                // Names the tag and both classes so a mis-typed setting can be traced.
                throw new RuntimeException("Wrong type for input tag " + tag + ", expected " + tag.getValueClass() + " but got " + entry.getValue().getClass(), e);
            }
        }
        builder.append("=\n");
        return builder.toString();
    }

    /**
     * Checks if anything was written to stderr, if so throw a descriptive exception or warning
     *
     * @param collector Collector for output from a call to primer3
     * @param instanceStrForMessage Settings or options that were used in a call to primer3
     * @throws DocumentOperationException If there appear to be any error messages in the Primer3 output
     */
    private static void handleErrors(OutputCollector collector, String instanceStrForMessage) throws DocumentOperationException {
        String error = collector.getStderr();

        // Stderr that is empty or a single character after trimming is ignored.
        if(error.trim().length() > 1) {
            String message = instanceStrForMessage + "\n\n" + error;

            // This case is checked first so the user gets a specific explanation about asterisks
            // rather than the raw fatal message.
            if (error.contains("Illegal weight in mispriming library")) {
                Logs.warning("User had illegal name in mispriming library");
                throw new DocumentOperationException("<html><b>It appears you have invalid names in your mispriming library.</b><br/><br/>" +
                        "Primer3 interprets asterisks (*) specially, and tries to parse a decimal number to use as the mispriming weight. " +
                        "If you did not intend to specify such a weight, please remove asterisks from the fasta file's sequence names.</html>");
            }

            // Known fatal messages stop the operation; the no-secondary-structure notice is only
            // logged; anything else is passed to the module error handler with the input for
            // context.
            if(isKnownFatalError(error)){
                throw new DocumentOperationException(error +
                "\n\nIf this error is consistently preventing your work, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
            } else if(error.contains("No secondary structure could be calculated")){
                Logs.warning("No secondary structure could be calculated");
            } else{
                Primer3ModuleErrorHandler.report(message, error);
            }
        }
    }

    /**
     * @param error The stderr from a primer3 call
     * @return true if the error contains one of the known fatal primer3 messages
     */
    private static boolean isKnownFatalError(String error) {
        // Matching is by substring, so "assertion" catches any stderr text containing that word.
        List<String> fatalErrors = Arrays.asList(
                "Cannot open mispriming library",
                "This application has requested the Runtime to terminate it in an unusual way.",
                "assertion",
                "Missing id line (expected '>') in mispriming"
        );
        
        for (String fatalError : fatalErrors) {
            if(error.contains(fatalError)){
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers stdout and stderr separately, joining chunks with newlines and never adding a
     * leading or trailing one.
     */
    private static class OutputCollector extends Execution.OutputListener {
        private final StringBuilder stdout = new StringBuilder();
        private final StringBuilder stderr = new StringBuilder();
        private final String prefix;

        private OutputCollector(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void stdoutWritten(String text) {
            if(stdout.length() != 0) {
                stdout.append("\n");
            }
            stdout.append(text);
        }

        @Override
        public void stderrWritten(String text) {
            // Only a prefix at the start of each chunk is removed; text elsewhere in the chunk is
            // kept as is.
            if(text.startsWith(prefix)){
                text = text.substring(prefix.length());
            }
            if(stderr.length() != 0) {
                stderr.append("\n");
            }
            stderr.append(text);
        }

        public String getStdout() {
            return stdout.toString();
        }

        public String getStderr() {
            return stderr.toString();
        }
    }
}
