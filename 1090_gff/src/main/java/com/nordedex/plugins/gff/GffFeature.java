/*
 * Holds the nine columns of one GFF feature line and converts between them and sequence
 * annotations. On import, a parsed feature goes through toSequenceAnnotation, which validates text
 * as XML character data and maps strand, score, frame and attributes onto an annotation. On
 * export, fromAnnotations builds one feature per interval of each annotation, and toGffLine
 * renders each as a tab-separated line; the strict flag limits attribute names to legal
 * identifiers. The feature type is passed through NameMapper when the object is built. Sentinel
 * values mark empty columns: score 0.0, frame -1, and an end of Integer.MAX_VALUE for an open end.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportConstants;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Verifier;

/**
 * data structure holding, and converter to/from, sequence annotations corresponding to lines of a GFF file
 */
public class GffFeature {
    /**
     * Each constant carries its GFF strand-column symbol, and toString returns it, so toGffLine
     * can concatenate the strand directly.
     */
    enum Strand {
        PLUS("+"),
        MINUS("-"),
        NONE(".");

        private String string;

        Strand(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    private String seqName;
    private String name;
    private String source;
    private String type;
    private int start;
    private int end;
    /**
     * 0.0 means no score: it is written as "." and not turned into a qualifier.
     */
    private double score;
    private Strand strand;
    /**
     * -1 means no frame; 0..2 are real frames.
     */
    private int frame;

    /** name, value pairs*/
    List<String[]> attributes;
    /**
     * Set by the line parser when the name came from a "name" attribute; exported features always
     * pass false.
     */
    private boolean hasNameAttribute;

    boolean hasNameAttribute() {
        return hasNameAttribute;
    }

    GffFeature(String seqName, String name, String source, String type, int start, int end, double score, Strand strand, int frame, List<String[]> attributes, boolean hasNameAttribute) throws IOException {
        this.seqName = seqName;
        this.name = name;
        this.source = source;
        // getType returns the resolved alias, not the raw column text; the lookup can throw
        // IOException, which is why the constructor declares it.
        this.type = resolveAlias(type);
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.frame = frame;
        this.attributes = attributes;
        this.hasNameAttribute = hasNameAttribute;
    }

    public String getName() {
        return name;
    }

    public String getSeqName() {
        return seqName;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public double getScore() {
        return score;
    }

    public Strand getStrand() {
        return strand;
    }

    public int getFrame() {
        return frame;
    }

    public List<String[]> getAttributes() {
        return attributes;
    }

    /**
     * Columns 1 to 9 come out in GFF order. Score 0.0 and frame -1 both become ".". For example,
     * name "BRCA1", type "gene", lax mode and one ID pair give "...\tName=BRCA1;ID=g1".
     */
    public String toGffLine(boolean strict) {
        String line = seqName
                + "\t" + source
                + "\t" + type
                + "\t" + start
                + "\t" + end
                + "\t" + formatValue(score)
                + "\t" + strand
                + "\t" + formatValue(frame)
                + "\t";

        String attributesString = getAttributesString(strict);

        String featureName = getName();
        // A name equal to the type is not written, since import uses the type as the name when no
        // Name attribute exists; repeating it would add a redundant Name attribute.
        if(featureName != null && !featureName.equals(type)) {
            line += "Name=" + (strict ? toGffIdentifier(featureName, true) : featureName);
            // The separator is added only when attributes follow, so the line never ends in ";".
            if(attributesString.length() > 0) {
                line += ";";
            }
        }

        line += attributesString;

        return line;
    }

    /**
     * The only attribute names kept in strict mode; matching is case-sensitive.
     */
    private static final List<String> RESERVED_ATTRIBUTE_NAMES =
            Arrays.asList("ID", "Name", "Alias",
                    "Parent", "Target", "Gap", "Derives_from", "Note", "Dbxref", "Ontology_term", "Is_circular");

    /**
     * Lax mode keeps every pair, while strict mode drops any pair whose name is not reserved. For
     * example, strict with {ID,g1} and {color,red} gives "ID=g1". Values are written unchanged.
     */
    private String getAttributesString(boolean strict) {
        List<String> attributes1 = new ArrayList<String>();
        for (String[] pair : attributes) {
            if (!strict || RESERVED_ATTRIBUTE_NAMES.contains(pair[0])) {
                attributes1.add(pair[0] + "=" + pair[1]);
            }
        }

        return StringUtilities.join(";", attributes1);
    }

    /** used to print out GFF file fields.  Nulls, zero doubles and integers of -1 are written as ".".  Other
     * objects are printed using toString().
     * @param value value to format
     * @return "." or the String representation of value
     */
    private static String formatValue(Object value) {
        if(value == null) {
            return ".";
        }
        // The score and frame arrive autoboxed as Double and Integer, which is what lets these
        // instanceof checks recognise the empty-column sentinels.
        if(value instanceof Double && ((Double)value).doubleValue() == 0.0) {
            return ".";
        }
        if(value instanceof Integer && ((Integer)value).intValue() == -1) {
            return ".";
        }
        return value.toString();
    }

    /**
     * IllegalArgumentException from validation, or from building the annotation, is rethrown as
     * DocumentImportException with the same message.
     */
    public static SequenceAnnotation toSequenceAnnotation(GffFeature feature, SequenceAnnotationInterval region, int seqLength) throws DocumentImportException {
        try {
            return buildAnnotation(feature, region, seqLength);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static SequenceAnnotation buildAnnotation(GffFeature feature, SequenceAnnotationInterval region, int seqLength) throws IllegalArgumentException {

        // first: retrieve information
        String type = feature.getType();

        {
            // the type must be legal XML character data
            String problem = Verifier.checkCharacterData(type);
            // Verifier.checkCharacterData returns null for legal XML text and a description of the
            // problem otherwise; that description becomes the exception message.
            if (problem != null) {
                throw new IllegalArgumentException(problem);
            }
        }

        // With no Name attribute, the annotation is named after its type.
        String name = feature.getName() != null ? feature.getName() : feature.getType();
        SequenceAnnotation annotation;

        annotation = new SequenceAnnotation(name, type);

        SequenceAnnotationInterval.Direction strand;
        switch (feature.getStrand()) {
            case PLUS:
                strand = SequenceAnnotationInterval.Direction.leftToRight;
                break;
            case MINUS:
                strand = SequenceAnnotationInterval.Direction.rightToLeft;
            break;
            default:
                strand = SequenceAnnotationInterval.Direction.none;
            break;
        }

        int offset = 0;
        if (region != null) {
            // With a region, coordinates become relative to it: region minimum 101 gives offset
            // 100, so a feature at 150..160 becomes interval 50..60. With a null region they stay
            // unchanged.
            offset = region.getMinimumIndex() - 1;
        }

        int end = feature.getEnd();
        // The line parser stores a "." end column as Integer.MAX_VALUE, which means the feature
        // runs to the end of the sequence; with seqLength 5000 the end becomes 5000.
        if (end == Integer.MAX_VALUE) {
            end = seqLength;
        }
        annotation.addInterval(feature.getStart() - offset, end - offset, strand);

        String source = feature.getSource();
        // An illegal or "." source is dropped quietly, whereas an illegal type or attribute aborts
        // the whole annotation.
        if (Verifier.checkCharacterData(source) == null && !".".equals(source)) {
            annotation.setQualifier("Source", source);
        }

        // Zero doubles as "no score", so a real score of exactly 0 is not stored.
        if (feature.getScore() != 0) {
            annotation.addQualifier("Score", "" + feature.getScore());
        }
        // GFF frame 0..2 becomes 1-based codon_start 1..3 (frame 2 gives "3"); frame -1 adds
        // nothing.
        if (feature.getFrame() >= 0) {
            annotation.addQualifier("codon_start", "" + (feature.getFrame() + 1));
        }

        // Each name and value is checked, and the first illegal one throws, so no partial
        // annotation is returned.
        for (String[] pair : feature.getAttributes()) {
            String attributeName = pair[0];
            String s = Verifier.checkCharacterData(attributeName);
            if (s != null) {
                throw new IllegalArgumentException(s);
            }
            String attributeValue = pair[1];
            s = Verifier.checkCharacterData(attributeValue);
            if (s != null) {
                throw new IllegalArgumentException(s);
            }
            annotation.addQualifier(attributeName, attributeValue);
        }

        return annotation;
    }

    /**
     * Flattens the per-annotation lists; an annotation with only between-bases intervals adds
     * nothing.
     */
    public static List<GffFeature> fromAnnotations(Iterable<SequenceAnnotation> annotations, String seqName, boolean strict) throws IOException {
        ArrayList<GffFeature> features = new ArrayList<GffFeature>();
        for (SequenceAnnotation annotation : annotations) {
            features.addAll(fromAnnotation(seqName, annotation, strict));
        }
        return features;
    }

    /**
     * builds a list of lines to be exported based on the supplied sequence annotation.
     * @param seqName name of the sequence
     * @param annotation annotation to be converted
     * @return one feature for every interval of the annotation that is not between bases
     * @throws IOException if there is an IO error
     */
    private static List<GffFeature> fromAnnotation(String seqName, SequenceAnnotation annotation, boolean strict) throws IOException {
        List<GffFeature> lines = new ArrayList<GffFeature>();
        String source = "Geneious";
        // An empty qualifier value counts as absent, leaving the default source.
        if(!annotation.getQualifierValue("Source").equals("")) {
            source = annotation.getQualifierValue("Source");
        }
        String type = annotation.getType();
        // A missing or unparseable Score stays 0.0, which toGffLine writes as ".".
        Double score = 0.0;
        if (!annotation.getQualifierValue("Score").equals("")) {
            try {
                score = Double.parseDouble(annotation.getQualifierValue("Score"));
            } catch (NumberFormatException e) {
                //score property will not be set
            }

        }
        // -1 means no frame, written as "."; the value is read from the "Frame" qualifier.
        int frame = -1;
        String codonStartString = annotation.getQualifierValue("Frame");
        if (!codonStartString.equals("")) {
            try {
                frame = Integer.parseInt(codonStartString);
            } catch (NumberFormatException e) {
                //frame property will not be set
            }
        }

        List<String[]> attributePairs = new ArrayList<String[]>();

        boolean hasId = false;
        // These three qualifiers already fill fixed columns, so they are not repeated as
        // attributes.
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("Score") ||
                    qualifier.getName().equals("Frame") ||
                    qualifier.getName().equals("Source"))
            {
                continue;
            }
            String value = qualifier.getValue();
            String name = qualifier.getName();

            // Internal parent and ID qualifier names map to GFF "Parent" and "ID". Only other
            // names are sanitised in strict mode, so these two keep their GFF spelling.
            if (AnnotationImportConstants.PARENT_QUALIFIER.equals(name)) {
                name = "Parent";
            } else if(AnnotationImportConstants.ID_QUALIFIER.equals(name)) {
                name = "ID";
                hasId = true;
            } else if( strict ) {
                name = toGffIdentifier(name, true);
            }
            // Values containing spaces are quoted; the line parser strips such quotes again on
            // import when the value is longer than 2 characters.
            if(value.indexOf(' ') >= 0) {
                value = "\"" + value + "\"";
            }

            // can't have a semicolon in a value

            //todo: should resolve this sensibly, perhaps using URL style value escaping
            value = value.replace(";", "");
            // ";" separates attributes on the line, so "a;b" is stored as "ab".
            attributePairs.add(new String[]{ name, value });
        }
        // Without an ID qualifier a new ID is generated once per annotation; all of its interval
        // features share it through the shared list.
        if (!hasId) {
            attributePairs.add(new String[] { "ID", AnnotationImportConstants.ID_GENERATOR.newId() });
        }

        // one line of output for every interval of the feature
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Intervals between bases have no base range to write, so they produce no line.
            if(interval.isBetweenBases()) {
                continue;
            }
            // NONE stays the default for any direction other than the two handled below.
            GffFeature.Strand anno_strand = GffFeature.Strand.NONE;
            switch(interval.getDirection()) {
                case leftToRight:
                    anno_strand = GffFeature.Strand.PLUS;
                    break;
                case rightToLeft:
                    anno_strand = GffFeature.Strand.MINUS;
            }
            GffFeature gffLine = new GffFeature(
                    seqName,
                    annotation.getName(),
                    source,
                    type,
                    interval.getMinimumIndex(),
                    interval.getMaximumIndex(),
                    score,
                    anno_strand,
                    frame,
                    attributePairs,
                    false
            );
            lines.add(gffLine);
        }

        return lines;
    }

    /**
     * An identifier that is already legal (a letter, then letters, digits or underscores) is
     * returned unchanged. Otherwise, symbols other than letters, digits, underscore and space are
     * removed, and strict mode returns that text. In lax mode, spaces become underscores and
     * leading digits or underscores are stripped: "3' UTR" becomes "3 UTR", then "3_UTR", then
     * "UTR". An all-digit name such as "123" ends up as "".
     */
    public static String toGffIdentifier(String name, boolean strict) {
        if(name.matches("^[A-Za-z][A-Za-z0-9_]*")) {
            return name;
        }
        String withoutSymbols = name.replaceAll("[^A-Za-z0-9_ ]", "");
        if (strict) {
            return withoutSymbols;
        }

        String withoutSpaces = withoutSymbols.replaceAll(" ", "_");
        String s = withoutSpaces;

        // don't allow digits or just "_" at the start
        while (s.matches("^[0-9_]\\S*")) {
            s = s.substring(1);
        }
        return s;
    }

    // todo: methods for handling GFF aliases and denotation shortcuts (e.g. UTR)

    private static String resolveAlias(String type) throws IOException {
        // NameMapper returns null for a type with no alias, and the type is then kept as given.
        String resolved = NameMapper.lookup(type);
        return resolved != null ? resolved : type;
    }
}
