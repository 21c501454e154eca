package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An outputstream decorator that counts the number of bytes written to it
 *
 */
public class OutputStreamThatCountsBytesWritten extends OutputStream {

    /**
     * Counts only bytes passed through write; flush and close leave the count alone.
     */
    private final OutputStream out;
    private long bytesWritten = 0;

    public long getBytesWritten() {
        return bytesWritten;
    }

    public OutputStreamThatCountsBytesWritten(OutputStream outputStream) {
        out = outputStream;
    }

    /**
     * The <code>OutputStream</code> class's <code>write</code> method, when called with
     * one int argument <code>i</code>, simply calls write on the decorated OutputStream
     * , i.e. <code>out.write(i)</code>.
     *
     * @param      i   the <code>int</code> to write.
     * @exception  java.io.IOException  if an I/O error occurs.
     * @see        #write(byte[], int, int)
     * @see        java.io.OutputStream#write(byte[], int, int)
     */
    public void write(int i) throws IOException {
        out.write(i);
        // Counted only after the delegate returns, so a write that throws is not counted.
        this.bytesWritten++;
    }

    /**
     * The <code>write</code> method of <code>OutputStream</code> calls
     * the <code>write</code> method of the decorated OutputStream with the same
     * byte array argument.
     * <p/>
     * @param      b   the data to be written.
     * @exception  java.io.IOException  if an I/O error occurs.
     * @see        #write(byte[], int, int)
     * @see        java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b) throws IOException {
        out.write(b);
        // Adds the whole array length, the same amount the delegate was asked to write.
        this.bytesWritten+= b.length;
    }

    /**
     * The <code>write</code> method of <code>OutputStream</code> calls
     * the <code>write</code> method of the decorated Outputstream, but with
     * three arguments.  Simply calls <code>out.write(b, off, len)</code>.
     *
     * @param      b     the data.
     * @param      off   the start offset of the data.
     * @param      len   the number of bytes to write.
     * @exception  java.io.IOException  if an I/O error occurs.
     * @see        #write(byte[])
     * @see        java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Adds len, not b.length, since only that slice was written.
        this.bytesWritten+= len;
    }

    /**
     * Flush this <code>OutputStream</code>.  Delegates to decorated Outputstream.
     *
     * @exception  java.io.IOException  if an I/O error occurs.
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Closes this <code>OutputStream</code>.  Delegates to decorated Outputstream.
     *
     * @exception  java.io.IOException  if an I/O error occurs.
     */
    public void close() throws IOException {
        out.close();
    }
}
