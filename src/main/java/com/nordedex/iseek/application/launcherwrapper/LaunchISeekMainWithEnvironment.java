/*
 * Launches the application's main class in a child JVM and reports a failed launch on the console
 * and, when a display exists, in an error dialog. main calls launch, which has buildLaunchInfo
 * assemble the environment, VM options, program arguments and a file to open into a LaunchInfo.
 * launch then calls runGeneious in a loop that lowers the maximum heap after each memory failure.
 * LaunchInfo builds the command line, sets up a pipe or fifo through which files to open are sent
 * once the child connects, and pumps the child's output while it waits. A non-zero exit within the
 * first 15 seconds counts as a failed launch and is raised as an exception for launch to report.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.MemoryArguments;
import com.nordedex.misc.java.CouldNotFindMainClassException;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureDetector;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VmOptionsFileReader;
import com.nordedex.windows.WindowsPipeServer;
import com.exe4j.Controller;
import com.google.common.base.Function;
import com.google.common.collect.EvictingQueue;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jebl.util.ProgressListener;

/**
 * Starts Geneious (ISeekMain) in a separate java process with the prepared environment and VM arguments,
 * and reports failures to launch it.
 */
public class LaunchISeekMainWithEnvironment {
    /**
     * Appended after the main message of every report built by showLaunchError.
     */
    private static final String supportContact = "Please contact support@company.example";

    /**
     * Entry point: launches Geneious and exits with its exit code.
     */
    public static void main(String[] args) {
        // Any exception escaping launch, including an IOException while building the launch info,
        // is reported once and ends the launcher with status 1; the child is not started again.
        try {
            // On a normal run the launcher exits with the same code as the child.
            int exitStatus = new LaunchISeekMainWithEnvironment().launch(args);
            System.exit(exitStatus);
        } catch (Exception e) {
            System.err.println("Runtime exception trying to launch " + Geneious.getName() + ", but not attempting to re-launch it: " + e);

            // No run result is passed, so the report holds only the message and the stack trace.
            showLaunchError("There was an error preparing to launch " + Geneious.getName()+".", e, null);

            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Builds the launch info once, then runs the child, looping only to retry memory failures.
     * Each pass either breaks with an exit status or shrinks the heap and tries again. Once
     * reduceMaxMemoryArgument returns null, the error is shown and the exception's own code
     * becomes the exit status.
     */
    int launch(String[] args) throws IOException, InterruptedException {

        LaunchInfo launchInfo = buildLaunchInfo(args);
        // Holds the VM arguments across passes, so each retry starts from the list the previous
        // pass already reduced.
        List<String> memoryArgs = launchInfo.getVmArgs();
        RunResult runResult = null;
        int exitStatus;
        while(true) {
            try {
                System.out.println("Attempting to launch with max memory " + MemoryArguments.getMaxMemoryMB(memoryArgs) + "M\n and parameters " + launchInfo);
                // Written back before each run because buildProcess copies the LaunchInfo's
                // current VM arguments into the command.
                launchInfo.setVmArgs(memoryArgs);
                runResult = launchInfo.runGeneious();
                // The pumps already echoed every line while the child ran; this prints the
                // retained tail, at most 10,000 characters per stream, once more.
                if(runResult.stdout.length() > 0) {
                    System.out.println(runResult.stdout.toString());
                }
                if(runResult.stderr.length() > 0) {
                    System.err.println(runResult.stderr.toString());
                }
                exitStatus = runResult.exitCode;
                break;
            } catch (InsufficientMemoryException e) {
                System.err.println("Geneious launch due to issue with memory: " + e);
                // Kept so the message can name the heap size that last failed, since memoryArgs
                // becomes null when no further reduction is possible.
                List<String> originalVmArgs = memoryArgs;
                // retry with less memory, if the memory argument can still be reduced
                memoryArgs = MemoryArguments.reduceMaxMemoryArgument(memoryArgs);
                // A null result means the maximum memory argument cannot be lowered any further.
                if(memoryArgs != null) {
                    System.out.println("Launching geneious again.");
                } else {
                    Integer maxMemoryMB = MemoryArguments.getMaxMemoryMB(originalVmArgs);

                    String errorMessage = "Failed to launch Geneious. You may have insufficient free memory - Geneious needs at least 300MB, and the process failed with " + maxMemoryMB + "MB.";
                    System.err.println("Looks like we failed to adjust memory downwards. Aborting Geneious now. Params were " + originalVmArgs);
                    showLaunchError(errorMessage, e, null);
                    exitStatus = e.getErrorCode();
                    break;
                }
            } catch(JavaLaunchFailureException e) {
                // A missing main class gets a message pointing at the VM options file plus a stack
                // trace. Other launch failures show the child's output instead of a stack trace.
                String launchError = null;
                boolean printStack = true;
                if (e instanceof CouldNotFindMainClassException) {
                    File vmOptionsFile = launchInfo.vmOptionsFile;
                    // When the defaults were used and no options file is known, the message names
                    // the usual installation location instead.
                    String vmOptionsFileLocation = (vmOptionsFile != null ? "located at " + vmOptionsFile.getAbsolutePath() : "in your "+ Geneious.getName() + " installation directory, usually called Geneious.in.use.vmoptions");
                    launchError = "Geneious failed to find its main class. This is a strong sign that your VM options file may be corrupt.\n\nYour VM options file is " + vmOptionsFileLocation;
                } else {
                    launchError = "There appears to have been an error running " + Geneious.getName()+ ". " + e.getMessage() + " (error code " + e.getErrorCode() + ")";
                    // Only this subclass carries a run result; for the other failures runResult is
                    // still null here, so no output is appended.
                    if(e instanceof GeneiousFailedToRunException) {
                        runResult = ((GeneiousFailedToRunException)e).runResult;
                    }
                    printStack = false;
                }
                System.err.println("Error running Geneious, but not attempting to re-launch it: " + e);
                showLaunchError(launchError, printStack ? e : null, runResult);
                exitStatus = e.getErrorCode();
                break;
            }
        }
        return exitStatus;
    }

    /**
     * Builds one text from the main message, the support line, the stack trace if a cause is
     * given, and the retained standard out and err if a result is given. The text always goes to
     * standard error. With a display it is also shown in a scrollable, word-wrapped 500x500
     * dialog, and invokeAndWait blocks until the modal dialog is closed, so main exits only after
     * the user dismisses it.
     */
    private static void showLaunchError(String mainErrorMsg, final @Nullable Throwable cause, final @Nullable RunResult result) {
        StringWriter exceptionStringWriter = new StringWriter();
        PrintWriter exceptionWriter = new PrintWriter(exceptionStringWriter);
        if(cause != null) {
            cause.printStackTrace(exceptionWriter);
        }
        // checkError also flushes the PrintWriter, so the stack trace is in the StringWriter
        // before it is read below.
        if(exceptionWriter.checkError()) {
            System.out.println("Failed to write exception stack trace.");
        }
        String stackTraceString = exceptionStringWriter.toString();
        StringBuilder errorBuilder = new StringBuilder(mainErrorMsg).append("\n\n").append(supportContact).append("\n\n").append(stackTraceString);
        if(result != null) {
            errorBuilder.append("Standard out:").append("\n").append(result.stdout).append("\n").append("Standard err:").append("\n").append(result.stderr);
        }
        final String errorString = errorBuilder.toString();
        System.err.println(errorString);
        // Swing dialogs cannot be shown in a headless environment, so there the console text is
        // the only report.
        if(!GraphicsEnvironment.isHeadless()) {
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        JTextArea textArea = new JTextArea(errorString);
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        textArea.setLineWrap(true);
                        textArea.setWrapStyleWord(true);
                        scrollPane.setPreferredSize(new Dimension(500, 500));
                        JOptionPane.showMessageDialog(null, scrollPane, "Error Launching " + Geneious.getName(), JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the environment, looks up the java executable, reads the VM arguments (adding a -Xdock icon argument on OS X)
     * and splits the program arguments from a file to open.
     * @param args the arguments passed to the main method.
     * @return a launchInfo object that encodes the information for forking off a new process.
     * @throws IOException
     */
    LaunchInfo buildLaunchInfo(String[] args) throws IOException {
        // Starts from a copy of the launcher's own environment, so entries read below only
        // override or extend inherited variables.
        HashMap<String,String> envMap = new HashMap<String,String>(System.getenv());
        // JAVA_TOOL_OPTIONS is not passed on to the child process
        envMap.remove("JAVA_TOOL_OPTIONS");

        Properties envVarsToSet = new Properties();
        Properties envVarsToAppend = new Properties();

        try {
            // Both environment files are read only when a persistency location is configured. A
            // missing file raises FileNotFoundException and is skipped, leaving the map unchanged.
            if(RuntimeConfigurationAccessor.getPersistency() != null) {
                FileInputStream fInputStream = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToSetFile());
                envVarsToSet.load(fInputStream);
                fInputStream.close();

                // Each entry replaces the variable's value. On Windows findEnvKey matches names
                // ignoring case, so "path" overwrites an existing "Path" instead of adding a
                // second entry.
                for(Map.Entry state : envVarsToSet.entrySet()) {
                    String key = (String)state.getKey();
                    String nextValue = (String)state.getValue();
                    String realKey = findEnvKey(key, envMap);
                    envMap.put(realKey != null ? realKey : key, nextValue);
                }
            }
        } catch (FileNotFoundException e) {
            // the file is optional
        }
        
        try {
            if(RuntimeConfigurationAccessor.getPersistency() != null) {
                FileInputStream fInputStream = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToAppendFile());
                envVarsToAppend.load(fInputStream);
                fInputStream.close();

                // Runs after the set file, so an appended value joins onto a value just set.
                // Example on Linux: PATH=/usr/bin plus an entry PATH=/opt/tools gives
                // PATH=/usr/bin:/opt/tools; a variable not yet present is simply created.
                for(Map.Entry state : envVarsToAppend.entrySet()) {
                    String key = (String)state.getKey();
                    String nextValue = (String)state.getValue();
                    String realKey = findEnvKey(key, envMap);
                    if(realKey == null) {
                        envMap.put(key, nextValue);
                    } else {
                        envMap.put(realKey, envMap.get(realKey) + File.pathSeparator + nextValue);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // the file is optional
        }

        // the java executable of the running JRE
        String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        List<String> defaultArguments = new ArrayList<String>();
        defaultArguments.addAll(Utils.getDefaultVmOptions());

        File filePointer = null;
        List<String> arguments = null;
        // The user's VM options file takes precedence. filePointer stays non-null only when that
        // file exists, and launch later names it in the missing-main-class message.
        if(RuntimeConfigurationAccessor.getPersistency() != null) {
            filePointer = RuntimeConfigurationAccessor.getUserVmArgumentsFile();
            if(filePointer.exists()) {
                arguments = readVmOptionsFile(filePointer);
            }else{
                filePointer = null;
            }
        }

        if(arguments == null) { // no user vm options file, or it could not be read
            // this returns null if the .vmoptions file is missing or can't be read
            arguments = readDefaultVmOptions();
            // Without any VM options the child cannot be started, so the whole launcher exits with
            // status 1 here instead of returning.
            if(arguments == null){
                ActivityLog.error("Failed to read any vm arguments from standard location (earlier log lines should say why). Exiting with failure code.");
                System.exit(1);
            }
        }
        List<String> argsList = VmOptionsUtils.applySubstitutions(defaultArguments, arguments);

        // Runs after substitutions so it sees the encoding marker and any -Dfile.encoding option
        // coming from the file.
        argsList = fixFileEncodingArgs(argsList);

        String iconPath = getMacIconPath();
        if(iconPath != null) {
            argsList.add("-Xdock:icon=" + iconPath);
        }
        // isMemtestEnabled supplies the memtest flag. The returned list is the one launch later
        // hands to reduceMaxMemoryArgument on memory failures.
        List<String> memoryArgs = MemoryArguments.withMemoryArgs(argsList, isMemtestEnabled());
        System.out.println("Args after memtest: " + memoryArgs);
        memoryArgs.add(GeneiousUtilities.getInstallDirectoryArgument());

        // remove(Object) drops only the first exact match of this option.
        memoryArgs.remove("-Dapple.awt.UIElement=true");

        // If the last raw argument names an existing file, it is sent to the child through the
        // launch pipe rather than passed on the command line.
        LaunchArguments launchArguments = LaunchArguments.fromArgs(Arrays.asList(args));

        // on a 64 bit OS with Java 10 or later, open jdk.internal.reflect unless the VM arguments already contain an --add-opens option
        if(SystemUtilities.is64BitOS() && SystemUtilities.isJava10OrLater() && !hasAddOpens(memoryArgs)) {
            // Added only when no --add-opens option is present, so any such option from the file,
            // even for another package, suppresses this one.
            memoryArgs.add("--add-opens=java.base/jdk.internal.reflect=ALL-UNNAMED");
        }
        // The main class is fixed, and the class path is the launcher's own, so the child runs
        // from the same jars.
        return new LaunchInfo(javaPath, "com.nordedex.iseek.application.ISeekMain", launchArguments, System.getProperty("java.class.path"), memoryArgs, filePointer, envMap);

    }

    private boolean hasAddOpens(List<String> args) {
        for (String arg : args) {
            // Matching by prefix counts both "--add-opens=..." and a bare "--add-opens" followed
            // by a separate value.
            if (arg.startsWith("--add-opens")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matched as a prefix, so it finds values such as "-Dfile.encoding=UTF-8" as well.
     */
    public static String fileEncodingProperty = "-Dfile.encoding";

    /**
     * Marker option: when present in the VM arguments, it and any -Dfile.encoding option are removed so the JVM's default
     * encoding is used. Without it, -Dfile.encoding=UTF8 is added if no encoding is given.
     */
    public static String defaultFileEncodingProperty = "-Dgeneious.default.file.encoding";
    /**
     * Works on a copy, leaving the caller's list untouched. Without the marker, an existing
     * encoding option is kept as is. The marker does not start with "-Dfile.encoding", so it is
     * never mistaken for the encoding option itself.
     */
    private static List<String> fixFileEncodingArgs(List<String> argsList) {
        List<String> argsListWithFixedEncoding = new ArrayList<String>(argsList);

        ListIterator<String> existingEncoding = ClipboardAccess.findFirst(argsListWithFixedEncoding, new Function<String, Boolean>() {
            public Boolean apply(String propertyPair) {
                return propertyPair.startsWith(fileEncodingProperty);
            }
        });

        if(argsListWithFixedEncoding.contains(defaultFileEncodingProperty)) {
            if(existingEncoding != null) {
                // Removed through findFirst's iterator before the marker is removed, because
                // removing any element from the ArrayList first would invalidate that iterator.
                existingEncoding.remove();
            }
            argsListWithFixedEncoding.remove(defaultFileEncodingProperty);
        } else {
            if(existingEncoding == null) {
                argsListWithFixedEncoding.add(fileEncodingProperty + "=UTF8");
            }
        }
        return argsListWithFixedEncoding;
    }

    /**
     * Returns every argument the reader yields, an empty list for a file without options, or null
     * when reading throws RuntimeIOException; buildLaunchInfo treats null as "could not read".
     */
    private static List<String> readVmOptionsFile(File filePointer) {
        List<String> vmArgs = new ArrayList<String>();
        try {
            VmOptionsFileReader vmOptionsFileReader = new VmOptionsFileReader(filePointer);
            for(String argument : vmOptionsFileReader) {
                vmArgs.add(argument);
            }
        } catch(RuntimeIOException e) {
            ActivityLog.warning("IOException when trying to read file: " + e.getCause());
            vmArgs = null;
        }
        return vmArgs;
    }

    @Nullable
    private static List<String> readDefaultVmOptions() {
        // the in-use options file for in-use builds, otherwise the default file for this VM's bitness
        String resourceFileName = AppBuild.isReleaseBuild() ? "Geneious.in.use.vmoptions" : (SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions");
        // Resolved against the working directory, the same directory the child is later started
        // in.
        return readVmOptionsFile(new File(".", resourceFileName));
    }


    /**
     * Fixed at false in this class; its value is the memtest flag passed to
     * MemoryArguments.withMemoryArgs.
     */
    boolean isMemtestEnabled() {
        return false;
    }

    /**
     * Returns the key already in envMap under which the suggested variable should be stored, or
     * null if there is none. On Windows names compare ignoring case, and when several match, the
     * last one iterated wins. Elsewhere only an exact key matches.
     */
    private static String findEnvKey(String suggestion, HashMap<String, String> envMap) {
        String realKey = null;
        if(System.getProperty("os.name").startsWith("Windows")) {
            for(String key : envMap.keySet()) {
                if(suggestion.equalsIgnoreCase(key)) {
                    realKey = key;
                }
            }
        } else if(envMap.containsKey(suggestion)) {
            realKey = suggestion;
        }
        return realKey;
    }

    static String getMacIconPath() {
        // Resolved against the working directory. The absolute path is returned only on macOS and
        // only for a regular file, so other platforms never get an -Xdock argument.
        File likelyIconLocation = new File("./resources/images/geneious_mac.icns");
        if(SystemUtilities.isMac() && likelyIconLocation.isFile()) {
            return likelyIconLocation.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Only picks a name: a random UUID in the temporary directory that does not exist yet. Nothing
     * is created here; mkfifo later creates the file at that path. Gives up with an IOException
     * after 100 names that all exist.
     */
    private static File createTempFileName() throws IOException {
        File directory = new File(System.getProperty("java.io.tmpdir"));
        int maxAttempts = 100;
        for(int attempt = 0; attempt < maxAttempts; attempt++) {
            String randomFilename = UUID.randomUUID().toString();
            File file = new File(directory, randomFilename);
            if(!file.exists()) {
                return file;
            }
        }
        throw new IOException("After " + maxAttempts + " attempts, still could not generate a unique random filename. Oh jeez.");
    }

    /**
     * Creates a named pipe at the given path by running mkfifo.
     * @param file the path of the pipe to create
     * @throws java.io.IOException
     */
    static void createNamedPipe(File file) throws IOException, InterruptedException {
        // The listener keeps only the most recent chunk of each stream, which is used as the
        // failure reason below.
        final AtomicReference stdout = new AtomicReference();
        final AtomicReference stderr = new AtomicReference();
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String output) {
                stdout.set(output);
            }

            public void stderrWritten(String output) {
                stderr.set(output);
            }
        };
        Execution execution = new Execution(new String[]{"mkfifo", file.getCanonicalPath()}, ProgressListener.EMPTY, listener, "", false);
        int i = execution.execute();
        if(i != 0) {
            // Prefers mkfifo's error output, falling back to its standard output; if neither wrote
            // anything, the message reads "null".
            String message = stderr.get() != null ? (String) stderr.get() : (String) stdout.get();
            throw new IOException("Failed to invoke mkfifo, reason: " + message);
        }
    }

    /**
     * Opening a FIFO for writing blocks until some process opens it for reading, so this runs on
     * its own thread. After the open, a MacOsStreamListener writing into the pipe is registered
     * with MacOsUtilities. An IOException ends only this thread.
     */
    private static void startMacOsListener(final File pipeFile) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    PrintStream printStream = new PrintStream(new FileOutputStream(pipeFile));
                    MacOsStreamListener listener = new MacOsStreamListener(printStream);
                    MacOsUtilities.addMacOsListener(listener);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * A data structure holding the parameters for launching the geneious process.
     */
    static class LaunchInfo {
        private String javaExecutablePath; // the path to the java binary
        private String mainClass; // the name of the class with main method
        /**
         * A mutable copy, because configureIpc appends the pipe argument to it.
         */
        private List<String> programArguments; // the arguments passed to the main class

        /** The files to open once the process has connected. */
        private List<String> filesToOpen;

        private String classPath;
        /**
         * Replaced by launch before each attempt; buildProcess copies the current list into the
         * command.
         */
        private List<String> vmArgs;
        @Nullable private File vmOptionsFile; // The .vmoptions file the VM arguments were read from. Null when the defaults were used.
        /**
         * Applied over the child's inherited environment; entries with null values are skipped
         * with a warning.
         */
        private Map<String, String> environment;

        public List<String> getVmArgs() {
            return vmArgs;
        }

        public void setVmArgs(List<String> vmArgs) {
            this.vmArgs = vmArgs;
        }

        /**
         * Pairs the configured, not yet started process with the fifo that runGeneious deletes
         * after the child exits.
         */
        public static class ProcessHolder {
            /**
             * The process to run
             */
            public final ProcessBuilder processBuilder;

            /**
             * The named pipe used to talk to the process, deleted after it exits. Can be null.
             */
            @Nullable
            public final File resultFile;

            ProcessHolder(ProcessBuilder processBuilder, @Nullable File resultFile) {
                this.processBuilder = processBuilder;
                this.resultFile = resultFile;
            }
        }

        /**
         * Builds and starts the child, forwards its output through two pumps that feed one shared
         * failure detector, and waits for the exit. Example: exit code 1 after 3,000 ms falls
         * inside the 15,000 ms window, so an exception is thrown. Exit 1 after 60,000 ms, or exit
         * 0 at any time, returns the RunResult.
         */
        public RunResult runGeneious() throws JavaLaunchFailureException, IOException, InterruptedException {
            System.out.println("Creating Geneious process...");
            final ProcessHolder processHolder = buildProcess();
            long start = System.currentTimeMillis();
            Process process = processHolder.processBuilder.start();

            JavaLaunchFailureDetector collector = new JavaLaunchFailureDetector();

            // Both streams are drained on their own threads, so the child never blocks on a full
            // output pipe while this thread waits for it.
            OutputPump stdoutPump = new OutputPump(process.getInputStream(), collector, System.out);
            // Daemon threads cannot keep the launcher JVM from exiting if a pump is still blocked
            // on a read.
            stdoutPump.setDaemon(true);
            stdoutPump.start();

            OutputPump stderrPump = new OutputPump(process.getErrorStream(), collector, System.err);
            stderrPump.setDaemon(true);
            stderrPump.start();

            int exitStatus = process.waitFor();
            long totalTimeInMillis = System.currentTimeMillis() - start;
            System.out.println("Geneious was running for " + totalTimeInMillis + "ms, and exited with code of " + exitStatus);
            // The fifo is deleted once the child has exited, whether the run succeeded or not.
            if(processHolder.resultFile != null) {
                boolean deleted = processHolder.resultFile.delete();
                System.out.println("deleted result: " + deleted);
            }

            RunResult runResult = new RunResult(exitStatus, stdoutPump.getRecentOutput(), stderrPump.getRecentOutput());
            // a non-zero exit soon after starting means the launch itself most likely failed
            if (exitStatus != 0 && totalTimeInMillis < failureWindowMillis) {
                System.out.println("Geneious most likely failed to run.");
                // The detector has seen lines from both streams. It returns a specific exception
                // when it recognises a failure line, such as the InsufficientMemoryException that
                // launch retries with less memory; otherwise the generic exception below carries
                // the output.
                JavaLaunchFailureException fromProgramOutput = collector.getFailureException(exitStatus);
                if (fromProgramOutput != null) {
                    System.out.println("Encountered error line:"+collector.getMessage());
                    throw fromProgramOutput;
                } else {
                    throw new GeneiousFailedToRunException(runResult);
                }
            } else {
                return runResult;
            }
        }

        /**
         * Assembles the command in the order java, VM arguments, -cp and class path, main class,
         * then program arguments, so everything after the main class reaches its main method.
         * configureIpc must run before the program arguments are added, because it appends the
         * pipe argument to them.
         */
        public ProcessHolder buildProcess() throws IOException, InterruptedException {

            List<String> commands = new ArrayList<String>();

            System.out.println("Setting up commands and arguments...");

            commands.add(javaExecutablePath);  // the java executable

            commands.addAll(new ArrayList<String>(vmArgs)); // the launch arguments we wish to provide the JVM.

            commands.add("-cp");
            commands.add(classPath);

            commands.add(mainClass); //  the entry point e.g., com.nordedex.iseek.application.ISeekMain


            System.out.println("Preparing communications method with main process...");

            File resultFile = configureIpc();

            commands.addAll(programArguments);

            ProcessBuilder processBuilder = new ProcessBuilder(commands);

            // ProcessBuilder's environment starts as a copy of the launcher's own, so these
            // entries only add or replace variables.
            Map<String, String> processEnvironment = processBuilder.environment();
            Iterator<Map.Entry<String, String>> envIterator = environment.entrySet().iterator();
            while(envIterator.hasNext()) {
                Map.Entry<String, String> nextVar = envIterator.next();
                if(nextVar.getValue() == null) {
                    System.err.println("~warning: tried to map null value to environment variable \"" + nextVar.getKey() + "\"");
                } else {
                    processEnvironment.put(nextVar.getKey(), nextVar.getValue());
                }
            }
            // run in the current working directory
            processBuilder.directory(new File(System.getProperty("user.dir")));
            return new ProcessHolder(processBuilder, resultFile);
        }

        /**
         * Sets up the channel (a Windows named pipe or a fifo) through which the files to open are passed to the started process,
         * and adds its location to the program arguments.
         * @return the fifo file, or null if none was created (on Windows)
         * @throws IOException
         * @throws InterruptedException
         */
        @Nullable
        private File configureIpc() throws IOException, InterruptedException {
            AbstractLaunchPipe pipe = null;
            File resultFile = null;
            // If constructing the pipe server fails on Windows, pipe stays null, so no pipe
            // argument is added and no files are sent. The returned file stays null because there
            // is no fifo to delete.
            if(SystemUtilities.isWindows()) {
                System.out.println("Configuring windows-based IPC; starting Windows startup listener...");
                try {
                    pipe = new WindowsLaunchPipeServer();
                    System.out.println("Windows pipe server construction complete, beginning the await-connection thread");

                    pipe.startConnectionThread();
                } catch (WindowsPipeServer.CouldNotCreatePipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
                    e.printStackTrace();
                }
                if(pipe != null) {
                    registerStartupListener(pipe);
                    final String pipeName1 = ((WindowsLaunchPipeServer) pipe).getPipeName();
                    programArguments.add("-windowsNamedPipe=" + pipeName1);
                }
            } else if(SystemUtilities.isLinux()) {
                resultFile = createTempFileName();
                createNamedPipe(resultFile);
                pipe = new FileLaunchPipe(resultFile);
                pipe.startConnectionThread();
                registerStartupListener(pipe);
                programArguments.add("-linuxNamedPipe=" + ((FileLaunchPipe) pipe).getQuotedPath());
            } else if(SystemUtilities.isMac()) {
                // On macOS pipe stays null, so the sending block below is skipped; a separate
                // thread writes MacOsUtilities listener output into the fifo instead.
                resultFile = createTempFileName();
                createNamedPipe(resultFile);
                programArguments.add("-macosNamedPipe=" + resultFile);
                startMacOsListener(resultFile);
            }

            // Files are queued to be sent only after the child connects. On any platform other
            // than these three, nothing is set up and null is returned.
            if(pipe != null) {
                final AbstractLaunchPipe launchPipe = pipe;
                pipe.runAfterConnection(new Runnable() {
                    public void run() {
                        for(String file : filesToOpen) {
                            launchPipe.sendOpenFileRequest(file);
                        }
                    }
                });
            }
            return resultFile;
        }

        private static void registerStartupListener(final AbstractLaunchPipe pipe) {
            // Registration with Controller runs on its own named thread, so configureIpc does not
            // wait for it.
            new Thread(new Runnable() {
                public void run() {
                    Controller.registerStartupListener(pipe);
                }
            }, "Register install4j startup listener").start();
        }

        /**
         * @param javaExecutablePath the path to the java executable
         * @param mainClass
         * @param launchArguments
         * @param classPath
         * @param vmArgs
         * @param vmOptionsFile the {@link File} the VM options were read from. It can be null if this is not available.
         * @param environmentCopy
         */
        LaunchInfo(String javaExecutablePath, String mainClass, LaunchArguments launchArguments, String classPath, List<String> vmArgs, @Nullable File vmOptionsFile, Map<String, String> environmentCopy) {
            // Every string input passes through the VmOptionsUtils unquote helpers before it is
            // stored.
            this.javaExecutablePath = VmOptionsUtils.unquote(javaExecutablePath);
            this.mainClass = VmOptionsUtils.unquote(mainClass);
            // Copied into an ArrayList because configureIpc appends to it, and fromArgs may hand
            // over an immutable empty list.
            this.programArguments = new ArrayList<String>(VmOptionsUtils.unquoteAll(launchArguments.arguments));

            // Holds at most one path, since fromArgs looks only at the last argument.
            this.filesToOpen = launchArguments.openFiles;
            this.classPath = VmOptionsUtils.unquote(classPath);
            this.vmArgs = VmOptionsUtils.unquoteAll(vmArgs);
            this.vmOptionsFile = vmOptionsFile;
            this.environment = VmOptionsUtils.unquoteAll(environmentCopy);
        }

        @Override
        public String toString() {
            // Printed in launch's progress line; filesToOpen and vmOptionsFile are left out.
            return "GeneiousLaunchInfo{" +
                    "javaExecutablePath='" + javaExecutablePath + '\'' +
                    ", mainClass='" + mainClass + '\'' +
                    ", programArguments=" + programArguments +
                    ", classPath='" + classPath + '\'' +
                    ", vmArgs=" + vmArgs +
                    ", environment=" + environment +
                    '}';
        }

        /**
         * Reads one child stream line by line until the stream ends, echoing each line to the
         * launcher's own stream and passing it to the shared failure detector. Only the last
         * 10,000 characters, newlines included, are kept. Example: after 12,000 characters of
         * output, getRecentOutput returns only the final 10,000.
         */
        private static class OutputPump extends Thread {
            private static final int MAX_BUFFERED_CHARS = 10000;
            private final InputStream stream;
            private JavaLaunchFailureDetector outputCollector;
            private final PrintStream echoStream;
            /**
             * EvictingQueue drops its oldest element when full, so each pump holds at most
             * MAX_BUFFERED_CHARS characters.
             */
            private EvictingQueue<Character> recentChars = EvictingQueue.create(MAX_BUFFERED_CHARS);

            private OutputPump(InputStream stream, JavaLaunchFailureDetector outputCollector, PrintStream echoStream) {
                this.stream = stream;
                this.outputCollector = outputCollector;
                this.echoStream = echoStream;
            }

            @Override
            public void run() {
                try {
                    // Decodes with the platform default charset. readLine strips line terminators
                    // and appendLine adds '\n', so retained output always uses '\n'.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        echoStream.println(line);
                        outputCollector.recordOutput(line);
                        appendLine(recentChars, line);
                    }
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            public StringBuilder getRecentOutput() {
                // Builds a new builder on each call; the queue itself is not cleared.
                StringBuilder builder = new StringBuilder(MAX_BUFFERED_CHARS);
                for (Character aChar : recentChars) {
                    builder.append(aChar);
                }
                return builder;
            }

            private static void appendLine(EvictingQueue<Character> queue, CharSequence line) {
                for (char c : line.toString().toCharArray()) {
                    queue.add(c);
                }
                queue.add('\n');
            }
        }
    }

    /**
     * The exit code and the most recent output of a finished Geneious process.
     */
    public static class RunResult {
        public final int exitCode;
        /**
         * Holds only the retained tail from OutputPump, not the child's full output.
         */
        public final StringBuilder stdout;
        public final StringBuilder stderr;

        public RunResult(int exitCode, StringBuilder stdout, StringBuilder stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    /**
     * Thrown when the child exits early with a non-zero code but the detector recognised no error.
     * It carries the RunResult so launch can show the captured output; the empty message leaves
     * only the exit code in launch's text.
     */
    static class GeneiousFailedToRunException extends JavaLaunchFailureException {
        private RunResult runResult;

        GeneiousFailedToRunException(RunResult runResult) {
            super(runResult.exitCode, "");
            this.runResult = runResult;
        }
    }

    /**
     * 15 seconds: runGeneious treats a non-zero exit before this as a failed launch and a later
     * one as a normal end.
     */
    private static final long failureWindowMillis = 15 * 1000;
}
