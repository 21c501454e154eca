/*
 * Parses a tab separated feature table into SequenceAnnotation objects. The constructor skips a
 * header line starting with > and calls readAnnotation until the stream ends; each feature has a
 * start, end and type line, optional two-field interval lines, then qualifier lines whose first
 * three fields are empty. readFields marks the stream before every line, so readAnnotation,
 * readInterval and QualifierReader can push back with reset a line belonging to the next step.
 * REFERENCE features are dropped, and applyGeneNames then copies gene names onto CDS, mRNA and
 * tRNA features.
 */
package com.nordedex.plugins.ncbi.featuretable;

import com.nordedex.fileimportexport.genbank.AbstractQualifierReader;
import com.nordedex.fileimportexport.genbank.GenBankIntervalParser;
import com.nordedex.fileimportexport.genbank.GenBankIntervals;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GenbankAnnotationReader {

    private static final String DASH = "-";
    /**
     * Put on a feature whose gene qualifier is -, so applyGeneQualifier removes it and copies no
     * gene name onto that feature.
     */
    private static final String NO_TRANSFER_QUALIFIER = "OUR_DO_NOT_TRANSFER_GENE_QUALIFIER";
    private static final String OFFSET_PREFIX = "[offset=";

    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    /**
     * Set by an [offset=N] line and applied to every later feature until another such line
     * appears.
     */
    private int offset = 0;

    /**
     * Creates a new GenbankAnnotationReader which reads all annotations from the supplied stream.
     * @param stream  a stream containing a header line to be ignored followed by a tab separated feature table
     */
    GenbankAnnotationReader(BufferedReader stream) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        // Only checked for >, and only when assertions are enabled.
        String gi = stream.readLine(); //read the id line
        assert gi.startsWith(">");
        while(true) {
            SequenceAnnotation annotation = readAnnotation(stream);
            if(annotation == null) {
                break;
            }
            if(!"REFERENCE".equals(annotation.getType())) {
                annotations.add(annotation);
            }
        }
        // Runs after every feature is read, so all genes are available for matching.
        applyGeneNames(annotations);
    }

    /**
     * Returns null at end of stream, including when the stream ends just after an offset line.
     */
    private SequenceAnnotation readAnnotation(BufferedReader stream) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        List<SequenceAnnotationInterval> positions = new ArrayList<SequenceAnnotationInterval>();

        String[] fields = readFields(stream);
        if(fields == null) {
            return null;
        }

        if (fields[0].startsWith(OFFSET_PREFIX)) {
            this.offset =  parseOffset(fields[0]);
            fields = readFields(stream);
            if(fields == null) {
                return null;
            }
        }
        assert fields.length == 3;

        // presents is the feature line's third field, handed to QualifierReader as the start of
        // the annotation.
        String presents = fields[2];
        // Rewinds to the start of the feature line so the first readInterval pass parses its start
        // and end.
        stream.reset();

        SequenceAnnotationInterval interval;
        boolean firstPass = true;
        do {
            interval = readInterval(stream, firstPass);
            firstPass = false;
            if(interval == null) break; //no more intervals for this annotation
            if(interval.getMinimumIndex() == 0 && interval.getMaximumIndex() == 0) {
                continue;//skip empty 0..0 intervals
            }
            positions.add(interval);
        } while(true);

        QualifierReader qualifierReader = new QualifierReader(presents);
        qualifierReader.read(stream);
        SequenceAnnotation ret = new SequenceAnnotation(qualifierReader.getName(), qualifierReader.getType());
        ret.addIntervals(positions);
        ret.addQualifiers(qualifierReader.getQualifiers());
        return new SequenceAnnotation(ret, offset); // offset the final intervals
    }

    /**
     * Returns the next non-blank line split on tabs, or null at end of stream; the mark is set
     * just before each line, so reset returns to the last non-blank line, provided it fits the
     * 9999 character limit. split drops trailing empty strings, so 1\t100\tgene gives three fields
     * and a qualifier line five.
     */
    private static String[] readFields(BufferedReader stream) throws IOException {
        stream.mark(9999);
        String line = stream.readLine();
        if(line == null) {
            return null;
        }
        if ("".equals(line)) {
            return readFields(stream);
        }
        return line.split("\t");
    }

    /**
     * The first pass parses the three-field feature line; later passes push back and stop at a
     * three-field line, which starts the next feature, and at a line with an empty first field,
     * which starts the qualifiers.
     */
    private static SequenceAnnotationInterval readInterval(BufferedReader stream, boolean isFirstPass) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        String[] fields = readFields(stream);
        if(fields == null) {
            return null;
        }
        if(!isFirstPass && fields.length == 3) {
            stream.reset();
            return null;
        }
        if (fields[0].isEmpty()) {
            assert fields.length >= 4;
            assert fields[1].isEmpty() && fields[2].isEmpty();
            stream.reset();
            return null;
        }

        return GenBankIntervals.parseInterval(false, false, -1, fields[0], fields[1]);
    }

    public List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    /**
     * Feeds the qualifier lines after the intervals to AbstractQualifierReader through advance and
     * readQualifier.
     */
    private class QualifierReader extends AbstractQualifierReader<BufferedReader> {
        QualifierReader(String startOfAnnotation) {
            super(startOfAnnotation);
        }

        @Override
        protected AbstractQualifierReader.LineSource<BufferedReader> createLineSource(final BufferedReader context) {
            return new AbstractQualifierReader.LineSource<BufferedReader>() {
                final List<String> parts = new ArrayList<String>();
                // Records whether this line source already returned a product, so each later
                // product becomes note.
                final AtomicBoolean productSeen = new AtomicBoolean();

                @Override
                public String readQualifier() throws DocumentImportException {
                    String key = parts.get(3);
                    String value = parts.get(4);
                    if("product".equals(key)) {
                        if(productSeen.getAndSet(true)) {
                            key = "note";
                        }
                    } else if("gene".equals(key) && DASH.equals(value)) {
                        key = NO_TRANSFER_QUALIFIER; //This should be removed
                        value = "true";
                    }
                    return QualifierReader.this.formatQualifier(key, value);
                }

                // Stores the next qualifier line's fields for readQualifier; a line with a
                // non-empty first field belongs to the next feature and is pushed back, order
                // lines are skipped by recursion, and end of stream returns false.
                @Override
                public boolean advance() throws DocumentImportException {
                    try {
                        String[] fields = readFields(context);

                        if(fields == null) return false;
                        if(!fields[0].isEmpty()) {
                            context.reset();
                            return false;
                        }
                        assert fields[1].isEmpty() &&
                                fields[2].isEmpty(); //should be 4 tabs
                        if("order".equals(fields[3])) { //order lines are skipped
                            return advance();
                        }
                        if(fields[0].startsWith(OFFSET_PREFIX)) { //should be no offset here
                            return advance();
                        }
                        assert fields.length == 5;
                        parts.clear();
                        parts.addAll(Arrays.asList(fields));
                        return true;
                    } catch (IOException e) {
                        // The override declares only DocumentImportException, so the IOException
                        // is wrapped.
                        throw new DocumentImportException(e.getMessage(), e);
                    }
                }
            };
        }
    }

    /**
     * Drops the prefix and the closing character, so [offset=120] gives 120; a non-numeric value
     * throws NumberFormatException.
     */
    private static int parseOffset(String offsetString) {
        return Integer.parseInt(offsetString.substring(OFFSET_PREFIX.length(), offsetString.length() - 1));
    }

    /**
     * Fixes the gene qualifier on all annotations of the following types: CDS, mRNA, tRNA. Those features
     * get the gene qualifier of a gene whose intervals contain theirs <b>if</b> there is only one such gene.
     * If there is more than one such gene, sets NO gene qualifier.
     * @param annotations List of annotations that may include some of the types listed above.
     */
    private static void applyGeneNames(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> geneAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, "gene");

        for (String type : Arrays.asList("CDS", "mRNA", "tRNA")) {
            applyGeneQualifier(annotations, geneAnnotations, type);
        }
    }

    /**
     * A non-empty marker is removed and the feature left alone, and features without intervals are
     * skipped; otherwise a gene name is copied only when exactly one gene covers the feature and
     * its value is non-empty.
     */
    private static void applyGeneQualifier(List<SequenceAnnotation> annotations, List<SequenceAnnotation> geneAnnotations, String annotationType) {
        List<SequenceAnnotation> typedAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, annotationType);
        for (SequenceAnnotation typedAnnotation : typedAnnotations) {
            String noTransferQualifier = typedAnnotation.getQualifierValue(NO_TRANSFER_QUALIFIER);
            if(!"".equals(noTransferQualifier)) {
                typedAnnotation.removeQualifier(new SequenceAnnotationQualifier(NO_TRANSFER_QUALIFIER, noTransferQualifier));
                continue;
            }
            if(typedAnnotation.getIntervals().isEmpty()) { // can't be transferred
                continue;
            }

            String geneQualifier = null;
            for (SequenceAnnotation geneAnnotation : geneAnnotations) {
                if (covers(geneAnnotation, typedAnnotation)) {
                    if (geneQualifier != null) {
                        geneQualifier = null; // multiple possibilities, "fail"
                        break;
                    } else {
                        geneQualifier = geneAnnotation.getQualifierValue("gene");
                    }
                }
            }
            if (geneQualifier != null && !("".equals(geneQualifier))) {
                typedAnnotation.addQualifier(new SequenceAnnotationQualifier("gene", geneQualifier));
                // A missing feature key defaults to the type, and the name becomes gene plus key,
                // such as rbcL CDS.
                String featureKey = typedAnnotation.getQualifierValue("NCBI Feature Key");
                if("".equals(featureKey)) {
                    featureKey = typedAnnotation.getType();
                    typedAnnotation.setQualifier("NCBI Feature Key", featureKey);
                }
                typedAnnotation.setName(geneQualifier + " " + featureKey);
            }
        }
    }

    /**
     * Every interval of triple must contain every interval of target: a gene 1 to 500 covers a CDS
     * at 10 to 100 and 200 to 300, but a gene split into 1 to 150 and 180 to 500 does not.
     */
    private static boolean covers(SequenceAnnotation triple, SequenceAnnotation target) {
        for (SequenceAnnotationInterval targetInterval : target.getIntervals()) {
            for (SequenceAnnotationInterval tripleInterval : triple.getIntervals()) {
                if(!tripleInterval.contains(targetInterval)) {
                    return false;
                }
            }
        }
        return true;
    }
}
