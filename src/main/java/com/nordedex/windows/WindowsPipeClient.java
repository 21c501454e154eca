package com.nordedex.windows;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The client end of a Windows named pipe, reading the messages its server writes. Each message is one line
 * of UTF-8 text.
 */
public class WindowsPipeClient {

    private static final String PIPE_PREFIX = "\\\\.\\pipe\\";

    private final BufferedReader reader;

    /**
     * Connects to the pipe.
     *
     * @param pipeName the pipe's name, or its full path (\\.\pipe\name)
     * @throws CouldNotConnectToPipeException if the pipe does not exist or cannot be opened
     * @throws CouldNotSwitchModesException   never thrown here: the pipe is always read as a stream of lines
     */
    public WindowsPipeClient(String pipeName) throws CouldNotConnectToPipeException, CouldNotSwitchModesException {
        String path = pipeName.startsWith("\\\\") ? pipeName : PIPE_PREFIX + pipeName;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            throw new CouldNotConnectToPipeException("Could not connect to pipe " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Waits for the next message from the server.
     *
     * @return the message
     * @throws ErrorReadingFromPipeException if the pipe cannot be read or has been closed by the server
     */
    public String readMessage() throws ErrorReadingFromPipeException {
        String line;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            throw new ErrorReadingFromPipeException("Error reading from pipe: " + e.getMessage(), e);
        }
        if (line == null) {
            throw new ErrorReadingFromPipeException("The pipe has been closed", null);
        }
        return line;
    }

    public static class CouldNotConnectToPipeException extends Exception {
        public CouldNotConnectToPipeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class CouldNotSwitchModesException extends Exception {
        public CouldNotSwitchModesException(String message) {
            super(message);
        }
    }

    public static class ErrorReadingFromPipeException extends Exception {
        public ErrorReadingFromPipeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
