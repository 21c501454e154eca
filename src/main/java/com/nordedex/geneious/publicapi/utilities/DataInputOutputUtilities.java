package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequenceImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Binary reading and writing of strings, boolean arrays and sequences on {@link DataInput} and
 * {@link DataOutput} streams.
 */
public class DataInputOutputUtilities {

    /**
     * Leading byte of a sequence written by {@link DefaultSequenceDocument#writeObject(DataOutput, ProgressListener)}.
     * Sequences written by {@link ImmutableSequence#writeObject(DataOutput, ProgressListener)} start with their own
     * header byte, which is never 0 or 2.
     */
    private static final byte DEFAULT_SEQUENCE_MARKER = 0;
    /**
     * Leading byte of any other sequence, which is written as an XML string.
     */
    private static final byte XML_SEQUENCE_MARKER = 2;

    private DataInputOutputUtilities() {
    }

    /**
     * Writes a string of any length as its UTF-8 byte count followed by the bytes; null is written as count -1.
     * Unlike {@link DataOutput#writeUTF(String)} there is no 64K limit.
     */
    public static void writeUTF(DataOutput out, String string) throws IOException {
        if (string == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Reads a string written by {@link #writeUTF(DataOutput, String)}.
     */
    public static String readUTF(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the first count values packed 8 to a byte, the first value in the lowest bit.
     *
     * @return the number of bytes written
     */
    public static int writeBooleans(DataOutput out, boolean[] values, int count) throws IOException {
        int byteCount = (count + 7) / 8;
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            int b = 0;
            for (int bit = 0; bit < 8; bit++) {
                int i = byteIndex * 8 + bit;
                if (i < count && values[i]) {
                    b |= 1 << bit;
                }
            }
            out.writeByte(b);
        }
        return byteCount;
    }

    /**
     * Reads count values written by {@link #writeBooleans(DataOutput, boolean[], int)} into the start of values.
     */
    public static void readBooleans(DataInput in, boolean[] values, int count) throws IOException {
        int byteCount = (count + 7) / 8;
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            int b = in.readUnsignedByte();
            for (int bit = 0; bit < 8; bit++) {
                int i = byteIndex * 8 + bit;
                if (i < count) {
                    values[i] = (b & (1 << bit)) != 0;
                }
            }
        }
    }

    /**
     * Writes a sequence so that {@link #readSequence(DataInput)} can read it back: standard default sequence
     * documents and immutable sequences in their own binary forms, any other sequence as XML.
     */
    public static void writeSequence(DataOutput out, SequenceDocument sequence, ProgressListener progressListener) throws IOException {
        if (progressListener == null) {
            progressListener = ProgressListener.EMPTY;
        }
        if (sequence instanceof DefaultSequenceDocument && ((DefaultSequenceDocument) sequence).isStandardImplementation()) {
            out.writeByte(DEFAULT_SEQUENCE_MARKER);
            ((DefaultSequenceDocument) sequence).writeObject(out, progressListener);
        } else if (sequence instanceof ImmutableSequence) {
            ((ImmutableSequence) sequence).writeObject(out, progressListener);
        } else {
            out.writeByte(XML_SEQUENCE_MARKER);
            writeUTF(out, StringUtilities.formatElement(XMLSerializer.classToXML("sequence", sequence, progressListener)));
        }
    }

    /**
     * Reads a sequence written by {@link #writeSequence(DataOutput, SequenceDocument, ProgressListener)}.
     */
    public static SequenceDocument readSequence(DataInput in) throws IOException {
        try {
            byte header = in.readByte();
            if (header == DEFAULT_SEQUENCE_MARKER) {
                return DefaultSequenceDocument.readObject(in);
            } else if (header == XML_SEQUENCE_MARKER) {
                Element element = new FastSaxBuilder().build(new StringReader(readUTF(in))).getRootElement();
                return (SequenceDocument) XMLSerializer.classFromXML(element);
            } else {
                return ImmutableSequenceImplementation.readObject(in, header);
            }
        } catch (XMLSerializationException e) {
            throw new IOException(e);
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }
}
