/*
 * Parses GFF feature lines into feature objects, converts features to sequence annotations and
 * back, and writes them out as tab-separated lines. parseLine strips a trailing comment, splits
 * the columns, orders the coordinates and reads score, strand, frame and the semicolon-separated
 * attributes. toAnnotation turns one feature into an annotation with a single interval, shifted by
 * an offset looked up per sequence name. fromAnnotations goes the other way, producing one feature
 * per interval that is not between bases. Score 0 and frame -1 stand for GFF's "." placeholder in
 * both directions.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Verifier;

public class GffFeature {
    /**
     * The constructor string is the GFF strand character, which toString returns so the feature
     * line can print the enum directly.
     */
    static enum Strand {
        PLUS("+"), MINUS("-"), NONE(".");
        private String string;
        Strand(String s) {
            string = s;
        }
        public String toString() {
            return string;
        }
    }

    private String sequenceName;
    private String name;
    private String source;
    private String type;
    private int start;
    private int end;
    private double score;
    private Strand strand;
    private int frame;
    /**
     * Package-visible and returned as-is by getAttributes; features built by fromAnnotation from
     * one annotation all share the same map instance.
     */
    Map<String, String> attributes;

    /**
     * Throws DocumentImportException on a short line, a non-numeric range, score or frame, an
     * unknown strand symbol or a sequence name with characters that are not legal XML character
     * data.
     */
    public static GffFeature parseLine(String line) throws DocumentImportException {
        Map<String, String> attributes = new HashMap<String, String>();

        // Everything from the first '#' onward is dropped, including a '#' inside an attribute
        // value.
        if(line.indexOf("#") >= 0) {
            line = line.substring(0, line.indexOf("#"));
        }

        String[] columns = splitColumns(line);

        // Only eight columns are required; the ninth (attributes) is optional.
        if(columns.length < 8) {
            throw new DocumentImportException("The line " + line +
                    " is not a valid GFF feature line.  It contains fewer than 8 tab-delimited elements.");
        }

        int start;
        int end;
        try {
            int num1 = Integer.parseInt(columns[3]);
            int num2 = Integer.parseInt(columns[4]);
            // The two coordinates may come in either order; "500" and "100" give start 100 and end
            // 500.
            start = Math.min(num1, num2);
            end = Math.max(num1, num2);
        } catch(NumberFormatException e) {
            throw new DocumentImportException("Error parsing feature range \"" + columns[3] + "\", \"" + columns[4] +
                    "\".  Expected: A number.  Found: A free man.");
        }

        double score = 0;
        String scoreString = columns[5].trim();
        try {
            // "." is stored as 0, which formatValue and toAnnotation later treat as no score.
            if(scoreString.equals(".")) {
                score = 0;
            } else {
                score =  Double.parseDouble(columns[5]);
            }
        } catch(NumberFormatException e) {
            throw new DocumentImportException("Error parsing score: \"" + scoreString +
                    "\".  Expected: A number.  Found: A free man.");
        }

        Strand strand;
        String strandString = columns[6].trim();
        if("+".equals(strandString)) {
            strand = Strand.PLUS;
        } else if("-".equals(strandString)) {
            strand = Strand.MINUS;
        } else if(".".equals(strandString)) {
            strand = Strand.NONE;
        } else {
            throw new DocumentImportException("Error parsing the strand.  Found \"" + columns[6] +
                    "\".  Expected '+', '-', or '.'.");
        }

        // -1 marks "no frame"; any other integer is accepted as given.
        int frame = -1;
        String frameString = columns[7].trim();
        try {
            if(".".equals(frameString)) {
                frame = -1;
            } else {
                frame = Integer.parseInt(frameString);
            }
        } catch(NumberFormatException e) {
            throw new DocumentImportException("Error parsing \"" + frameString + "\".  Expected: A number.");
        }

        String name = null;
        if(columns.length >= 9) {
            // Each tuple is split at its first space if there is one after position 0, otherwise
            // at its first '='. So `gene_id "abc"` gives key gene_id and value abc, and `ID=g1`
            // gives key ID and value g1. A tuple with no separator after its first character is
            // skipped.
            String[] attributeTuples = columns[8].split(";");
            for(String attributeTuple : attributeTuples) {
                attributeTuple = attributeTuple.trim();
                int space = -1;
                if(attributeTuple.indexOf(" ") > 0) {
                    space = attributeTuple.indexOf(" ");
                }
                else if(attributeTuple.indexOf("=") > 0) {
                    space = attributeTuple.indexOf("=");
                }
                if(space > 0) {
                    String key = attributeTuple.substring(0, space);
                    String value = attributeTuple.substring(space+1);
                    // Quotes are removed only when the value is longer than two characters, so
                    // `""` stays as two quote characters.
                    if(value.length() > 2 && value.charAt(0) == '\"' && value.charAt(value.length()-1) == '\"') {
                        value = value.substring(1, value.length()-1);
                    }
                    // A repeated key overwrites the earlier value. The name is taken from
                    // whichever key matches "name" case-insensitively last.
                    attributes.put(key, value);
                    if("name".equals(key.toLowerCase())) {
                        name = value;
                    }
                }
            }
        }

        // Verifier returns an error message for characters not allowed in XML character data, or
        // null when the text is acceptable.
        if(Verifier.checkCharacterData(columns[0]) != null) {
            throw new DocumentImportException("The sequence name \"" + columns[0] + "\" contains invalid characters");
        }
        return new GffFeature(columns[0], name, columns[1], columns[2], start, end, score, strand, frame, attributes);
    }

    /**
     * Tabs take priority. A line without any tab is split on runs of two or more whitespace
     * characters, so single spaces inside a column survive. String.split drops trailing empty
     * strings, so empty final columns do not count toward the eight.
     */
    static String[] splitColumns(String line) {
        String[] columns;
        if(line.indexOf("\t") >= 0) {
            columns = line.split("\\t");
        } else {
            columns = line.split("\\s{2,}");
        }
        return columns;
    }

    private GffFeature(String sequenceName, String name, String source, String type,
                           int start, int end, double score, Strand strand, int frame, Map<String, String> attributes) {
        this.sequenceName = sequenceName;
        this.name = name;
        this.source = source;
        this.type = type;
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.frame = frame;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getSequenceName() {
        return sequenceName;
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

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * The name, when present, is written first as a "Name" pair. The attributes follow in map
     * iteration order, joined by " ; ".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(sequenceName + "\t");
        sb.append(source + "\t");
        sb.append(type + "\t");
        sb.append(start + "\t");
        sb.append(end + "\t");
        sb.append(formatValue(score) + "\t");
        sb.append(strand + "\t");
        sb.append(formatValue(frame) + "\t");
        if(getName() != null) {
            // The name is sanitised like a qualifier name, so "my gene" is written as "my_gene".
            sb.append("Name " + toValidQualifierName(getName()));
            if(attributes.size() > 0) {
                sb.append(" ; ");
            }
        }
        for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            sb.append(entry.getKey() + " " + entry.getValue());
            if(it.hasNext()) {
                sb.append(" ; ");
            }
        }

        return sb.toString();
    }

    /**
     * score and frame arrive boxed as Double and Integer. A Double of 0.0, an Integer of -1 and
     * null are all written as the GFF placeholder ".".
     */
    private static String formatValue(Object value) {
        if(value == null) {
            return ".";
        }
        if((value instanceof Double) && ((Double)value) == 0.0) {
            return ".";
        }
        if((value instanceof Integer) && ((Integer)value) == -1) {
            return ".";
        }
        return value.toString();
    }

    /**
     * @param gff the GFF feature to convert to an annotation
     * @param sequenceToAnnotate
     * @return An annotation representing the same data as the given GffFeature
     * @throws IllegalArgumentException if any Strings in the GffFeature contain illegal characters according to
     *                                  {@link org.jdom.Verifier#checkCharacterData(String)}.
     */
    public static SequenceAnnotation toAnnotation(GffFeature gff, Map<String, SequenceAnnotationInterval> sequenceToAnnotate) throws IllegalArgumentException {
        // The type, the source and every attribute key and value are each checked with Verifier.
        // The first failure throws, carrying Verifier's message.
        String error = Verifier.checkCharacterData(gff.getType());
        if(error != null) {
            throw new IllegalArgumentException(error);
        }
        // The annotation name falls back to the feature type when no name attribute was parsed.
        SequenceAnnotation annotation = new SequenceAnnotation(gff.getName() != null ? gff.getName() : gff.getType(),
                                                               gff.getType());
        SequenceAnnotationInterval.Direction direction;
        switch (gff.getStrand()) {
            case PLUS:
                direction = SequenceAnnotationInterval.Direction.leftToRight;
                break;
            case MINUS:
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
                break;
            default:
                direction = SequenceAnnotationInterval.Direction.none;
                break;
        }
        // Coordinates are shifted by the minimum index of the interval registered under this
        // sequence name. A start of 150 with minimum index 100 becomes 50. Unknown names are left
        // unshifted.
        int offset = 0;
        if(sequenceToAnnotate.get(gff.getSequenceName()) != null) {
            offset = sequenceToAnnotate.get(gff.getSequenceName()).getMinimumIndex();
        }

        annotation.addInterval(gff.getStart() - offset, gff.getEnd() - offset, direction);

        error = Verifier.checkCharacterData(gff.getSource());
        if(error == null) {
            annotation.setQualifier("Source", gff.getSource());
        } else {
            throw new IllegalArgumentException(error);
        }

        // Since "." was stored as 0, an explicit score of 0 also yields no Score qualifier;
        // likewise a frame of -1 yields no Frame qualifier.
        if(gff.getScore() != 0) {
            annotation.addQualifier("Score", ""+gff.getScore());
        }
        if(gff.getFrame() >= 0) {
            annotation.addQualifier("Frame", ""+gff.getFrame());
        }

        for (Map.Entry<String, String> entry : gff.getAttributes().entrySet()) {
            error = Verifier.checkCharacterData(entry.getKey());
            if(error != null) {
                throw new IllegalArgumentException(error);
            }
            error = Verifier.checkCharacterData(entry.getValue());
            if(error != null) {
                throw new IllegalArgumentException(error);
            }
            // A non-empty value means the key is already set, for example Source set above. It is
            // then replaced rather than added a second time.
            if(annotation.getQualifierValue(entry.getKey()).length() > 0) {
                annotation.setQualifier(entry.getKey(), entry.getValue());
            }
            else {
                annotation.addQualifier(entry.getKey(), entry.getValue());
            }
        }

        return annotation;
    }

    /**
     * One annotation can yield several features, one per interval, or none if all its intervals
     * are between bases.
     */
    public static List<GffFeature> fromAnnotations(List<SequenceAnnotation> annotations, String sequenceName) {
        List<GffFeature> features = new ArrayList<GffFeature>();
        for (SequenceAnnotation annotation : annotations) {
            features.addAll(fromAnnotation(sequenceName, annotation));
        }
        return features;
    }

    private static List<GffFeature> fromAnnotation(String sequenceName, SequenceAnnotation annotation) {
        // Default source, used when the annotation has no non-empty Source qualifier.
        String source = "Geneious";
        String type;

        List<GffFeature> features = new ArrayList<GffFeature>();

        if(!annotation.getQualifierValue("Source").equals("")) {
            source = annotation.getQualifierValue("Source");
        }
        type = annotation.getType();

        // An unparseable Score or Frame qualifier falls back to 0 or -1, which toString writes as
        // ".".
        Double score = 0.0;
        if(!annotation.getQualifierValue("Score").equals("")) {
            try {
                score =  Double.parseDouble(annotation.getQualifierValue("Score"));
            } catch(NumberFormatException e) {
                //do nothing.  just ignore the score.
            }
        }

        int frame = -1;
        String frameString = annotation.getQualifierValue("Frame");
        if(!frameString.equals("")) {
            try {
                frame = Integer.parseInt(frameString);
            } catch(NumberFormatException e) {
                //do nothing.  Just ignore the frame.
            }
        }

        Map<String, String> attributes = new HashMap<String, String>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            // Score, Frame and Source are already carried in their own columns, so they are kept
            // out of the attributes. Names are sanitised, so two qualifiers that clean to the same
            // name overwrite each other. Values containing a space are quoted, and semicolons are
            // removed because they separate tuples. "a; b" becomes "\"a b\"".
            if (!qualifier.getName().equals("Score") && !qualifier.getName().equals("Frame") && !qualifier.getName().equals("Source")) {
                String value =  qualifier.getValue();
                String name = toValidQualifierName(qualifier.getName());
                if (value.indexOf(' ') >= 0) {
                    value = "\"" + value + "\"";
                }
                attributes.put(name, value.replace(";",""));
            }
        }

        // Every feature from this annotation shares its name, source, type, score, frame and
        // attributes map. Coordinates are copied without any offset. Any direction other than the
        // two named ones stays NONE.
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(!interval.isBetweenBases()) {
                Strand strand = Strand.NONE;
                switch(interval.getDirection()) {
                    case leftToRight:
                        strand = Strand.PLUS;
                        break;
                    case rightToLeft:
                        strand = Strand.MINUS;
                        break;
                }
                features.add(new GffFeature(sequenceName, annotation.getName(), source, type, interval.getMinimumIndex(),
                                            interval.getMaximumIndex(), score, strand, frame, attributes));
            }
        }
        return features;
    }

    /**
     * Names that already start with a letter and use only letters, digits and underscores are
     * returned unchanged. Otherwise spaces become underscores, all other invalid characters are
     * dropped, and leading digits or underscores are stripped. "3' UTR" becomes "3_UTR" and then
     * "UTR"; "123" ends as an empty string.
     */
    public static String toValidQualifierName(String qualifierName) {
        if(qualifierName.matches("^[A-Za-z][A-Za-z0-9_]*")) {
            return qualifierName;
        }
        String validName = qualifierName.replaceAll(" ", "_").replaceAll("[^A-Za-z0-9_]","");
        while(validName.matches("^[0-9_]\\S*")) {
            validName = validName.substring(1);
        }
        return validName;
    }
}
