/*
 * Holds an immutable name and value pair for a sequence annotation, rejecting null for either
 * part. Names pass through a static intern pool, while values are kept as given. Values that start
 * with an html tag can be shown with their tags stripped. The write and read methods store the
 * pair as two UTF strings, name first, so both must keep that order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.Intern;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p/>
 * Use {@link SequenceAnnotationQualifier#SequenceAnnotationQualifier(String, String)} to construct.
 */
public final class SequenceAnnotationQualifier {

    public static final String GENETIC_CODE_NAME = "Genetic code";
    public static final String EXTRACTED_REGION_INTERVALS_NAME = "Extracted interval";
    public static final String EXTRACTED_REGION_ORIGINAL_CIRCULAR_SEQUENCE_LENGTH = "Original Circular Sequence Length";
    public static final String TRANSLATED_REGION_INTERVALS_NAME = "Translated interval";
    public static final String RECOGNITION_PATTERN = "Recognition pattern";
    public static final String EDITING_HISTORY_ORIGINAL_BASES = "Original Bases";
    public static final String NCBI_TRANSL_TABLE = "transl_table";

    /**
     * The prefix used for 'hidden' annotations.
     */
    public static final String HIDDEN_PREFIX = ".hidden_";

    private final String name;
    private final String value;

    /**
     * Shared by every instance; the constructor routes each name through it.
     */
    private static final Intern<String> internPool = new Intern<String>();

    public SequenceAnnotationQualifier(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        // Only the name is interned; the value is stored exactly as passed.
        this.name = internPool.intern(name);
        this.value = value;
    }

    public SequenceAnnotationQualifier(SequenceAnnotationQualifier copy) {
        this(copy.getName(), copy.getValue());
    }

    public String toString() {
        String shortValue = value;
        // The value is never null after construction; for example, a 25-character value prints its
        // first 20 characters followed by "...".
        if (shortValue != null && shortValue.length() > 20) {
            shortValue = shortValue.substring(0, 20) + "...";
        }
        return name+": "+shortValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return true if the value is HTML, i.e. it starts with "&lt;html&gt;" (any case)
     */
    public boolean isValueHtml() {
        // The match ignores case over the first six characters, so "<HTML>x" counts; a value
        // shorter than six characters gives false.
        return value.regionMatches(true, 0, "<html>", 0, 6);
    }

    /**
     * The value as shown to the user: unchanged when html is true or the value is plain text,
     * else an HTML value with its tags removed.
     */
    public String getDisplayedValue(boolean html) {
        if (html || !isValueHtml()) {
            return value;
        }
        // Each run from '<' to the next '>' is removed, so "<html><b>Hi</b>" becomes "Hi".
        return value.replaceAll("<[^>]*>", "");
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SequenceAnnotationQualifier)) {
            return false;
        }
        SequenceAnnotationQualifier other = (SequenceAnnotationQualifier)obj;

        // Both fields are non-null by construction, so no null checks are needed here.
        return other.getName().equals(name) && other.getValue().equals(value);
    }

    public int hashCode() {
        // Summing both hashes keeps equal qualifiers hashing alike, as equals requires.
        return getName().hashCode()+getValue().hashCode();
    }

    void write(DataOutput out) throws IOException {
        DataInputOutputUtilities.writeUTF(out, name);
        DataInputOutputUtilities.writeUTF(out, value);
    }

    static SequenceAnnotationQualifier read(DataInput in) throws IOException {
        String nam = DataInputOutputUtilities.readUTF(in);
        String val = DataInputOutputUtilities.readUTF(in);
        // Going through the constructor re-applies the null checks and name interning to stored
        // data.
        SequenceAnnotationQualifier q = new SequenceAnnotationQualifier(nam, val);
        return q;
    }
}
