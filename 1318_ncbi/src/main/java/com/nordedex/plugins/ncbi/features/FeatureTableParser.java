package com.nordedex.plugins.ncbi.features;

import com.nordedex.fileimportexport.genbank.FeatureIntervalParser;
import com.nordedex.fileimportexport.genbank.GenBankFeatureParser;
import com.nordedex.fileimportexport.genbank.GenBankIntervalParser;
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

/**
 * Parses tab separated feature table (FT) files into sequence annotations
 */
public class FeatureTableParser {
    /**
     * Gene cells holding this value are rewritten to DO_NOT_TRANSFER_GENE_QUALIFIER rather than
     * stored as a gene.
     */
    private static final String MISSING_VALUE = "-";
    //Temporary qualifier marking annotations whose gene is "-", so no gene qualifier is transferred to them
    private static final String DO_NOT_TRANSFER_GENE_QUALIFIER = "OUR_DO_NOT_TRANSFER_GENE_QUALIFIER";
    private static final String OFFSET_PREFIX = "[offset=";

    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    private int offset = 0;

    /**
     * Reads the whole table up front. The first line must be the ">" header. REFERENCE features
     * are dropped. Genes are applied only after every feature is read, because a gene can come
     * after the CDS it contains.
     */
    FeatureTableParser(BufferedReader reader) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        String firstLine = reader.readLine();
        assert firstLine.startsWith(">");


        SequenceAnnotation annotation;
        while((annotation = readAnnotation(reader)) != null) {
            if(!"REFERENCE".equals(annotation.getType())) {
                annotations.add(annotation);
            }
        }
        applyGeneQualifiers(annotations);
    }

    /**
     * Reads one feature block (its interval lines, then its qualifier lines) and returns null at
     * end of input. An offset line changes the offset for this block and for every later block,
     * until another offset line appears.
     */
    private SequenceAnnotation readAnnotation(BufferedReader reader) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        String[] fields = readFields(reader);

        if(fields == null) {
            return null;
        }
        if(fields[0].startsWith(OFFSET_PREFIX)) {
            offset = parseOffset(fields[0]);
            fields = readFields(reader);
            if(fields == null) {
                return null;
            }
        }

        assert fields.length == 3;
        String featureKey = fields[2];
        // Steps back to the feature key line so that readInterval also reads its start and stop
        // cells as the first interval.
        reader.reset();
        boolean firstInterval = true;
        SequenceAnnotationInterval nextInterval;
        while((nextInterval = readInterval(reader, firstInterval)) != null) {
            firstInterval = false;
            // An interval whose minimum and maximum are both 0 is left out, so a feature can end
            // up with no intervals.
            if(nextInterval.getMinimumIndex() != 0 || nextInterval.getMaximumIndex() != 0) {
                intervals.add(nextInterval);
            }
        }

        QualifierParser parser = new QualifierParser(featureKey);
        parser.parse(reader);

        // A new QualifierParser is built for each feature, so the product counting in its iterator
        // restarts for every feature.
        SequenceAnnotation annotation = new SequenceAnnotation(parser.getName(), parser.getType());
        annotation.addIntervals(intervals);
        annotation.addQualifiers(parser.getQualifiers());

        // The current offset is passed with the annotation; it stays in force until the next
        // offset line.
        return new SequenceAnnotation(annotation, offset);
    }

    private static String[] readFields(BufferedReader reader) throws IOException {
        // If a line is longer than 9999 characters, a later reset() fails with an IOException.
        reader.mark(9999);  //Marks the start of the line so callers can push it back with reset()
        String line = reader.readLine();
        if(line == null) {
            return null;
        }
        else if("".equals(line)) {
            // Blank lines are skipped. The mark moves with them, so reset() always returns to a
            // non-blank line.
            return readFields(reader);
        }
        return line.split("\t");
    }

    /**
     * firstLine is true only for the feature key line. After that, a three-cell row starts the
     * next feature and a row with an empty first cell starts the qualifiers. Either one is pushed
     * back and null is returned.
     */
    private static SequenceAnnotationInterval readInterval(BufferedReader reader, boolean firstLine) throws IOException, DocumentImportException, GenBankIntervalParser.InvalidIntervalException {
        String[] fields = readFields(reader);
        if(fields == null) {
            return null;
        }
        else if(!firstLine && fields.length == 3) {
            //We are at the end of the intervals and into the next block
            reader.reset();
            return null;
        }
        if(fields[0].isEmpty()) {
            assert fields.length >= 4;
            assert fields[1].isEmpty() && fields[2].isEmpty();
            //We are at the start of the qualifiers
            reader.reset();
            return null;
        }
        // Cells 0 and 1 are the start and stop positions of this interval.
        return FeatureIntervalParser.parseInterval(false, false, -1, fields[0], fields[1]);
    }

    public List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    private class QualifierParser extends GenBankFeatureParser<BufferedReader> {

        QualifierParser(String featureKey) {
            super(featureKey);
        }

        @Override
        protected QualifierIterator<BufferedReader> createIterator(final BufferedReader reader) {
            return new QualifierIterator<BufferedReader>() {
                final List<String> qualifierFields = new ArrayList<String>();
                // Counts per feature, so only the first product qualifier of each feature is kept
                // as a product.
                final AtomicBoolean productSeen = new AtomicBoolean();

                public String currentQualifier() throws DocumentImportException {
                    String qualifierName = qualifierFields.get(3);
                    String qualifierValue = qualifierFields.get(4);
                    if("product".equals(qualifierName)) {
                        //Every product after the first is stored as a note
                        if(productSeen.getAndSet(true)) {
                            qualifierName = "note";
                        }
                    }
                    else if("gene".equals(qualifierName) && MISSING_VALUE.equals(qualifierValue)) {
                        // Stored as a marker instead of a gene value; applyGeneQualifiersOfType
                        // removes it later.
                        qualifierName = DO_NOT_TRANSFER_GENE_QUALIFIER;
                        qualifierValue = "true";
                    }

                    return QualifierParser.this.formatQualifier(qualifierName, qualifierValue);
                }

                // Consumes qualifier rows (three empty cells, then name and value) until a row
                // with a non-empty first cell appears; that row is pushed back for the next
                // readAnnotation.
                public boolean advance() throws DocumentImportException {
                    try {
                        String[] fields = readFields(reader);
                        if(fields == null) {
                            return false;
                        }
                        else if(!fields[0].isEmpty()) {
                            //We have reached the next set of intervals
                            reader.reset();
                            return false;
                        }
                        assert fields[1].isEmpty() && fields[2].isEmpty();
                        // Rows whose name cell is "order" carry no qualifier and are skipped.
                        if("order".equals(fields[3])) {
                            return advance();
                        }
                        else if(fields[0].startsWith(OFFSET_PREFIX)) {
                            //We ignore these
                            return advance();
                        }
                        assert fields.length == 5;

                        qualifierFields.clear();
                        qualifierFields.addAll(Arrays.asList(fields));
                        return true;
                    } catch (IOException ex) {
                        throw new DocumentImportException(ex.getMessage(), ex);
                    }
                }
            };
        }


        @Override
        protected QualifierIterator createIteratorFromObject(Object base) {
            return createIterator((BufferedReader) base);
        }
    }

    /**
     * Parses an offset string from a FT file
     * The format should always be [offset=number]
     *
     * @param offsetString the offset String from a field
     * @return the number that was parsed out of the String
     */
    private static int parseOffset(String offsetString) {
        // Strips the prefix and the closing bracket, so "[offset=250]" gives 250. Any other text
        // between them throws NumberFormatException.
        return Integer.parseInt(offsetString.substring(OFFSET_PREFIX.length(), offsetString.length() - 1));
    }

    /**
     * Copies the gene qualifier of a gene annotation to the CDS, mRNA and tRNA annotations it contains.
     * If more than one gene contains an annotation then no gene qualifier is transferred to it
     *
     * @param annotations the annotations which standard genes should be transferred to
     */
    private static void applyGeneQualifiers(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> genes = SequenceUtilities.getAnnotationsOfType(annotations, "gene");

        // Only these types receive gene qualifiers; other types keep whatever they were read with.
        final String[] otherGeneHolderTypes = new String[]{"CDS", "mRNA", "tRNA"};
        for(String otherGeneHolderType : Arrays.asList(otherGeneHolderTypes)) {
            applyGeneQualifiersOfType(annotations, genes, otherGeneHolderType);
        }
    }

    /**
     * Transfers gene qualifiers to all gene holders of the specified type.
     * See {@link #applyGeneQualifiers}
     *
     * @param annotations the annotations to look for gene holders in and to apply gene qualifiers on
     * @param otherGeneHolderType the type of gene holders that the gene qualifiers should be applied to
     * @param genes the list of all genes within the annotations
     */
    private static void applyGeneQualifiersOfType(List<SequenceAnnotation> annotations, List<SequenceAnnotation> genes, String otherGeneHolderType) {
        List<SequenceAnnotation> tRnas = SequenceUtilities.getAnnotationsOfType(annotations, otherGeneHolderType);
        for (SequenceAnnotation tRna : tRnas) {
            String qualifierValue = tRna.getQualifierValue(DO_NOT_TRANSFER_GENE_QUALIFIER);
            // An empty value means the feature was not marked. A marked feature never gets a gene
            // qualifier, and its marker is removed here.
            if(!"".equals(qualifierValue)) {
                //We ignore gene qualifiers and we need to remove the qualifier we used to temporarily store the decision
                tRna.removeQualifier(new SequenceAnnotationQualifier(DO_NOT_TRANSFER_GENE_QUALIFIER, qualifierValue));
                continue;
            }
            if(tRna.getIntervals().isEmpty()) {
                //An interval is required to map to a gene
                continue;
            }
            String geneQualifier = null;
            for (SequenceAnnotation gene : genes) {
                // Gene is the holder, the feature is the source. Every interval of the feature
                // must lie inside every interval of the gene.
                if(intervalsContained(gene, tRna)) {
                    if(geneQualifier != null) {
                        //We found two genes.  We can't just use one
                        geneQualifier = null;
                        break;
                    }
                    geneQualifier = gene.getQualifierValue("gene");
                }
            }
            // A single containing gene that has no gene value transfers nothing.
            if(geneQualifier != null && !"".equals(geneQualifier)) {
                tRna.addQualifier(new SequenceAnnotationQualifier("gene", geneQualifier));
                // Set "NCBI Feature Key" value
                String ncbiFeatureKeyValue = tRna.getQualifierValue("NCBI Feature Key");
                // The feature key is kept before renaming, so the type stays visible. For example,
                // gene "rbcL" on a CDS gives the name "rbcL CDS".
                if("".equals(ncbiFeatureKeyValue)) {
                    ncbiFeatureKeyValue = tRna.getType();
                    tRna.setQualifier("NCBI Feature Key", ncbiFeatureKeyValue);
                }
                // Update the name to the gene followed by the feature key
                tRna.setName(geneQualifier + " " + ncbiFeatureKeyValue);
            }
        }
    }

    /**
     * Checks if every interval in intervalHolder contains all the intervals in intervalSource
     *
     * @param intervalHolder the annotation whose intervals should contain all the intervals in intervalSource
     * @param intervalSource the annotation where all the intervals to be check should come from
     * @return true if all the intervals are contained
     */
    private static boolean intervalsContained(SequenceAnnotation intervalHolder, SequenceAnnotation intervalSource) {
        // Compares every pair of intervals. A source with no intervals always counts as contained;
        // callers skip those before calling.
        for(SequenceAnnotationInterval interval : intervalSource.getIntervals()) {
            for(SequenceAnnotationInterval test : intervalHolder.getIntervals()) {
                if(!test.contains(interval)) {
                    return false;
                }
            }
        }
        return true;
    }
}
