/*
 * Runs an external command with its standard streams served by background threads. run2 starts the
 * process, inside workingDirectory if one is set. Two reader threads poll stdout and stderr and
 * pass each line to the OutputListener. An optional thread writes input line by line. A Swing
 * timer checks the ProgressListener every two seconds and destroys the process on cancel. After
 * waitFor, run2 sets finished so the readers drain what is ready and exit, joins them, and returns
 * the exit code. The threads are fields started in run2, so a second run2 call throws
 * IllegalThreadStateException.
 */
package com.nordedex.utilities.Execution;

import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.swing.Timer;

import jebl.util.ProgressListener;

/**
 * A class used to run external processes.
 */
public abstract class Execution {

    /**
     * Create a new Execution object
     * @param progressListener A progressListener that can be used to cancel the execution
     * @param input An input string that will be piped into the input of the executed process
     * @param outputListener An OutputListener that can used to trap the output of the executed process
     */
    public Execution(ProgressListener progressListener, String input, OutputListener outputListener){
        this.progressListener = progressListener;
        this.outputListener = outputListener;
        this.input = input;
    }

    /**
     * finished is set by run2 after waitFor and ends the reader loops and the timer; cancelled is
     * set by the timer.
     */
    private boolean finished;
    private boolean cancelled;

    private final OutputListener outputListener;

    /**
     * @return A boolean indicating whether the execution was cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    private final ProgressListener progressListener;

    private final String input;
    /**
     * Element 0 is the executable; this must be set before run2.
     */
    private String[] command;
    /**
     * When null, run2 uses Runtime.exec, and the process inherits the JVM's current directory.
     */
    private String workingDirectory = null;

    public Process process;
    public InputStream stdout;
    public final byte[] buffer = new byte[4096];
    private InputStream stderr;
    private OutputStream stdin;

    /**
     * The timer fires on the Swing event thread every 2000 ms, so a cancel can take up to two
     * seconds to stop the process.
     */
    private Timer cancelTimer = new Timer(2000, new ActionListener() {
        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e) {
            if(finished) {
                cancelTimer.stop();
            }
            // The cancel check still runs on the tick that stops the timer; destroying the process
            // makes waitFor in run2 return.
            if(progressListener.isCanceled()){
                cancelled = true;
                process.destroy();
            }
        }
    });

    public final Thread stdoutThread = new Thread(new Runnable() {

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
                // Polling ready() with 100 ms sleeps, rather than blocking on readLine, lets the
                // loop see finished; once finished it exits when nothing more is ready.
                while (!finished || reader.ready()) {
                    if (reader.ready()) {
                        String line = reader.readLine();
                        // With no listener the lines are still read, which keeps the pipe drained
                        // so the process is not stalled on a full buffer.
                        if(outputListener != null) {
                            outputListener.onOutput(line);
                        }
                    } else {
                        Utils.sleep(100);
                    }
                }
            } catch (IOException ex) {
                //ignore
            }
        }

    });

    public final Thread stderrThread = new Thread(new Runnable() {
        /**
         * {@inheritDoc}
         */
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stderr));
                // Same loop as for stdout, but lines go to onError.
                while (!finished || reader.ready()) {
                    if (reader.ready()) {
                        String line = reader.readLine();
                        if(outputListener != null) {
                            outputListener.onError(line);
                        }
                    } else {
                        Utils.sleep(100);
                    }
                }
            } catch (IOException ex) {
                //ignore
            }
        }

    });

    public final Thread stdinThread = new Thread(new Runnable() {
        public void run() {
            try {
                // Autoflush sends each println to the process at once.
                PrintWriter writer = new PrintWriter(stdin, true);
                // Input is re-split into lines and each one gets the platform separator, so "a\nb"
                // is sent as "a", separator, "b", separator.
                BufferedReader reader = new BufferedReader(new StringReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.println(line);
                }
                // Closing the writer closes the process stdin, so the process sees end of input.
                writer.close();
                reader.close();

            } catch (IOException ex) {
                //ignore
            }
        }

    });

    /**
     * Runs the process. calls waitFor
     * @return The exit code of the command
     * @throws InterruptedException
     * @throws IOException If an error occurs whilst calling the command
     */
    public int run2() throws InterruptedException, IOException {
        // Both flags are reset so earlier values do not leak into this run.
        finished = false;
        cancelled = false;
        if(workingDirectory !=null){
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.directory(new File(workingDirectory));
            processBuilder.command(command);
            process = processBuilder.start();
        }
        else{
            process = Runtime.getRuntime().exec(command);
        }
        // Names are from the process side: getOutputStream is the process's stdin.
        stdin = process.getOutputStream();
        stdout = process.getInputStream();
        stderr = process.getErrorStream();

        stdoutThread.start();
        stderrThread.start();
        // Without input the stdin thread never starts and the process stdin is left open.
        if(input != null) {
            stdinThread.start();
        }
        cancelTimer.start();
        // This blocks until the process exits on its own or is destroyed by the timer.
        int exitValue = process.waitFor();
        finished = true;

        // Only the readers are joined, so all output is delivered before the exit code returns.
        stdoutThread.join();
        stderrThread.join();
        
        return exitValue;
    }

    public void setWorkingDirectory(String workingDirectory){
        this.workingDirectory = workingDirectory;
    }

    /**
     * The array reference is stored, so changes to it before run2 change the command.
     */
    public void setCommand(String[] command){
        this.command = command;
    }

    /**
     * A class used to capture the output of an {@link com.nordedex.utilities.Execution.Execution}
     */
    public abstract static class OutputListener {
        /**
         * Called on the reader threads, not on the thread that called run2.
         */
        public abstract void onOutput(String line);
        public abstract void onError(String line);
        /**
         * ExecutionFactory.create calls this once, with true when it picks the Windows
         * pseudo-terminal launcher and false otherwise.
         */
        public abstract void onTerminalMode(boolean created);
    }
}
