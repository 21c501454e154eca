/*
 * Checked subtype of VmOptionsFileException for file content that cannot be understood, separate
 * from VmOptionsFileIOException so callers can tell bad content from failed reading or writing.
 */
package com.nordedex.iseek.application.vmoptions;

/**
 * The VM options file could not be understood.
 */
public class VmOptionsFileWasMalformedException extends VmOptionsFileException {
    public VmOptionsFileWasMalformedException() { }
    public VmOptionsFileWasMalformedException(String message) { super(message); }
    public VmOptionsFileWasMalformedException(String message, Throwable cause) { super(message, cause); }
    public VmOptionsFileWasMalformedException(Throwable cause) { super(cause); }
}
