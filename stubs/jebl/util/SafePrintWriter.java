// Stand-in for jebl.util.SafePrintWriter (JEBL; Debian's libjebl2-java lacks it, and no registry serves it).
package jebl.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * A print writer whose methods throw the IOException of the writer below instead of swallowing it as
 * {@link java.io.PrintWriter} does.
 */
public class SafePrintWriter extends Writer {
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private final Writer out;

    public SafePrintWriter(Writer out) {
        super(out);
        this.out = out;
    }

    /** Writes to the stream in the platform's default charset. */
    public SafePrintWriter(OutputStream out) {
        this(new BufferedWriter(new OutputStreamWriter(out)));
    }

    /** Writes to (and replaces) the file in the platform's default charset. */
    public SafePrintWriter(File file) throws IOException {
        this(new BufferedWriter(new FileWriter(file)));
    }

    @Override
    public void write(char[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    @Override
    public void write(int c) throws IOException {
        out.write(c);
    }

    @Override
    public void write(String s, int offset, int length) throws IOException {
        out.write(s, offset, length);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public void print(String s) throws IOException {
        write(String.valueOf(s));
    }

    public void print(Object o) throws IOException {
        write(String.valueOf(o));
    }

    public void print(char[] chars) throws IOException {
        write(chars);
    }

    public void print(char c) throws IOException {
        write(c);
    }

    public void print(boolean b) throws IOException {
        write(String.valueOf(b));
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void println() throws IOException {
        write(LINE_SEPARATOR);
    }

    public void println(String s) throws IOException {
        print(s);
        println();
    }

    public void println(Object o) throws IOException {
        print(o);
        println();
    }

    public void println(char[] chars) throws IOException {
        print(chars);
        println();
    }

    public void println(char c) throws IOException {
        print(c);
        println();
    }

    public void println(boolean b) throws IOException {
        print(b);
        println();
    }

    public void println(int i) throws IOException {
        print(i);
        println();
    }

    public void println(long l) throws IOException {
        print(l);
        println();
    }

    public void println(float f) throws IOException {
        print(f);
        println();
    }

    public void println(double d) throws IOException {
        print(d);
        println();
    }

    /** Writes the arguments formatted as {@link String#format(String, Object...)} does. */
    public SafePrintWriter printf(String format, Object... args) throws IOException {
        write(String.format(Locale.getDefault(Locale.Category.FORMAT), format, args));
        return this;
    }
}
