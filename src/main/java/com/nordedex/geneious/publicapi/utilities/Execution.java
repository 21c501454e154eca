package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import jebl.util.Cancelable;

/**
 * Runs an external program, feeding it an input string and passing each line it writes to an
 * {@link OutputListener}. The program is killed if the {@link Cancelable} is canceled while it runs.
 */
public class Execution {

    private final String[] commands;
    private final Cancelable cancelable;
    private final OutputListener outputListener;
    private final String input;
    private String workingDirectory;

    /**
     * @param commands        the program followed by its arguments
     * @param cancelable      polled while the program runs; the program is killed once it is canceled
     * @param outputListener  receives each line the program writes to stdout and stderr
     * @param input           text written to the program's stdin, which is then closed. May be null for no input.
     * @param emulateTerminal whether a terminal was requested for the program. Not supported: the program
     *                        always runs with pipes for its standard streams.
     */
    public Execution(String[] commands, Cancelable cancelable, OutputListener outputListener, String input, boolean emulateTerminal) {
        this.commands = commands;
        this.cancelable = cancelable;
        this.outputListener = outputListener;
        this.input = input;
    }

    /**
     * @param workingDirectory the directory to run the program in, or null for the current directory
     */
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Runs the program with this process's environment and waits for it to finish.
     *
     * @return the program's exit code
     */
    public int execute() throws InterruptedException, IOException {
        return execute(Collections.<String, String>emptyMap());
    }

    /**
     * Runs the program and waits for it to finish and for all its output to be passed to the listener.
     *
     * @param environment variables set for the program on top of this process's environment
     * @return the program's exit code
     */
    public int execute(Map<String, String> environment) throws InterruptedException, IOException {
        final Process process = ExecutionImplementation.getInstance2().start(commands, workingDirectory, environment);
        Thread stdoutReader = startReader(process.getInputStream(), false);
        Thread stderrReader = startReader(process.getErrorStream(), true);
        writeInput(process.getOutputStream());
        try {
            while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                if (cancelable != null && cancelable.isCanceled()) {
                    killed = true; process.destroy();
                }
            }
            stdoutReader.join();
            stderrReader.join();
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }
        return process.exitValue();
    }

    private void writeInput(OutputStream stdin) {
        try {
            Writer writer = new OutputStreamWriter(stdin);
            if (input != null) {
                writer.write(input);
            }
            writer.close();
        } catch (IOException e) {
            // the program exited or closed its input before reading all of it
        }
    }

    private Thread startReader(final InputStream stream, final boolean isStderr) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (outputListener == null) {
                            continue;
                        }
                        if (isStderr) {
                            outputListener.stderrWritten(line);
                        } else {
                            outputListener.stdoutWritten(line);
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    // the stream closes when the program is killed
                }
            }
        }, "Execution " + (isStderr ? "stderr" : "stdout") + " reader: " + commands[0]);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Receives the output of an {@link Execution}, one line at a time without its line terminator.
     */
    public abstract static class OutputListener {
        public abstract void stdoutWritten(String text);

        public abstract void stderrWritten(String text);
    }

    private volatile boolean killed;

    /**
     * @return whether the program was killed because the {@link Cancelable} was canceled while it ran
     */
    public boolean wasKilledByGeneious() {
        return killed;
    }

    /**
     * @return whether the program runs in an emulated terminal. Always false: terminal emulation is not
     *         supported, the program's standard streams are pipes.
     */
    public boolean isEmulatingTerminal() {
        return false;
    }
}
