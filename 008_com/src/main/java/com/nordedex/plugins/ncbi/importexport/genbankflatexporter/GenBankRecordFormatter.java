package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.genbank.LocationFormatter;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.ReferenceEntry;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.DocumentInfo;

/**
 * This class handles formatting of the GenBank record to flat file format
 */
public class GenBankRecordFormatter {

    /**
     * System dependent line separator
     */
    protected static final String lineSeparator = System.getProperty("line.separator");

    DocumentInfo documentInfo;

    public GenBankRecordFormatter(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    /**

     * @see #ensurePeriod(String)
     * @return The ACCESSION line
     */
    public String formatAccession() {
        String line = "ACCESSION   ";
        String accession = documentInfo.getAccession();
        if (accession != null) {
            accession = ensurePeriod(accession);
            // ensurePeriod followed by dropping the last character removes one trailing period.
            // For example, "AB1." and "AB1" both become "AB1".
            line += accession.subSequence(0, accession.length() - 1);
        }
        // The trim removes the trailing spaces of the label when the accession is null.
        return line.trim();
    }

    /**
     * Returns formatted DEFINITION line with definition value as set on the document.  Definition is wrapped to max
     * 80 characters and indented as per GenBank's format.
     *
     * @return The formatted DEFINITION line.
     * */
    public String formatDefinition() {
        String definition = "DEFINITION  " + documentInfo.getDescription();
        definition = ensurePeriod(definition);
        //Add 12 to offset the length of LOCUS as subsequent lines are padded accordingly.
        return wrapText(definition, "LOCUS       ".length());
    }

    /**
     * @return the VERSION line
     */
    public String formatVersion() {
        String version = documentInfo.getAccessionVersion();
        // A version without a dot is dropped, which leaves a bare "VERSION" line.
        if(version == null || version.indexOf(".") == -1) {
            version = "";
        }
        return ("VERSION     " + version).trim();
    }

    /**

     * @see #ensurePeriod
     * @return the COMMENT line
     */
    public String formatComment() {
        String comment = documentInfo.getComment();
        if (comment == null) {
            return "";
        }
        comment = "COMMENT     " + comment;
        comment = ensurePeriod(comment);
        return wrapText(comment, "LOCUS       ".length()) + lineSeparator;
    }

    /**
     * Returns formatted SEGMENT line
     * @return Formatted SEGMENT line empty string if segment of DocumentInfo is null.
     */
    public String formatSegment() {
        String segment = documentInfo.getSegment();
        if (segment == null) {
            return "";
        }
        segment = "SEGMENT     " + segment;
        segment = ensurePeriod(segment);
        return wrapText(segment, "LOCUS       ".length()) + lineSeparator;
    }

    /**

     * @see #ensurePeriod
     * @return formatted Source line
     */
    public String formatSource() {
        String sourceString = "SOURCE      " + documentInfo.getSource();
        sourceString = ensurePeriod(sourceString);
        // SOURCE has any trailing period removed, while the taxonomy line keeps one.
        sourceString = sourceString.substring(0, sourceString.length() - 1) + lineSeparator;
        sourceString += "  ORGANISM  " + documentInfo.getOrganism() + lineSeparator;
        // The taxonomy line starts with 12 spaces so that it lines up under the values.
        String taxonomy = "            " + documentInfo.getTaxonomy();
        taxonomy = ensurePeriod(taxonomy);
        sourceString += wrapText(taxonomy, "LOCUS       ".length());
        return sourceString;
    }

    /**
     * @see Reference
     * @return The formatted REFERENCE lines of GenBank file
     */
    public String formatReferences() {
        List<ReferenceEntry> references = documentInfo.getReferences();

        StringBuilder out = new StringBuilder();
        for(ReferenceEntry reference : references) {
            out.append("REFERENCE   ").append(reference.number)
                    .append(reference.intervals.isEmpty() ? "" : "  " + "(" + (isProtein() ? "residues" : "bases") + " " + formatLocation(reference.intervals) + ")")
                    .append(lineSeparator);

            out.append(formatLabeledLine("  AUTHORS   ", reference.authors.isEmpty() ?
                    null : StringUtilities.join(", ", reference.authors)));

            for(Reference.StringField field : reference.fields.keySet()) {
                // Fields that have no flat-file name are not written.
                if(field.inFlat != null) {
                    out.append(formatLabeledLine(field.getPaddedFieldName(), reference.fields.get(field)));
                }
            }
        }

        return out.toString();
    }

    /**
     * @return True if this is a protein document
     */
    private boolean isProtein() {
        String moleculeType = documentInfo.getMoleculeType();
        // An empty molecule type counts as protein, so an unset type is written with "aa" units
        // and with a blank molecule column.
        List<String> proteinTypes = Arrays.asList("", "AA", "PEPTIDE");
        return proteinTypes.contains(moleculeType);
    }

    /**
     * Formats an interval as "2 to 124; 192 to 345"
     * @param intervals Intervals as a List of SequenceAnnotationInterval
     * @return Formatted string in NCBI reference format
     */
    private static String formatLocation(List<SequenceAnnotationInterval> intervals) {
        List<String> intervalStrings = new ArrayList<String>();
        for(SequenceAnnotationInterval interval : intervals) {
            intervalStrings.add("" + interval.getFrom() + " to " + interval.getTo());
        }
        return StringUtilities.join("; ", intervalStrings);
    }

    /**
     * @return origin line
     */
    public String formatOrigin() {
        // Contig exports leave out ORIGIN and the sequence, and write a CONTIG line in their
        // place.
        return documentInfo.isContigExport() ? "" : "ORIGIN      " + lineSeparator;
    }

    /**

     * @see #ensurePeriod
     * @return formatted KEYWORDS line
     */
    public String formatKeywords() {
        String allKeywords = "KEYWORDS    " + StringUtilities.join("; ", documentInfo.getKeywords());
        allKeywords = ensurePeriod(allKeywords);

        return wrapText(allKeywords, "LOCUS       ".length());
    }

    /**
     * Format the contig statement.  E.g. CONTIG      join(JXS01000000.1,JXS01029002.1)
     * @return  The contig statement
     * @throws GenBankDocumentException if the contig statement cannot be generated
     */
    public String formatContig() throws GenBankDocumentException {
        if(!documentInfo.isContigExport()) {
            return "";
        }
        StringBuilder contigLine = new StringBuilder("CONTIG      ");
        contigLine.append(wrapText(documentInfo.getContig(), "LOCUS       ".length()));
        contigLine.append(lineSeparator);
        return contigLine.toString();
    }

    /**
     * Formats the sequence lines for the genbank file
     * @return Formatted sequence lines
     */
    public String formatSequenceLines() {
        if(documentInfo.isContigExport()) {
            return "";
        }
        CharSequence sequence = documentInfo.getSequence();
        StringBuilder out = new StringBuilder();
        int end = sequence.length();
        int i = 0;

        while(i < end) {
            // Each line starts with the 1-based position of its first base, right-aligned in 9
            // columns.
            out.append(padField(i + 1, 9, true));

            // Print the next 60 characters
            int pos = i;
            // Up to six blocks of 10 lowercase characters go on each line, each block after a
            // space, and the last line may be shorter. For example, 65 bases give two lines that
            // start at 1 and 61.
            for(int w = 0; w < 6 && pos < end; ++w) {
                out.append(' ');
                int next = Math.min(10, end - pos); // Try to print plain characters in blocks of 10
                out.append(sequence.subSequence(pos, pos += next).toString().toLowerCase());
            }
            i += 60;
            out.append(lineSeparator);
        }

        return out.toString();
    }

    /**
     * Format the entire list of features
     * @return The formatted list of features.  Will always return atleast 1 line - the FEATURES  Location/Qualifiers line
     * @throws GenBankDocumentException If the feature location cannot be generated
     */
    public String formatFeatures() throws GenBankDocumentException {
        // Get all the features
        Map<SequenceAnnotation, String> annotations = documentInfo.getAnnotations();
        // Will alywas be atleast one line
        StringBuilder out = new StringBuilder("FEATURES             Location/Qualifiers");
        for(SequenceAnnotation annotation : annotations.keySet()) {
            String feature = formatFeature(annotation, annotations.get(annotation), documentInfo.getSummary());
            out.append(lineSeparator).append(feature);
        }
        return out.toString();
    }

	/**
	 * Formats a single feature. e.g.
     * <br/><br/>
     * <pre>
	 *     gene            7462..>8289
     *                     /gene="S"
	 *     CDS             join(<56..208,385..5748,5579..5735)
     *                     /colour="7 0 7"
     *                     /gene="SMCR"
     *                     /protein_id="CAJ20891.1"
     *                     /product="Smaug-related"
     *                     /transl_except=(pos:1455..1457,aa:TERM)
     *                     /note="unordered hits"
     *                     /note="agrF"
	 * </pre>
     * <br/>
     * Qualifiers are indented with 21 spaces in preparation for the location to fit
     * @param annotation The sequence annotation to write
     * @param colorHashString The color hash  to write
     * @param locationFormatter Generates the appropriate String for the location
	 * @return 		The string representation
	 */
	public String formatFeature(SequenceAnnotation annotation, String colorHashString, LocationFormatter locationFormatter) {
        StringBuilder firstLine = new StringBuilder("     ");
        // Feature keys have spaces turned into underscores and are padded or cut to 15 columns, so
        // the location starts at column 22.
        firstLine.append(padField(annotation.getType().replace(' ', '_'), 15, false));
        firstLine.append(' ');
        String locationString = locationFormatter.formatLocation(annotation, colorHashString);
        firstLine.append(locationString);
        // Length that each qualifier should be indented - 21 spaces
        int qualifierIndentSize = "                     ".length();
        // The first line of a feature may also be broken after a comma, because join locations can
        // have no spaces.
        StringBuilder out = new StringBuilder(wrapTextAt(firstLine.toString(), qualifierIndentSize, true));
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            String qualifierString = formatQualifier(qualifier);
            if(qualifierString == null) {
                continue;
            }
            out.append(lineSeparator);
            out.append(qualifierString);
        }
        return out.toString();
	}



    /**
     * Ensures text ends with a period.  If the last character is not a period, a period is appended
     * @param text The text to be formatted.
     * @return A formatted version of {@code text} such that the last character is a period.
     */
	private static String ensurePeriod(String text) {
		return text.endsWith(".") ? text : text + ".";
	}

    /**
     * Adds the label to the string and retuens a correctly formatted string
     * @param label The label.
     * @param stringValue The value.
     * @return a formatted version of the arguments.
     */
	private static String formatLabeledLine(String label, String stringValue) {
        return stringValue == null ? "" :
                wrapText(label + stringValue, "LOCUS       ".length()) + lineSeparator;
	}

    /**
     * Formats the qualifier such that the qualifier name is prepended with a '/' and the value is enclosed by
     * double quotes if it contains non-numeric characters.  Double quote characters in values are escaped by doubling
     * up on them. e.g. value: My special I like "pi", qualifier name: note will result in:
     *
     * <code>/note="My special I like ""pi"""</code>
     * @param q The qualifier to be formatted
     * @return A formatted string for the qualifier
     */
	private String formatQualifier(SequenceAnnotationQualifier q) {
        // The "Foreign Intervals" and "feature_location" qualifiers are never written out.
        if("Foreign Intervals".equals(q.getName())) {
            return null;
        }
		String name = q.getName();
		String value = q.getValue();
        // Make sure we indent correctly
        StringBuilder line = new StringBuilder("                     ");
        name = name.replace(' ', '_');
        line.append('/').append(name);

        // A null or empty value writes only the bare "/name".
        if(value != null && !"".equals(value)) {
            line.append('=').append(quoteIfText(value));
        }
        // Translations are cut at exactly 79 characters without looking for word breaks, because
        // amino-acid strings have no spaces.
        if ("translation".equals(name)) {
            return wrapTranslation(line.toString());
        }
        if ("feature_location".equals(name)) {
            return null;
        }
        return wrapText(line.toString(), "                     ".length());
	}

    private static String wrapTranslation(String text) {
        StringBuffer out = new StringBuffer();
        while (text.length() > 79) {
            out.append(text.substring(0, 79));
            if (text.length() == 79) {
                text = "";
            } else {
                out.append(lineSeparator);
                text = "                     " + text.substring(79);
            }
        }
        out.append(text);
        return out.toString();
    }

    /**
     * Surrounds with double quotes if {@code text} contains any non-numeric characters and escapes any double quotes
     * contained in the text by doubling them up.  If {@code text} contains only digits, it is returned unchanged.
     * @param text the text to quote.
     * @return a version of text which is appropriately escaped and enclosed by double quotes if necessary.
     */
    private static String quoteIfText(String text) {
        StringBuilder out = new StringBuilder();
        boolean needQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            // One non-digit character is enough to quote the whole value. An empty string stays
            // unquoted, but formatQualifier never passes one.
            if(!Character.isDigit(text.charAt(i))) {
                needQuotes = true;
                break;
            }
        }
        if(needQuotes) {
            out.append('"').append(text.replace("\"", "\"\"")).append('"');
        } else {
            out.append(text);
        }
        return out.toString();
    }

    protected static String wrapText(String in, int indent) {
        return wrapTextAt(in, indent, false);
    }

	/**
	 * Take a string and indent/format it to 80 character lines
     * Doesn't break in the middle of words
	 * @param in the text to wrap
	 * @param indent the number of spaces each continuation line is indented by
	 * @param indentAtComma if true, lines may also be broken after a comma
	 * @return the wrapped text
	 */
	protected static String wrapTextAt(String in, int indent, boolean indentAtComma) {
		StringBuilder indented = new StringBuilder();
		char[] indentCharArray = new char[indent];
		Arrays.fill(indentCharArray, ' ');
		String indentString = new String(indentCharArray);
        // All line breaks and tabs become spaces first, so the input is wrapped as a single line.
        String rest = in.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
		while(rest.length() > 79) {
			// Get in chunks of 79
			int cut = 79;
			// Find the next cut point (a whitespace character
			while(cut > indent && !isWhitespaceAt(rest, cut)) {
                if(indentAtComma && rest.charAt(cut - 1) == ',') {
                    break;
                }
				--cut;
			}
            // When there is no break point inside the indent, the cut moves forward to the next
            // whitespace but never past 79, so a long word is split hard at 79.
            if(cut == indent) { // Unable to find a whitespace cut point before the limit
                while(cut < rest.length() && cut < 79 && !isWhitespaceAt(rest, cut)) {
                    cut++;
                }
            }
			indented.append(rest.substring(0, cut));
			if(cut < rest.length()) {
                    indented.append(lineSeparator);
            }
			// If the character is whitespace - ignore it, else don't!
			// Also make sure that the end is > 0 for one more line
			if(cut < rest.length() - 1) {
				// The whitespace at the cut is dropped, and each continuation starts with indent
				// spaces.
				rest = indentString + rest.substring(cut + (isWhitespaceAt(rest, cut) ? 1 : 0));
			} else {
                rest = "";
            }
		}
		indented.append(rest);
		return indented.toString();
	}

    /**
     * @see String#charAt(int)
     * @return ''true' if the character {@code text} at {@code index} is whitespace.
     */
	private static boolean isWhitespaceAt(String text, int index) {
		return Character.isWhitespace(text.charAt(index));
	}

    /**
     * Pads 'in' so that it is 'length' characters long.  The contents of in are aligned to the left unless
     * alignRight is true in which case they are aligned to the right.
     * If in is too long then it will be truncated.
     * @param in    The object to pad.  Will be converted to a string using in.toString()
     * @param length    The length to pad up to
     * @param alignRight    If true, align in to the right.  If false, align to the left.
     * @return A padded string
     */
    static String padField(Object in, int length, boolean alignRight) {
        if(in == null) {
            char[] padArray = new char[length];
            Arrays.fill(padArray, ' ');
            return new String(padArray);
        }

        String inString = in.toString();
        if(inString.length() == length) {
            return inString;
        }
        else if(inString.length() > length) {
            // Values that are too long are cut: right-aligned values keep their end and
            // left-aligned values keep their start. For example, padField(1234567890, 9, true)
            // gives "234567890".
            return alignRight ? inString.substring(inString.length() - length) : inString.substring(0, length);
        }
        else {
            // Construct a string of spaces
            char[] paddingChars = new char[length - inString.length()];
            Arrays.fill(paddingChars, ' ');
            String padding = new String(paddingChars);

            return alignRight ? new StringBuilder(length).append(padding).append(inString).toString() :
                    new StringBuilder(length).append(inString).append(padding).toString();
        }
    }

	/**
	 * @return LOCUS line as formatted for a flat file.  Taking account what's field is protein and adding padding
	 * @throws GenBankDocumentException if the LOCUS line cannot be generated
	 */
	public String formatLocus() throws GenBankDocumentException {
		String molecule = documentInfo.getMoleculeType();

		boolean isDna = !isProtein();

        // Protein records have a blank molecule type column and use "aa" units.
        return formatLocusName(documentInfo.getName()) + ' ' + formatLength(documentInfo.getLength()) + ' ' + formatUnits(isDna) + ' ' +
                documentInfo.getStrandedness() + formatMoleculeType(isDna ? molecule : "") + "  " + formatTopology(documentInfo.getTopology()) + ' ' + formatDivision(documentInfo.getDivision()) + ' ' + formatDate(documentInfo.getModifiedDate());
	}

    /**
     * Gives flat file padded appropriately representation for the name of the document size the it should take 16
     * characters
     * @param name The field to format
     * @return    Formatted LOCUS name
     */
    private static String formatLocusName(String name) {
        // Spaces in the name become underscores so that the name stays one token, and names longer
        // than 16 characters are cut.
        return "LOCUS       " + padField(name.replace(' ', '_'), 16, false);
    }

    /**
     * Formats Integers to 11 place padded characters.
     * @param length The field to format
     * @return Formatted LOCUS length
     */
    private static String formatLength(int length) {
        return padField(length, 11, true);
    }

    /**
     * Places the date in capitals
     * @param date The field to format
     * @return Formatted LOCUS date
     */
    private static String formatDate(String date) {
        return date.toUpperCase();
    }

    /**
     * Formats the division string to 3 place padded character
     * @param division The string form of a division e.g. MAM, INV or a three character category representation
     * @return Formatted LOCUS division
     */
    private static String formatDivision(String division) {
        return padField(division, 3, false);
    }

    /**
     * Formats the topology string to 8 place padded character
     *
     * @param topology The topology e.g. linear
     * @return Formatted LOCUS topology
     */
    private static String formatTopology(String topology) {
        return padField(topology, 8, false);
    }

    /**
     * Pads molecule type to 6 characters
     * @param moleculeType The type of molecule
     * @return Formatted molecule type
     */
    private static String formatMoleculeType(String moleculeType) {
        return padField(moleculeType, 6, false);
    }

    /**
     * Return either 'bp' for a DNA documentsequence and 'aa' for a protein document
     * @param isDna True if the documentis dna
     * @return 'bp' if DNA else 'aa'
     */
    private static String formatUnits(boolean isDna) {
        return isDna ? "bp" : "aa";
    }
}
