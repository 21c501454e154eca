package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.AnnotationBuilder;
import com.nordedex.plugins.bedimporter.BedRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base parser for gene prediction records whose exons are given as comma separated lists of starts and ends.
 */
abstract class GenePredAnnotationParser extends BedRecord {
    private String[] exonFieldCache = null;
    private boolean exonCacheLoaded = false;

    GenePredAnnotationParser(AnnotationBuilder builder, Collection<String> formatSpecificTags) {
        super(builder, formatSpecificTags);
    }

    @Override
    protected boolean hasRequiredTokens() {
        // Records with fewer than 10 fields are rejected.
        return getFieldCount() >= requiredTokenCount();
    }

    @Override
    protected int requiredTokenCount() {
        return 10;
    }

    @Override
    public String getAnnotationName() {
        // Field 11 is used only when at least 12 fields are present, otherwise field 0.
        return getFieldCount() > 11 ? getField(11) : getField(0);  //for these formats the geneName field is preferred over the id field
    }

    /**
     * The value of the field at a given index.
     *
     * @param index The index to get the value for.
     * @return The value of the field at the given index.
     */
    protected abstract String getField(int index);

    @Override
    protected String getStartToken() {
        return getField(3);
    }

    @Override
    protected String getEndToken() {
        return getField(4);
    }

    @Override
    protected String getThickStartToken() {
        return getField(5);
    }

    @Override
    protected String getThickEndToken() {
        return getField(6);
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> buildQualifiers() {
        // Field 10 is read as the identifier only when there are at least 11 fields.
        if(getFieldCount() <= 10) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SequenceAnnotationQualifier("identifier", getField(10)));
    }

    @Override
    protected SequenceAnnotationQualifier getNameQualifier() {
        return null;  //don't add any name qualifiers
    }

    /**
     * @return The number of fields present in the current line being parsed.
     */
    protected abstract int getFieldCount();

    @Override
    protected boolean isFiltered() {
        return isAlternateFormat() || super.isFiltered();
    }

    /**
     * @return True if the current line is in a different format to the one being imported; such lines are filtered.
     */
    protected abstract boolean isAlternateFormat();

    @Override
    public BedBlock[] getBlocks(SequenceAnnotationInterval mainInterval) throws DocumentImportException {
        // The exon count comes from field 7 and must equal the number of entries in fields 8 and
        // 9, otherwise the import fails. A non-numeric count throws NumberFormatException.
        BedBlock[] exons = new BedBlock[Integer.parseInt(getField(7))];

        // String.split drops trailing empty strings, so a trailing comma such as "10,20," still
        // yields two starts.
        String[] exonStarts = getField(8).split(",");
        String[] exonEnds = getField(9).split(",");

        if(exonStarts.length != exons.length) {
            throw new DocumentImportException("Number of exons does not match number of exon starts");
        }
        if(exonEnds.length != exons.length) {
            throw new DocumentImportException("Number of exons does not match number of exon ends");
        }

        for(int i=0; i < exons.length; i++) {
            exons[i] = createExon(exonStarts[i], exonEnds[i]);
        }

        return exons;
    }

    /**
     * Converts half-open 0-based coordinates to a length and a 1-based start, e.g. start 10 and
     * end 20 give length 10 starting at 11.
     */
    private static BedBlock createExon(String exonStart, String exonEnd) {
        int start = Integer.parseInt(exonStart);
        int end = Integer.parseInt(exonEnd);
        //Genome Browser annotations are 0 based and Geneious is 1 based.
        return new BedBlock(end - start, start + 1);
    }

    @Override
    protected boolean isReverseStrand() {
        // Compares field 3, the same field used as the start token.
        return getField(3).equals("-");
    }

    @Override
    protected String getChromosome() {
        return getField(1);
    }

    @Override
    protected String getDisplayName() {
        return getField(0);
    }

    /**
     * Excludes exons whose entry in field 14 is -1, and all exons when that field is absent.
     *
     * @param exonInterval The exon intervals.
     * @param exonIndex The index of the exon to be filtered.
     * @param bedInterval The interval of the whole record.
     * @return True if this exon should be included in the model.
     */
    @Override
    protected boolean overlapsFeature(List<SequenceAnnotationInterval> exonInterval, int exonIndex, SequenceAnnotationInterval bedInterval) {
        // The cache holds field 14 of the current record and is filled on the first call only, so
        // one instance is meant to parse a single record. Reusing it for another line keeps the
        // first line's values.
        if(!super.overlapsFeature(exonInterval, exonIndex, bedInterval)) {
            return false;
        }
        if(!exonCacheLoaded) {
            exonCacheLoaded = true;
            exonFieldCache = getFieldCount() > 14 ? getField(14).split(",") : null;
        }
        // Without field 14 every exon is excluded. An index past the end of the list throws
        // ArrayIndexOutOfBoundsException.
        return exonFieldCache != null && !exonFieldCache[exonIndex].equals("-1");
    }

}
