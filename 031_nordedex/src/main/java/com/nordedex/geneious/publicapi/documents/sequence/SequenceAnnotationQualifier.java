package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.Intern;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class is a name/value pair.
 */
public final class SequenceAnnotationQualifier {
	public static final String GENETIC_CODE_NAME = "Genetic code";

	public static final String EXTRACTED_REGION_INTERVALS_NAME = "Extracted interval";

	public static final String EXTRACTED_REGION_ORIGINAL_CIRCULAR_SEQUENCE_LENGTH = "Original Circular Sequence Length";

	public static final String TRANSLATED_REGION_INTERVALS_NAME = "Translated interval";

	public static final String RECOGNITION_PATTERN = "Recognition pattern";

    public static final String EDITING_HISTORY_ORIGINAL_BASES = "Original Bases";

    /** Name of qualifier to be used for translation table number in the NCBI auto annotation format. */
    public static final String NCBI_TRANSL_TABLE = "transl_table";

    /** Name of the qualifier to be used for codon recognized at the first nucleotide in the NCBI auto annotation format. */
    public static final String NCBI_CODON_START = "codon_start";

    /** Name of qualifiers to be used for foreground color of an annotation interval. */
    public static final String COLOR = "Color";

	private final String name;

    private final String value;

	private static final Intern<String> nameInterner = new Intern<String>();

    /**
     * Qualifiers that start with this prefix are never shown
     */
    public static final String HIDDEN_PREFIX = ".hidden_";

    public static final String HIDDEN_QUALIFIER_FOR_ACTIVELY_LINKED_PARENTS = HIDDEN_PREFIX + "Parent";

    public static final String WEAK_REFERENCED_DOCUMENT_PREFIX = "referenceToDocument: ";

    public static final String STRONG_REFERENCED_DOCUMENT_PREFIX = "strongReferenceToDocument: ";

    public static final String REFERENCED_DOCUMENT_LABEL_PREFIX = " label: ";

    public SequenceAnnotationQualifier(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        // Names are interned so the many qualifiers sharing a name hold one String instance;
        // values are kept as given.
        this.name = nameInterner.intern(name);
        this.value = value;
    }

    public SequenceAnnotationQualifier(SequenceAnnotationQualifier original) {
        this(original.getName(), original.getValue());
    }

	/**
	 * Creates a <CODE>SequenceAnnotationQualifier</CODE> that references a document.
	 * 
	 * @param name
	 *                the name of this qualifier
	 * @param value
	 *                the URN of the referenced document
	 * @param strongRef
	 *                whether the reference is strong rather than weak
	 * @param label
	 *                optional label for the reference, may be null
	 */
	public SequenceAnnotationQualifier(String name, URN value, boolean strongRef, String label) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }if (value == null) {
            throw new IllegalArgumentException("urn must not be null");
        }
        // Unlike the other constructor, the name is stored without interning.
        this.name = name;
        String prefix = strongRef ? STRONG_REFERENCED_DOCUMENT_PREFIX : WEAK_REFERENCED_DOCUMENT_PREFIX;
        // Example: strongRef true, label "x" gives "strongReferenceToDocument: " + urn + " label:
        // x"; getDisplayedValue later splits on the label prefix.
        this.value = prefix + value + (label == null ? "" : REFERENCED_DOCUMENT_LABEL_PREFIX + label);
    }

	/**
	 * a printable string that displays the contents of this qualifier.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
        // Only return the first (arbitrary) 20 characters
		String valuePrintable = value;
		// The null check never fires from the constructors, since both reject a null value.
		if(valuePrintable != null && valuePrintable.length() > 20) {
			valuePrintable = valuePrintable.substring(0, 20) + "...";
		}
		return name + ": " + valuePrintable;
	}

	/**
	 * Returns the name field.
	 * 
	 * @return the name field.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value field.
	 * 
	 * @return the value field.
	 */
	public String getValue() {
		return value;
	}

    /**
     * Determines whether two <CODE>SequenceAnnotationQualifier</CODE>s are equal.
     * @param obj the object to compare with
     * @return @{code true} if all fields are respectively equals
     */
    @Override
    public boolean equals (Object obj) {
        if (!(obj instanceof SequenceAnnotationQualifier)) {
            return false;
        }
        SequenceAnnotationQualifier q = (SequenceAnnotationQualifier) obj;
		// Names are compared with equals rather than identity, because the URN constructor does
		// not intern.
		return q.getName().equals(name) && q.getValue().equals(value);
	}

    @Override
    public int hashCode() {
        // Consistent with equals: equal name and value give equal sums.
        return getName().hashCode() + getValue().hashCode();
    }

    /**
     * Field order here must match readFrom, name then value.
     */
    void writeTo(DataOutput output) throws IOException {
        DataInputOutputUtilities.writeUTF(output, name);
        DataInputOutputUtilities.writeUTF(output, value);
    }

    /**
     * Reads back through the checking constructor, so a stored name is interned again on load.
     */
    static SequenceAnnotationQualifier readFrom(DataInput input) throws IOException {
        String name = DataInputOutputUtilities.readUTF(input);
        String value = DataInputOutputUtilities.readUTF(input);
        return new SequenceAnnotationQualifier(name, value);
    }

    public boolean isHidden() {
        return name != null && name.startsWith(HIDDEN_PREFIX);
    }

    /**
     * Will return a formatted version of the qualifier value that can be displayed to the user.
     *
     * For example for "strongReferenceToDocument" qualifiers we will extract either the label or a default text for the anchor value.
     *
     * @param htmlEnabled If @{code true} will return an HTML formatted value.  Otherwise will return a plain text value.
     * @return The formatted version of the qualifier value.
     */
    public String getDisplayedValue(boolean htmlEnabled) {
        // The strong prefix is checked first; after the strong step rewrites the value, it no
        // longer starts with the weak prefix, so at most one step applies.
        String displayedValue = formatReference(value, STRONG_REFERENCED_DOCUMENT_PREFIX, htmlEnabled);
        return formatReference(displayedValue, WEAK_REFERENCED_DOCUMENT_PREFIX, htmlEnabled);
    }

    private static String formatReference(String displayedValue, String prefix, boolean htmlEnabled) {
        if(displayedValue.startsWith(prefix)) {
            String valueWithoutPrefix = displayedValue.substring(prefix.length());
            String anchor = "Go To Document";
            String urn = valueWithoutPrefix;
            // The first occurrence of " label: " splits urn from label, so a label may itself
            // contain that text.
            int labelIndex = valueWithoutPrefix.indexOf(REFERENCED_DOCUMENT_LABEL_PREFIX);
            // Index 0 means an empty urn; the label is then not split and the whole remainder is
            // used as the urn, with the default anchor.
            if(labelIndex > 0) {
                anchor = valueWithoutPrefix.substring(labelIndex + REFERENCED_DOCUMENT_LABEL_PREFIX.length());
                urn = valueWithoutPrefix.substring(0, labelIndex);
            }
            // Plain-text output shows only the anchor text; the urn appears only in the HTML link.
            displayedValue = htmlEnabled ? "<a href=\"" + escapeHtml(urn) + "\">" + escapeHtml(anchor) + "</a>" : anchor;
        }
        return displayedValue;
    }

    /**
     * Escapes the five characters significant in HTML text and quoted attribute values, so urn and
     * label cannot break the markup.
     */
    private static String escapeHtml(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
