/*
 * An unchecked wrapper that carries an IOException through code that cannot declare it. getCause
 * narrows the type, so callers recover the IOException without a cast.
 */
package com.nordedex.plugins.nextGenSequencing.exception;

import java.io.IOException;

public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(IOException e) {
        super(e);
    }

    @Override
    public IOException getCause() {
        return (IOException)super.getCause();
    }
}
