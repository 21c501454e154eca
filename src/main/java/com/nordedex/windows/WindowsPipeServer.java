package com.nordedex.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;

/**
 * The server end of a Windows named pipe (\\.\pipe\name), which writes messages for one client to
 * read. Each message is written as one line of UTF-8 text, as {@link WindowsPipeClient} reads them.
 * Calls kernel32 through JNA, so it works only on Windows.
 */
public class WindowsPipeServer {

    private static final String PIPE_PREFIX = "\\\\.\\pipe\\";

    private static final int PIPE_ACCESS_OUTBOUND = 0x00000002;
    private static final int PIPE_TYPE_BYTE = 0x00000000;
    private static final int PIPE_WAIT = 0x00000000;
    private static final int PIPE_BUFFER_SIZE = 4096;
    private static final int ERROR_PIPE_CONNECTED = 535;
    private static final Pointer INVALID_HANDLE_VALUE = Pointer.createConstant(-1);

    /**
     * The kernel32 functions used.
     */
    private interface Kernel32 extends StdCallLibrary {
        Pointer CreateNamedPipeW(WString name, int openMode, int pipeMode, int maxInstances, int outBufferSize,
                                 int inBufferSize, int defaultTimeOut, Pointer securityAttributes);

        boolean ConnectNamedPipe(Pointer pipe, Pointer overlapped);

        boolean WriteFile(Pointer file, byte[] buffer, int bytesToWrite, IntByReference bytesWritten, Pointer overlapped);

        boolean FlushFileBuffers(Pointer file);
    }

    private final Kernel32 kernel32;
    private final Pointer pipe;

    /**
     * Creates the pipe. Clients can connect once {@link #awaitConnection()} is called.
     *
     * @param pipeName the pipe's name, without the \\.\pipe\ prefix
     * @throws CouldNotCreatePipeException if the pipe cannot be created
     */
    public WindowsPipeServer(String pipeName) throws CouldNotCreatePipeException {
        try {
            kernel32 = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);
        } catch (UnsatisfiedLinkError e) {
            throw new CouldNotCreatePipeException("Named pipes need Windows: " + e.getMessage(), e);
        }
        pipe = kernel32.CreateNamedPipeW(new WString(PIPE_PREFIX + pipeName), PIPE_ACCESS_OUTBOUND,
                PIPE_TYPE_BYTE | PIPE_WAIT, 1, PIPE_BUFFER_SIZE, PIPE_BUFFER_SIZE, 0, null);
        if (pipe == null || INVALID_HANDLE_VALUE.equals(pipe)) {
            throw new CouldNotCreatePipeException("Could not create pipe " + pipeName + " (error " + Native.getLastError() + ")", null);
        }
    }

    /**
     * Waits until a client connects to the pipe.
     *
     * @throws CouldNotAcceptConnectionToPipeException if the connection fails
     */
    public void awaitConnection() throws CouldNotAcceptConnectionToPipeException {
        if (!kernel32.ConnectNamedPipe(pipe, null)) {
            int error = Native.getLastError();
            // The client may have connected between creation and this call, which is also a success.
            if (error != ERROR_PIPE_CONNECTED) {
                throw new CouldNotAcceptConnectionToPipeException("Could not accept a connection to the pipe (error " + error + ")");
            }
        }
    }

    /**
     * Writes one message, followed by a line break, and waits until the client has read it.
     *
     * @throws MessageWritingException if the message cannot be written
     */
    public void writeMessage(String message) throws MessageWritingException {
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        IntByReference written = new IntByReference();
        if (!kernel32.WriteFile(pipe, bytes, bytes.length, written, null) || written.getValue() != bytes.length) {
            throw new MessageWritingException("Could not write to the pipe (error " + Native.getLastError() + ")");
        }
        kernel32.FlushFileBuffers(pipe);
    }

    public static class CouldNotCreatePipeException extends Exception {
        public CouldNotCreatePipeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class CouldNotAcceptConnectionToPipeException extends Exception {
        public CouldNotAcceptConnectionToPipeException(String message) {
            super(message);
        }
    }

    public static class MessageWritingException extends Exception {
        public MessageWritingException(String message) {
            super(message);
        }
    }
}
