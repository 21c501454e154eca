/*
 * Holds one GFF feature line and converts it both ways. For import, toAnnotation turns a parsed
 * feature into a sequence annotation. For export, fromAnnotations splits each annotation into one
 * feature per interval, and toGffLine renders each feature as a tab-separated line. The static
 * encode and decode methods convert attribute text to and from percent-escaped form and swap the
 * UTR type spellings; decode may also warn once, or abort the import, when escapes are malformed.
 * Export first maps Parent values to IDs across all annotations, then converts each annotation.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.support.RecognizedQualifiers;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.jdom.Verifier;

/**
 * Represents a feature in a GFF file.  If an annotation is split over multiple intervals,
 * there will be multiple  features representing it.
 */
public class GFFFeature {
    /**
     * @return true if this feature had a Name attribute.
     */
    boolean hadNameAttribute() {
        return hadNameAttribute;
    }

    /**
     * @return true if the start index of this feature was found to be greater than the end index.
     */
    boolean startWasGreaterThanEnd() {
        return startWasGreaterThanEnd;
    }

    /**
     * Strand column of a GFF line; toString yields the column symbol, so toGffLine can append a
     * Strand directly.
     */
    enum Strand {
        PLUS("+"), MINUS("-"), NONE("."), UNKNOWN("?");
        private final String string;
        Strand(String s) {
            string = s;
        }

        @Override
        public String toString() {
            return string;
        }
    }
    private final String seqName;
    private final String name;
    private final String source;
    /**
     * Stored after passing through decodeName, so it may differ from the type string given to the
     * constructor.
     */
    private String type;
    private int start;
    private int end;
    private double score;
    private Strand strand;
    /**
     * Zero-based GFF frame, with -1 meaning no frame; formatValue writes -1 as "." and
     * buildAnnotation adds no codon_start for it.
     */
    private int frame;
    /**
     * Each entry is a key/value pair, index 0 the key and index 1 the value; the list is kept by
     * reference, not copied.
     */
    private List<String[]> attributes;
    private boolean hadNameAttribute;
    private boolean startWasGreaterThanEnd;

    /**
     * Stores every argument as given except type, which goes through decodeName and so may throw
     * IOException.
     */
    GFFFeature(String seqName, String name, String source, String type, int start, int end, double score, Strand strand, int frame, List<String[]> attributes,
               boolean hadNameAttribute, boolean startIsGreaterThanEnd) throws IOException {
        this.seqName = seqName;
        this.name = name;
        this.source = source;
        this.type = decodeName(type);
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.frame = frame;
        this.attributes = attributes;
        this.hadNameAttribute = hadNameAttribute;
        this.startWasGreaterThanEnd = startIsGreaterThanEnd;
    }

    protected String getName() {
        return name;
    }

    public String getSeqName() {
        return seqName;
    }

    protected String getSource() {
        return source;
    }

    protected String getType() {
        return type;
    }

    protected int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    protected double getScore() {
        return score;
    }

    protected Strand getStrand() {
        return strand;
    }

    protected int getFrame() {
        return frame;
    }

    public List<String[]> getAttributes() {
        return attributes;
    }

    /**
     * Attribute keys written on export; convertAnnotation renames the Parent and ID qualifiers to
     * these.
     */
    static final String PARENT_ATTRIBUTE = "Parent";
    static final String ID_ATTRIBUTE = "ID";

    /**
     * Writes the nine columns in GFF order, using "." for an absent score or frame. A Name
     * attribute is prepended only when the name differs from the type. For example, name "gene1",
     * type "CDS" and attributes ID=7 give a last column of "Name=gene1;ID=7".
     */
    public String toGffLine(boolean forceStrict) {
        StringBuilder gffLine = new StringBuilder();
        String sep = "\t";
        gffLine.append(seqName).append(sep);
        gffLine.append(source).append(sep);
        gffLine.append(type).append(sep);
        gffLine.append(start).append(sep);
        gffLine.append(end).append(sep);
        gffLine.append(formatValue(score)).append(sep);
        gffLine.append(strand).append(sep);
        gffLine.append(formatValue(frame)).append(sep);
        String attributeString = formatAttributes(forceStrict);
        String name = getName();
        // The semicolon is added only when attributes follow, so a feature with a name but no
        // attributes ends in "Name=gene1" with no trailing separator.
        if(name != null && !name.equals(type)) {
            gffLine.append("Name=").append(name);
            if(attributeString.length() > 0) {
                gffLine.append(";");
            }
        }
        gffLine.append(attributeString);
        return gffLine.toString();
    }


    /**
     * Attribute keys kept in strict mode; the match is exact and case-sensitive because it uses
     * List.contains.
     */
    private static final List<String> STANDARD_ATTRIBUTES = Arrays.asList(
        "ID",
        "Name",
        "Alias",
        "Parent",
        "Target",
        "Gap",
        "Derives_from",
        "Note",
        "Dbxref",
        "Ontology_term",
        "Is_circular"
    );

    /**
     * Joins key=value pairs with ";". Keys and values are written as stored, so escaping has to
     * happen earlier, as convertAnnotation does through encode. In strict mode, a key not in
     * STANDARD_ATTRIBUTES drops the whole pair.
     */
    private String formatAttributes(boolean forceStrict) {
        List<String> strings = new ArrayList<String>();
        for(String[] att : attributes) {
            if(forceStrict && !STANDARD_ATTRIBUTES.contains(att[0])) {
                continue;
            }
            strings.add(att[0] + "=" + att[1]);
        }
        return StringUtilities.join(";", strings);
    }

    /**
     * Maps the "no value" markers to ".": null, a Double equal to 0, or an Integer equal to -1. A
     * genuine score of 0 is therefore written as "." too.
     */
    private static String formatValue(Object o) {
        if(o == null) {
            return ".";
        }
        if(o instanceof Double && ((Double)o) == 0) {
            return ".";
        }
        if(o instanceof Integer && ((Integer)o) == -1) {
            return ".";
        }

        return o.toString();
    }

    /**
     * Converts the illegal-character errors raised while building into DocumentImportException, so
     * they surface as a failed import rather than an unchecked exception.
     */
    public SequenceAnnotation toAnnotation(SequenceAnnotationInterval regionInterval, int regionLength) throws DocumentImportException {
        try {
            return buildAnnotation(regionInterval, regionLength);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Checks the type, and each attribute key and value, with the JDOM Verifier, which returns
     * null for legal XML character data and an error message otherwise. The first illegal string
     * stops the build.
     */
    private SequenceAnnotation buildAnnotation(SequenceAnnotationInterval regionInterval, int regionLength) throws IllegalArgumentException {
        String typeError = Verifier.checkCharacterData(getType());
        if (typeError != null) {
            throw new IllegalArgumentException(typeError);
        }
        // The annotation name falls back to the type when the feature has no name.
        SequenceAnnotation annotation = new SequenceAnnotation(getName() != null ? getName() : getType(), getType());
        SequenceAnnotationInterval.Direction direction;
        switch (getStrand()) {
            case PLUS:
                direction = SequenceAnnotationInterval.Direction.leftToRight;
                break;
            case MINUS:
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
                break;
            default:
                direction = SequenceAnnotationInterval.Direction.none;
        }

        // Feature coordinates are absolute, but the interval is placed relative to the region. For
        // example, with a region starting at 101, a feature spanning 150–200 becomes interval
        // 50–100; with no region, coordinates are used unchanged.
        int regionOffset = regionInterval == null ? 0 : (regionInterval.getMinimumIndex() - 1);
        int featureEnd = getEnd();
        if(featureEnd == Integer.MAX_VALUE) {
            // i.e. if the end was unknown.
            featureEnd = regionLength;
        }
        annotation.addInterval(getStart() - regionOffset, featureEnd - regionOffset, direction);
        String source = getSource();
        // A source of "." is the GFF empty marker, and a source with illegal characters is
        // silently omitted rather than failing the import.
        if (Verifier.checkCharacterData(source) == null && !".".equals(source)) {
            annotation.setQualifier("Source", source);
        }
        // A score of exactly 0 is treated as absent, matching how formatValue writes it.
        if (getScore() != 0) {
            annotation.addQualifier("Score", getScore() + "");
        }
        // Converts the zero-based GFF frame to a one-based codon_start; frame 0 becomes
        // codon_start "1".
        if (getFrame() >= 0) {
            annotation.addQualifier("codon_start", "" + (getFrame()+1));  //yes, GFF = 1, Geneious = 2 :|
        }
        for (String[] attribute : getAttributes()) {
            String key = attribute[0];
            String keyError = Verifier.checkCharacterData(key);
            if (keyError != null) {
                throw new IllegalArgumentException(keyError);
            }
            String value = attribute[1];
            String valueError = Verifier.checkCharacterData(value);
            if (valueError != null) {
                throw new IllegalArgumentException(valueError);
            }
            annotation.addQualifier(key, value);
        }
        return annotation;
    }

    /**
     * The annotations are iterated twice, once by buildIdMap and once for conversion, so the
     * Iterable must support repeated iteration.
     */
    public static List<GFFFeature> fromAnnotations(Iterable<SequenceAnnotation> annotations, String sequenceId, boolean forceStrict) throws IOException {
        List<GFFFeature> fileList = new ArrayList<GFFFeature>();
        Map<String, String> idMap = buildIdMap(annotations);
        for(SequenceAnnotation a : annotations) {
            fileList.addAll(convertAnnotation(sequenceId, a, forceStrict, idMap));
        }
        return fileList;
    }

    /**
     * Builds a map from the parent qualifier of each annotation that has an ID to that ID.
     *
     * This map is then used when writing GFF parents to match the ID that was used on the annotation itself
     *
     *
     * @param annotations the annotations being exported
     * @return a map from Parent to ID for annotations that have an ID.
     */
    private static Map<String, String> buildIdMap(Iterable<SequenceAnnotation> annotations) {
        Map<String, String> idMap = new HashMap<String, String>();
        for(SequenceAnnotation a : annotations) {
            String id = a.getQualifierValue(ID_ATTRIBUTE);
            if (!"".equals(id)) {
                String parent = a.getQualifierValue(RegionAnnotationImporter.PARENT_QUALIFIER);
                if(parent != null) {
                    // If several annotations share a Parent value, the last one iterated wins.
                    idMap.put(parent, id);
                }
            }
        }
        return idMap;
    }

    /**
     * Produces one feature per interval that is not between bases. All of them share the name,
     * type, source, score, frame and the very same attributes list. The Score, Frame and Source
     * qualifiers are moved into their columns rather than written as attributes.
     */
    private static List<GFFFeature> convertAnnotation(String sequenceUrn, SequenceAnnotation a, boolean forceStrict, Map<String, String> idMap) throws IOException {
        List<GFFFeature> fileList = new ArrayList<GFFFeature>();
        String source = "Geneious";
        if (!a.getQualifierValue("Source").equals("")) {
            source = a.getQualifierValue("Source");
        }
        String name = encode(a.getName(), true);
        String type = encode(a.getType(), true);
        // Stays 0.0 when the Score qualifier is empty or unparsable, which toGffLine later writes
        // as ".".
        Double score = 0.0;
        if (!a.getQualifierValue("Score").equals("")) {
            try {
                score = Double.parseDouble(a.getQualifierValue("Score"));
            } catch (NumberFormatException e) {
                //leave it
            }
        }
        // An explicit Frame qualifier wins; otherwise codon_start is converted back to zero-based,
        // so codon_start "2" gives frame 1. Unparsable text keeps -1.
        int frame = -1;
        final String frameQualifierValue = a.getQualifierValue("Frame");
        final String codonStartQualifierValue = a.getQualifierValue("codon_start");
        if (!frameQualifierValue.equals("")) {
            try {
                frame = Integer.parseInt(frameQualifierValue);
            } catch (NumberFormatException e) {
                //leave it
            }
        } else if(!codonStartQualifierValue.equals("")) {
            try {
                frame = Integer.parseInt(codonStartQualifierValue) - 1;
            } catch (NumberFormatException e) {
                //leave it
            }
        }
        List<String[]> attributes = new ArrayList<String[]>();
        boolean hasIdAttribute = false;
        for (SequenceAnnotationQualifier q : a.getQualifiers()) {
            if (q.getName().equals("Score") || q.getName().equals("Frame") || q.getName().equals("Source")) {
                continue;
            }
            String value = q.getValue();
            String key = q.getName();
            // Parent values are replaced by the ID recorded in idMap, so a Parent reference names
            // the same ID that was written for the matching annotation.
            if (key.equals(RecognizedQualifiers.PARENT_QUALIFIER)) {
                key = PARENT_ATTRIBUTE;
                if(idMap.containsKey(value)) {
                    value = idMap.get(value);
                }
            } else if (key.equals(RecognizedQualifiers.ID_QUALIFIER)) {
                if(idMap.containsKey(value)) {
                    continue;  //Parent attributes refer to the mapped ID instead
                }
                key = ID_ATTRIBUTE;
                hasIdAttribute = true;
            } else if(ID_ATTRIBUTE.equals(key)) {
                hasIdAttribute = true;
            }
            // Both key and value are percent-escaped here, because formatAttributes writes them
            // without further escaping.
            attributes.add(new String[]{encode(key, true), encode(value, true)});
        }

        if(!hasIdAttribute && a.getIntervals().size() > 1) {
            //each interval is written as its own feature.  We add an arbitrary shared ID to join them again
            //on re-import.
            attributes.add(new String[]{ID_ATTRIBUTE, RecognizedQualifiers.IdGenerator.newId()});
        }



        for (SequenceAnnotationInterval interval : a.getIntervals()) {
            // Between-bases intervals cannot be expressed as a GFF start/end, so they produce no
            // feature.
            if (interval.isBetweenBases()) {
                continue;
            }
            Strand strand;
            switch (interval.getDirection()) {
                case leftToRight:
                    strand = Strand.PLUS;
                    break;
                case rightToLeft:
                    strand = Strand.MINUS;
                    break;
                default:
                    strand = Strand.NONE;
            }
            GFFFeature f = new GFFFeature(sequenceUrn, name, source,
                    type,
                    interval.getMinimumIndex(),
                    interval.getMaximumIndex(),
                    score,
                    strand,
                    frame,
                    attributes,
                    false,
                    false
            );
            fileList.add(f);
        }
        return fileList;
    }

    /**
     * Replaces each character that needsEncoding with % and two uppercase hex digits, so ";"
     * becomes "%3B". Spaces become "%20" only when leaveSpacesAlone is false. The apostrophe is
     * not escaped, which lets the UTR replacements still match: "3'UTR;x" becomes
     * "three_prime_UTR%3Bx".
     */
    public static String encode(String value, boolean leaveSpacesAlone) {
        StringBuilder sb = new StringBuilder();
        for(char c : value.toCharArray()) {
            if(needsEncoding(c)) {
                sb.append('%').append(String.format("%02x", (int)c).toUpperCase());
            } else {
                sb.append(c);
            }
        }
        return sb.toString().replaceAll(" ", leaveSpacesAlone ? " " : "%20").replaceAll("(?i)3'UTR", "three_prime_UTR").replaceAll("(?i)5'UTR", "five_prime_UTR").trim();
    }

    /**
     * Escapes characters above 128, control characters, and the separators that have meaning in
     * the attribute column.
     */
    private static boolean needsEncoding(char c) {
        return c > 128 || Character.isISOControl(c) || "%;=&,".indexOf(c) >= 0;

    }

    /**
     * URL-decodes the text, so "+" also becomes a space. Only the malformed-escape error is
     * tolerated, and then the raw text is kept. With a null flag this aborts the import; otherwise
     * the warning dialog appears only for the first caller to find the flag false.
     */
    public static String decode(String value, @Nullable AtomicBoolean isFirstFile) throws UnsupportedEncodingException, DocumentImportException {
        String result;
        try {
            result = URLDecoder.decode(value, "UTF-8");
        } catch(IllegalArgumentException e) {
            // Any other IllegalArgumentException is rethrown unchanged.
            if(!e.getMessage().contains("Illegal hex characters in escape (%) pattern - For input string:")) {
                throw e;
            }
            // we shouldn't strictly complain about files that aren't URL-encoded.
            if(isFirstFile == null) {
                throw new SingleGffFileImporter.NoReallyPleaseThrowThis("<html><b>Could not import document</b><br/><br/>" +
                        "File contained illegal characters:" + e.getMessage() +
                        "</html>", e);
            } else if(!isFirstFile.getAndSet(true)) {
                // getAndSet sets the flag as it reads it, so later malformed values sharing the
                // same flag skip the dialog.
                showNonUrlEncodedWarning();
            }
            result = value;

        }
        // Reverses the UTR spelling swap done by encode, case-insensitively, so "THREE_PRIME_UTR"
        // also becomes "3'UTR".
        return result
                .replaceAll("(?i)three_prime_UTR", "3'UTR")
                .replaceAll("(?i)five_prime_UTR", "5'UTR").trim();
    }

    private static void showNonUrlEncodedWarning() throws DocumentImportException {

        // No dialog is shown in non-interactive mode or under tests, so the import simply
        // continues.
        if (com.nordedex.geneious.common.privateapi.InteractionMode.isNonInteractive() || TestGeneious.isRunningTest()) {
            return;
        }
        String cancel = "Cancel";
        String[] options = new String[] { "Import Anyway", cancel };

        Object choice = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(options, "Non URL-encoded Characters"),
                "<html><b>This file contains un-encoded special characters.</b><br/><br/>" +
                        "Some programs (including older versions of Geneious) produce GFF files like this, but it is not strictly legal GFF and this may signify a malformed document." +
                        "</html>",
                "gffFeatureImportNonUrlEncodedIsOk",
                "Don't show again");
        // Choosing Cancel aborts the import through a dedicated exception; any other result,
        // including a suppressed dialog, lets the import go on with undecoded text.
        if(choice != null && choice == cancel) {

            throw new SingleGffFileImporter.NoReallyPleaseThrowThisCanceled();
        }

    }

    /**
     * Keeps the input unchanged when NameDecoder returns null.
     */
    private static String decodeName(String input) throws IOException {
        String output = NameDecoder.decode(input);
        return output == null ? input : output;
    }

}
