package com.nordedex.iseek.application.vmoptions;

import java.io.IOException;

/**
 * The VM options file could not be read or written.
 */
public class VmOptionsFileIOException extends VmOptionsFileException {
    public VmOptionsFileIOException(IOException cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public synchronized IOException getCause() {
        return (IOException) super.getCause();
    }
}
