/*
 * Base for one parsed line of a BED-style file. Subclasses supply the raw fields (start, end,
 * thick start and end, blocks, strand, name), and this class turns them into intervals and
 * annotations. loadAnnotations passes the line to its AnnotationBuilder, which can call back into
 * parseInterval, getThickInterval, getBlocks, toIntervals and createAnnotation. Starts get one
 * added and ends are kept, which maps zero-based half-open coordinates to one-based inclusive
 * ones. Filtering compares the lower-cased line name against a lower-cased copy of the filter
 * names made in the constructor.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class BedLineParser {

    private final AnnotationBuilder annotationBuilder;

    /**
     * Null means no filtering; otherwise holds lower-cased copies of the names to import.
     */
    private final Collection<String> filterNames;

    /**
     * A run of positions given by an inclusive start and a length.
     */
    public static class Block {

        public final int length;
        public final int start;

        public Block(int length, int start) {
            this.start = start;
            this.length = length;
        }

        SequenceAnnotationInterval toInterval(SequenceAnnotationInterval.Direction direction) {
            // The interval covers exactly length positions, e.g. start 10 and length 3 give
            // 10..12.
            return new SequenceAnnotationInterval(start, start + length - 1, direction);
        }
    }

    /**
     * An rsid for this snp.
     *
     * @return snp ID.
     * @throws UnsupportedOperationException unless this line represents a SNP.
     */
    protected String getSnpId() {
        // Subclasses that carry an id override this; FileCollector.collect calls it for every line
        // it receives.
        throw new UnsupportedOperationException("This should only be used for SNP files, which are in BED format");
    }

    /**
     * Does this line represents header meta-data?
     *
     * @return <code>true</code> if this is a header line
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          if the fields of this line are invalid
     */
    protected abstract boolean isHeaderLine() throws DocumentImportException;

    protected abstract int getBlockCount();

    public abstract String getChromosome();

    protected abstract String getStartField() throws DocumentImportException;

    protected abstract String getEndField();

    protected abstract String getThickStartField();

    protected abstract String getThickEndField();

    protected abstract Collection<SequenceAnnotationQualifier> getQualifiers();

    /**
     * Get exons.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException if there is something wrong about the lengths and starts.
     */
    public abstract Block[] getBlocks(SequenceAnnotationInterval interval)
            throws DocumentImportException;

    protected abstract boolean isReverseStrand();

    /**
     * Name of this track
     * @return the track name.
     */
    protected abstract String getName();

    /**
     * Can this line be ignored?
     *
     * @return true if the line isn't in the list of lines to import.
     */
    protected boolean isFiltered() {
        // A null filter list imports every line. Otherwise the name is lower-cased to match the
        // stored entries, so "Genes" passes a filter given as "GENES". getName must not return
        // null while a filter is set.
        return filterNames != null && !filterNames.contains(getName().toLowerCase());
    }

    protected BedLineParser(AnnotationBuilder annotationBuilder, Collection<String> filterNames) {
        this.annotationBuilder = annotationBuilder;
        if(filterNames != null) {
            // Lower-casing once here lets isFiltered do a plain contains; the copy is independent
            // of the caller's collection.
            this.filterNames = new ArrayList<String>();
            for (String filterName : filterNames) {
                this.filterNames.add(filterName.toLowerCase());
            }
        } else {
            this.filterNames = null;
        }
    }

    protected final List<SequenceAnnotation> loadAnnotations() throws DocumentImportException {
        // The builder decides how many annotations this line yields and calls back into this
        // parser for the intervals.
        return annotationBuilder.buildAnnotations(this);
    }

    protected SequenceAnnotationInterval intersect(SequenceAnnotationInterval allExons, SequenceAnnotationInterval codingInterval) {
        // Keeps the larger start and the smaller end, with the coding interval's direction; e.g.
        // exons 5..50 and coding 20..80 give 20..50.
        int start = Math.max(allExons.getMinimumIndex(), codingInterval.getMinimumIndex());
        int end = Math.min(allExons.getMaximumIndex(), codingInterval.getMaximumIndex());
        return new SequenceAnnotationInterval(start, end, codingInterval.getDirection());
    }

    protected boolean intersects(List<SequenceAnnotationInterval> exons, int index, SequenceAnnotationInterval codingRegion) {
        // An empty coding region counts as no overlap and is checked before the list lookup; index
        // must be valid for exons.
        if(codingRegion.getLength() == 0) {
            return false;
        }
        SequenceAnnotationInterval exon = exons.get(index);
        return exon.intersectsWith(codingRegion);
    }

    protected abstract String getFeatureName() throws DocumentImportException;

    public LinkedList<SequenceAnnotationInterval> toIntervals(SequenceAnnotationInterval resolvedCodingInterval, Block[] blocks) {
        LinkedList<SequenceAnnotationInterval> intervals = new LinkedList<SequenceAnnotationInterval>();
        // Only the direction is read from the coding interval, and every block gets that
        // direction.
        for(int i = 0; i < blocks.length; i++) {
            intervals.add(blocks[i].toInterval(resolvedCodingInterval.getDirection()));
        }
        return intervals;
    }

    protected SequenceAnnotation createAnnotation(SequenceAnnotationInterval interval, String name) {
        // Each annotation made here holds exactly one interval.
        return new SequenceAnnotation(getChromosome(), name, new SequenceAnnotationInterval[]{interval});
    }

    public SequenceAnnotationInterval parseInterval() throws DocumentImportException {
        // Non-numeric text in either field becomes a DocumentImportException.
        int a = parseInt(getStartField());
	    int b = parseInt(getEndField());
        // Reversed fields are swapped so the interval runs upward, e.g. start 90 and end 40 are
        // treated as 40 and 90.
        if(a > b) {
            int tempA = a;
            a = b;
            b = tempA;
        }
        
        // Equal fields mark a zero-length feature: 40 and 40 give a position between 41 and 40
        // rather than a one-base interval, and no strand is applied.
        if(a == b) {
            return SequenceAnnotationInterval.between(a+1, b);
        }

        SequenceAnnotationInterval.Direction direction = getDirection();
        // Adding one to the start only turns fields 40 and 90 into the one-based inclusive
        // interval 41..90.
        return new SequenceAnnotationInterval(a + 1, b, direction);
    }

    private int parseInt(String field) throws DocumentImportException{
        try {
            return Integer.parseInt(field);
        }
        catch(NumberFormatException ex) {
            // Keeps the NumberFormatException as the cause, and its message as this exception's
            // message.
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    private SequenceAnnotationInterval.Direction getDirection() {
        return isReverseStrand() ?
                SequenceAnnotationInterval.Direction.rightToLeft :
                SequenceAnnotationInterval.Direction.leftToRight;
    }

    protected SequenceAnnotationInterval getThickInterval() throws DocumentImportException {
        String thickStartField = getThickStartField();
        String thickEndField = getThickEndField();
        // If either thick field is missing there is no coding region, and the caller gets null.
        if (thickStartField == null || thickEndField == null) {
            return null;
        }
        // Same conversion as parseInterval but with no swap or zero-length handling, e.g. 100 and
        // 200 give 101..200.
        int start = parseInt(thickStartField) + 1;
        int end = parseInt(thickEndField);
        return new SequenceAnnotationInterval(start, end, getDirection());
    }
}
