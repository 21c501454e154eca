package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one of the licensing command line utilities (found in {@link OsSpecificDirectory}) and
 * passes its output to an {@link OutputListener}.
 */
public class ActivationExecution {
    private final String name;
    private final String executableName;

    /**
     * @param name           what the utility does, for error messages (e.g. "activation")
     * @param executableName the utility's file name without extension (e.g. "appactutil")
     */
    protected ActivationExecution(String name, String executableName) {
        this.name = name;
        this.executableName = executableName;
    }

    public void execute(String[] commands, boolean withNetwork) throws DocumentOperationException {
        execute(commands, withNetwork, null);
    }

    /**
     * Runs the utility with the given arguments and waits for it.
     *
     * @param withNetwork whether the utility contacts the licensing server, so the proxy from
     *                    {@link #getProxy()} is passed to it
     * @param callback    receives each line of output; may be null
     * @throws DocumentOperationException if the utility could not be run or exited with an error
     */
    public void execute(String[] commands, boolean withNetwork, final OutputListener callback) throws DocumentOperationException {
        File executable = getExecutable();
        if (!executable.isFile()) {
            throw new DocumentOperationException("The " + name + " utility is not installed (" + executable + ")");
        }
        List<String> command = new ArrayList<String>();
        command.add(executable.getAbsolutePath());
        for (String c : commands) {
            command.add(c);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(executable.getParentFile());
        if (withNetwork) {
            String proxy = getProxy().toUrl();
            if (proxy != null) {
                Map<String, String> environment = builder.environment();
                environment.put("http_proxy", proxy);
                environment.put("https_proxy", proxy);
            }
        }
        final StringBuilder errors = new StringBuilder();
        int exitCode;
        try {
            final Process process = builder.start();
            process.getOutputStream().close();
            Thread stderrReader = new Thread(name + " stderr") {
                @Override
                public void run() {
                    readLines(process.getErrorStream(), line -> {
                        synchronized (errors) {
                            errors.append(line).append('\n');
                        }
                        if (callback != null) {
                            callback.stderrWritten(line);
                        }
                    });
                }
            };
            stderrReader.start();
            readLines(process.getInputStream(), line -> {
                if (callback != null) {
                    callback.stdoutWritten(line);
                }
            });
            exitCode = process.waitFor();
            stderrReader.join();
        } catch (IOException e) {
            throw new DocumentOperationException("Could not run the " + name + " utility: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentOperationException("The " + name + " utility was interrupted", e);
        }
        if (exitCode != 0) {
            String message;
            synchronized (errors) {
                message = errors.toString().trim();
            }
            throw new DocumentOperationException(message.isEmpty() ? "The " + name + " utility failed with exit code " + exitCode : message);
        }
    }

    private interface LineHandler {
        void line(String line);
    }

    private static void readLines(InputStream in, LineHandler handler) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                handler.line(line);
            }
        } catch (IOException e) {
            // the process ended; nothing more to read
        }
    }

    private File getExecutable() {
        String fileName = executableName;
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            fileName += ".exe";
        }
        return new File(new File(System.getProperty("user.dir"), OsSpecificDirectory.getDirectory()), fileName);
    }

    /**
     * @return the proxy for network calls; by default none
     */
    protected ProxySettings getProxy() {
        return new ProxySettings();
    }
}
