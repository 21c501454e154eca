package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base for writers that render one record as GenBank flat-file sections, one abstract getter per
 * section, with shared helpers for wrapping, padding and formatting features.
 */
public abstract class AbstractFlatRecordWriter {

    protected static final Logger logger = Logger.getLogger(GenBankFlatExporter.class.getName());
    protected static final String lineSeparator = System.getProperty("line.separator");

    abstract boolean isCircular();

    abstract boolean hasContig();

    abstract String getAccessionLine();

    abstract String getDefinitionLine();

    abstract String getFeatureTable(boolean splitIntoJoinedFeatures) throws GenBankDocumentException;

    abstract String getLocusLine() throws GenBankDocumentException;

    abstract String getKeywordsLine();

    abstract String getOriginLine();

    abstract String getReferencesLine();

    abstract String getSequenceLines();

    abstract String getContigLine() throws GenBankDocumentException;

    abstract String getSourceLine();

    abstract String getCommentLine();

    abstract String getVersionLine();

    /**
     * Wraps a text string so that lines are broken before reaching 80 characters where possible.
     * This method is useful when preparing the text for writing into <code>GenBank</code> format,
     * which limits the line length.
     * <p>
     * Lines longer than 79 characters are broken, making sure we don't break in the middle of a
     * word. If a line does not contain any white space after the indent it is broken at the next
     * white space instead, or not at all. Each new line (when the text is broken) is inset by the
     * specified number of spaces.
     *
     * @param text   the text to be wrapped.
     * @param indent the number of spaces a new line created when breaking a line should be inset.
     * @return the wrapped text.
     */
    protected static String wrapText(String text, int indent) {
        StringBuilder stringBuilder = new StringBuilder();

        // the inset to exdent all the new-lines after the first one
        char[] indentArray = new char[indent];
        Arrays.fill(indentArray, ' ');
        String exdent = new String(indentArray);

        // All line breaks and tabs collapse to single spaces first, so the only breaks in the
        // result are the ones this method inserts.
        text = text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        // Collapsing ", " to "," and then expanding every "," to ", " gives each comma exactly one
        // space after it, which also gives the wrapper a break point after each comma.
        text = text.replace(", ", ",");
        text = text.replace(",", ", ");

        while (text.length() > 79) {
            // Index 79 is the 80th character, so a break found here leaves at most 79 characters
            // before the separator.
            int i = 79;

            // Scanning stops at the indent, so the inserted exdent is never treated as a break
            // point.
            while (i > indent && !Character.isWhitespace(text.charAt(i))) // move back
            {
                --i;
            }
            // No whitespace between the indent and column 79 means one long word, so the line is
            // broken after that word and is allowed to run past 79 characters.
            if (i == indent) // move forward
            {
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                    ++i;
                }
            }

            stringBuilder.append(text.substring(0, i));
            // When the forward scan reached the end of the text, nothing follows, so no separator
            // is written.
            if (i < text.length()) stringBuilder.append(lineSeparator);

            if (i < text.length() - 1) {
                // The whitespace character at i is dropped and replaced by the exdent. For
                // example, with indent 12 the next line starts with 12 spaces and then the rest of
                // the text.
                text = exdent + text.substring(i + 1);
            } else {
                text = "";
                break;
            }
        }
        stringBuilder.append(text);

        return stringBuilder.toString();
    }

    /**
     * Returns a string of exactly length characters: spaces for null, otherwise the text padded or
     * cut. Right-justified text keeps its last characters when cut and left-justified text keeps
     * its first, so a number keeps its low digits.
     */
    static String padField(Object field, int length, boolean rightJustify) {
        if (field == null) {
            char[] spaces = new char[length];
            Arrays.fill(spaces, ' ');
            return new String(spaces);
        }

        String text = field.toString();
        if (text.length() == length) {
            return text;
        } else if (text.length() > length) {
            if (rightJustify) {
                return text.substring(text.length() - length);
            } else {
                return text.substring(0, length);
            }
        }

        // Reached only when the text is shorter than length, so the array size is positive.
        char[] spaces = new char[length - text.length()];
        Arrays.fill(spaces, ' ');
        String spaceString = new String(spaces);

        if (rightJustify) {
            return new StringBuilder(length).append(spaceString).append(text).toString();
        } else {
            return new StringBuilder(length).append(text).append(spaceString).toString();
        }
    }


    /**
     * Formats the <code>SequenceAnnotation</code>, outputting it in <code>GenBank</code> format.
     * In particular, the annotation is converted to a string that begins with the (15 character)
     * feature name followed by the feature location and then the qualifiers, each qualifier
     * preceded by (21 spaces).
     *
     * @param annotation      the annotation to be converted to a string
     * @param groupedLocation the compound location passed to the interval parser.
     * @param intervalParser  used to determine the joined regions of a compound annotation.
     * @return A string representation of the annotation, as per <code>GenBank</code> format.
     * @throws GenBankDocumentException if the annotation cannot be written in <code>GenBank</code>
     *                                  format.
     */
    public String formatFeature(SequenceAnnotation annotation, String groupedLocation, GenBankIntervalParser intervalParser) throws GenBankDocumentException {
        // The layout is 5 spaces, a 15-character key and one space, so the location starts at
        // column 21, the same column as the qualifier indent. That is why wrapping uses 5 + 15 + 1
        // = 21.
        int leadingSpaces = 5;
        StringBuilder sb = new StringBuilder(" ".repeat(leadingSpaces));
        int fieldWidth = 15;
        // Spaces become underscores so that the key stays a single token inside its fixed-width
        // field.
        sb.append(padField(annotation.getType().replace(' ', '_'), fieldWidth, false));
        sb.append(' ');

        String ncbiFeatureLocation = intervalParser.getIntervalString(annotation, groupedLocation);
        sb.append(ncbiFeatureLocation);

        // The length of the leading string needs to take into account the NCBI feature above.
        StringBuilder buf = new StringBuilder(wrapText(sb.toString(), leadingSpaces + fieldWidth + 1));

        for (SequenceAnnotationQualifier qual : annotation.getQualifiers()) {
            String qualString = formatQualifier(qual);
            if (qualString != null) {
                buf.append(lineSeparator).append(qualString);
            }
        }
        return buf.toString();
    }

    /**
     * Converts a <code>GenBank</code> qualifier into its string representation, for example,
     * <code>/note=something something</code>, or <code>/translation=MEVASCIAVH</code>.
     *
     * @param qualifier the qualifier to be converted into its string representation
     * @return the string representation of the qualifier, or null for a feature_location qualifier
     */
    private String formatQualifier(SequenceAnnotationQualifier qualifier) {
        String qualifierName = qualifier.getName();
        String qualifierValue = qualifier.getValue();

        int leadingSpaces = 21;
        StringBuilder buf = new StringBuilder(" ".repeat(leadingSpaces));

        qualifierName = qualifierName.replace(' ', '_');
        buf.append('/').append(qualifierName);

        // An empty or null value gives a bare flag such as "/pseudo" with no "=".
        if (qualifierValue != null && !"".equals(qualifierValue)) {
            buf.append('=').append(quoteIfNeeded(qualifierValue));
        }

        // Translations are one long run of residues with no spaces, so they are cut at fixed
        // positions rather than at word boundaries.
        if ("translation".equals(qualifierName)) {
            return wrapQualifierText(buf.toString());
        } else if ("feature_location".equals(qualifierName)) {
            return null;
        } else {
            return wrapText(buf.toString(), leadingSpaces);
        }
    }

    // breaks the text every 79 characters, without looking for white space
    private static String wrapQualifierText(String toWrap) {
        StringBuffer wrapped = new StringBuffer();

        while (toWrap.length() > 79) {
            wrapped.append(toWrap.substring(0, 79));
            if (toWrap.length() == 79) {
                toWrap = "";
                break;
            }

            wrapped.append(lineSeparator);
            // The 21 spaces line continuation lines up with the qualifier indent used in
            // formatQualifier.
            toWrap = "                     " + toWrap.substring(79);
        }
        wrapped.append(toWrap);

        return wrapped.toString();
    }

    /*
     * Places quotes around text if required by the GenBank format.
     */
    private static String quoteIfNeeded(final String value) {
        StringBuilder buf = new StringBuilder();
        boolean isText = false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                isText = true;
                break;
            }
        }
        if (isText) {
            buf.append('"').append(value.replace("\"", "\"\"")).append('"');
        } else buf.append(value);
        return buf.toString();
    }

    /**
     * A feature that cannot be formatted is logged and left out, so one bad annotation never stops
     * the rest of the table. The order follows the map's key iteration, and groupedByFeatureType
     * is not used here.
     */
    String formatFeatures(Map<SequenceAnnotation, String> annotationsToCompoundLocation, GenBankIntervalParser parser, boolean groupedByFeatureType) {
        StringBuilder featuresString = new StringBuilder("FEATURES             Location/Qualifiers");

        for (SequenceAnnotation annotation : annotationsToCompoundLocation.keySet()) {
            try {
                String annotationString = formatFeature(annotation, annotationsToCompoundLocation.get(annotation), parser);
                featuresString.append(lineSeparator);
                featuresString.append(annotationString);
            } catch (GenBankDocumentException e) {
                logger.warning(e.getMessage() + lineSeparator + ErrorUtilities.getStackTraceOnly(e));
            }
        }

        return featuresString.toString();
    }

}
