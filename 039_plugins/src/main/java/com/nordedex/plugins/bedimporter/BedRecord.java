package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import unnamed.RecordBase;

/**
 * Abstract class representing a simple annotation read from a line of an annotation file.
 *
 */
public abstract class BedRecord extends RecordBase<SequenceAnnotation> {
    private final AnnotationBuilder builder;

    private String sourceName;

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Represents a block within the feature. That is, a block within {@link #getInterval()}
     */
    public static class BedBlock {
        /** The size of the block, in bases. */
        public final int size;

        /** The start position of the block, in bases. */
        public final int start;

        /**
         * @param size of the block.
         * @param start position of the block.
         */
        public BedBlock(int size, int start) {
            // The start is absolute once BedLine has added the feature offset.
            this.start = start;
            this.size = size;
        }

        /**
         *
         * @param direction of the resulting interval
         * @return The bed block as a {@link SequenceAnnotationInterval}.
         */
        SequenceAnnotationInterval toInterval(SequenceAnnotationInterval.Direction direction) {
            int start = this.start;
            // An inclusive end. For example, size 10 and start 1101 give the range 1101..1110.
            int end = start + size - 1;
            return new SequenceAnnotationInterval(start, end, direction);
        }
    }

    protected String getSnpId() {
        throw new UnsupportedOperationException("This should only be used for SNP files, which are in BED format");
    }

    /**
     * @return True if the line this {@link BedRecord} was built from had enough tokens.
     */
    protected abstract boolean hasRequiredTokens();

    /**
     * @return The number of tokens that need to be present on the line this {@link BedRecord} that it can extract an annotation.
     */
    protected abstract int requiredTokenCount();

    /**
     * @return The name of the annotation stored in this {@link BedRecord}
     */
    public abstract String getAnnotationName();

    /*
    * @return The name of the mRNA annotation built from this {@link BedRecord}
    * */
    protected abstract String getDisplayName();              

    /**
     * @return The text for the start of the feature before conversion to an integer.
     */
    protected abstract String getStartToken();

    /**
     * @return The start of the thick region, or null if there is none.
     */
    protected abstract String getThickStartToken();

    /**
     * @return The end of the feature.
     */
    protected abstract String getEndToken();

    protected abstract String getThickEndToken();

    protected abstract Collection<SequenceAnnotationQualifier> buildQualifiers();

    protected abstract SequenceAnnotationQualifier getNameQualifier();

    /**
     * Returns the blocks specified on the line (columns 11 and 12)
     * @param interval The interval that the record occurs on.
     *
     * @return The block list for the line
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException If Bed line is incorrectly formatted
     */
    public abstract BedBlock[] getBlocks(SequenceAnnotationInterval interval) throws DocumentImportException;

    /**
     * @return If the feature is on the reverse strand of the document (i.e. "-").
     */
    protected abstract boolean isReverseStrand();

    private final Collection<String> allowedNames;

    protected abstract String getChromosome();

    protected boolean isFiltered() {
        // The chromosome is lowercased to match the lowercased allowed names, so filtering is
        // case-insensitive. A null list means nothing is filtered.
        return allowedNames != null && !allowedNames.contains(getChromosome().toLowerCase());
    }

    protected BedRecord(AnnotationBuilder builder, Collection<String> allowedNames) {
        this.builder = builder;
        if(allowedNames != null) {
            // The caller's names are copied in lowercase, so later changes to the caller's
            // collection do not affect filtering.
            this.allowedNames = new ArrayList<String>();
            for(String name : allowedNames) {
                this.allowedNames.add(name.toLowerCase());
            }
        }
        else {
            this.allowedNames = null;
        }
    }

    /**
     * Converts blocks and coordinates into {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation}s.
     *
     * @return the annotations that this {@link BedRecord} specifies, keyed by source name.
     * @throws DocumentImportException If parsing the line fails (i.e. block list is badly formed)
     */
    public final Multimap<String, SequenceAnnotation> getAnnotations() throws DocumentImportException {
        Multimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();
        // The name qualifier is added to every annotation after building, while the other
        // qualifiers are added only to the gene.
        java.util.List<SequenceAnnotation> annotationList = builder.buildAnnotations(BedRecord.this);
        SequenceAnnotationQualifier nameQualifier = getNameQualifier();
        if(nameQualifier != null) {
            for (SequenceAnnotation a : annotationList) {
                a.addQualifier(nameQualifier);
            }
        }
        // All annotations are keyed by sourceName, which stays null until setSourceName is called.
        annotations.putAll(sourceName, annotationList);
        return annotations;
    }

    /**
     * Builds an interval that is the intersection of the two supplied intervals
     *
     * @param bounds The bounds of the intersection
     * @param feature The feature with which the intersection should be made.
     * @return The intersection of feature and bounds.
     */
    protected SequenceAnnotationInterval intersect(SequenceAnnotationInterval bounds, SequenceAnnotationInterval feature) {
        int min = Math.max(bounds.getMinimumIndex(), feature.getMinimumIndex());
        // Assumes the two intervals overlap. Otherwise min would exceed max.
        int max = Math.min(bounds.getMaximumIndex(), feature.getMaximumIndex());
        return new SequenceAnnotationInterval(min, max, feature.getDirection());
    }

    /**
     * Tests if the interval at the given index of the supplied list of bounds overlaps the thick region.
     * An empty thick region overlaps nothing.
     *
     * @param bounds The list of bounds
     * @param first index of the bound to test
     * @param thickRegion The region to test for overlap.
     * @return true if the bound at index first overlaps the thick region.
     */
    protected boolean overlapsFeature(List<SequenceAnnotationInterval> bounds, int first, SequenceAnnotationInterval thickRegion) {
        // A zero-length thick region, where thickStart equals thickEnd in BED, yields no CDS even
        // if it falls inside a block.
        if(thickRegion.getLength() == 0) {
            return false;
        }
        return bounds.get(first).intersectsWith(thickRegion);
    }

    /**
     * Converts a list of blocks into a list of intervals with the direction of the supplied interval
     * @param upperBound The interval whose direction the resulting intervals take.
     * @param blocks The blocks to convert
     * @return The intervals of the blocks.
     */
    public LinkedList<SequenceAnnotationInterval> toIntervals(SequenceAnnotationInterval upperBound, BedRecord.BedBlock[] blocks) {
        LinkedList<SequenceAnnotationInterval> intervals = new LinkedList<SequenceAnnotationInterval>();
        for(BedRecord.BedBlock block : blocks) {
            intervals.add(block.toInterval(upperBound.getDirection()));
        }
        return intervals;
    }

    /**
     * @return A newly built annotation with name set to {@link #getAnnotationName()} and type set to "gene"
     * with the supplied interval as its single interval
     * @param interval The interval of the annotation
     */
    protected SequenceAnnotation buildGeneAnnotation(SequenceAnnotationInterval interval) {
        return new SequenceAnnotation(getAnnotationName(), "gene", new SequenceAnnotationInterval[] {interval});
    }

    public SequenceAnnotationInterval getInterval() throws DocumentImportException {
        int start = parseCoordinate(getStartToken());
        int end = parseCoordinate(getEndToken());
        // Reversed coordinates are swapped rather than rejected.
        if(start > end) {
            int swap = start;
            start = end;
            end = swap;
        }
        if(start == end) {
            // BED is 0-based and half-open. Equal coordinates describe a zero-length point between
            // bases. For example, start 5 and end 5 give a point between bases 5 and 6.
            return SequenceAnnotationInterval.between(start + 1, end);
        }
        // Converts to 1-based inclusive coordinates. For example, BED 0..10 becomes bases 1..10.
        return new SequenceAnnotationInterval(start + 1, end, getDirection());
    }

    private int parseCoordinate(String coordinateText) throws DocumentImportException {
        try {
            return Integer.parseInt(coordinateText);
        }
        catch (NumberFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private SequenceAnnotationInterval.Direction getDirection() {
        return isReverseStrand() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }

    /**
     * @return The thick region as a {@link SequenceAnnotationInterval}.
     * @throws DocumentImportException If the thick region is badly formed.
     */
    protected SequenceAnnotationInterval getThickRegion() throws DocumentImportException {
        String thickStartText = getThickStartToken();
        String thickEndText = getThickEndToken();
        if(thickStartText == null || thickEndText == null) {
            return null;
        }
        // The same half-open conversion applies to the thick region. Unlike getInterval,
        // thickStart equal to thickEnd is not turned into a between-interval.
        int thickStart = parseCoordinate(thickStartText) + 1;
        int thickEnd = parseCoordinate(thickEndText);
        return new SequenceAnnotationInterval(thickStart, thickEnd, getDirection());
    }
}
