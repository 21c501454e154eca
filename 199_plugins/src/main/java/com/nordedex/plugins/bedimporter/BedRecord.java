/*
 * Base for one parsed BED line: subclasses expose the raw fields, and this class turns them into
 * intervals and annotations. getAnnotationsByName is the main path. It asks the
 * BedAnnotationReader given at construction to build annotations from this record, attaches the
 * score qualifier to each, and files them under the name set by setAnnotationName. The helpers
 * convert zero-based BED coordinates to one-based inclusive intervals and combine blocks with the
 * main and thick intervals.
 */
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

public abstract class BedRecord extends com.nordedex.fileimportexport.annotationimporter.a.a<SequenceAnnotation> {
    /**
     * Lowercased copies of the track names, or null when none were given.
     */
    private final Collection<String> sourceName;
    private final BedAnnotationReader parserSource;
    /**
     * Null unless setAnnotationName was called. Guava's ArrayListMultimap accepts a null key, so
     * the annotations are then filed under null.
     */
    private String annotationName;

    public void setAnnotationName(String annotationName) {
        this.annotationName = annotationName;
    }
    public static class BedBlock {
        public final int size;
        public final int start;

        public BedBlock(int size, int start) {
            this.start = start;
            this.size = size;
        }

        SequenceAnnotationInterval toInterval(SequenceAnnotationInterval.Direction direction) {
            int a = start;
            // The end is inclusive: start 101 and size 50 give 101 to 150.
            int b = start + size - 1;
            return new SequenceAnnotationInterval(a, b, direction);
        }
    }

    protected String getRawLine() {
        throw new UnsupportedOperationException("This should only be used for SNP files, which are in BED format");
    }

    protected abstract boolean hasValidRecord();

    protected abstract int getTokenCount();

    public abstract String getName();

    protected abstract String getStartField();

    protected abstract String getEndField();

    protected abstract String getBlockCountField();

    protected abstract String getBlockSizesField();

    protected abstract Collection<SequenceAnnotationQualifier> getQualifiers();

    protected abstract SequenceAnnotationQualifier getScoreQualifier();

    public abstract BedBlock[] getBlocks(final SequenceAnnotationInterval mainInterval) throws DocumentImportException;

    protected abstract boolean isReverseStrand();

    protected abstract String getChromosome();

    protected boolean isFiltered() {
        // The match ignores case. With track name chr1, a record on Chr1 is kept and one on chr2
        // is filtered; with no track names, nothing is filtered.
        return sourceName != null && !sourceName.contains(getChromosome().toLowerCase());
    }

    protected BedRecord(BedAnnotationReader parserSource, Collection<String> track) {
        this.parserSource = parserSource;
        if(track != null) {
            sourceName = new ArrayList<String>();
            for (String s : track) {
                sourceName.add(s.toLowerCase());
            }
        } else {
            sourceName = null;
        }
    }

    public final Multimap<String, SequenceAnnotation> getAnnotationsByName() throws DocumentImportException {
        Multimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();
        // The reader builds the annotations; this class only decorates and groups them.
        List<SequenceAnnotation> readAnnotations = parserSource.readAnnotations(this);
        SequenceAnnotationQualifier scoreQualifier = getScoreQualifier();
        if (scoreQualifier != null) {
            for (SequenceAnnotation annotation : readAnnotations) {
                // The same qualifier object is added to every annotation of the line.
                annotation.addQualifier(scoreQualifier);
            }
        }
        annotations.putAll(annotationName, readAnnotations);
        return annotations;
    }

    protected SequenceAnnotationInterval intersect(SequenceAnnotationInterval a, SequenceAnnotationInterval mainInterval) {
        // Keeps the overlap of both intervals in the main interval's direction; for example, 50 to
        // 120 and 101 to 200 give 101 to 120.
        int min = Math.max(a.getMinimumIndex(), mainInterval.getMinimumIndex());
        int max = Math.min(a.getMaximumIndex(), mainInterval.getMaximumIndex());
        return new SequenceAnnotationInterval(min, max, mainInterval.getDirection());
    }

    protected boolean intersects(List<SequenceAnnotationInterval> intervals, int index, SequenceAnnotationInterval thickInterval) {
        // An empty thick interval never intersects anything.
        if(thickInterval.getLength() == 0) {
            return false;
        }
        SequenceAnnotationInterval currentInterval = intervals.get(index);
        return currentInterval.intersectsWith(thickInterval);
    }

    protected abstract String getNameForKey();

    public LinkedList<SequenceAnnotationInterval> toIntervals(SequenceAnnotationInterval mainInterval, BedBlock[] blocks) {
        LinkedList<SequenceAnnotationInterval> list = new LinkedList<SequenceAnnotationInterval>();
        for (BedBlock block : blocks) {
            list.add(block.toInterval(mainInterval.getDirection()));
        }
        return list;
    }

    protected SequenceAnnotation createAnnotation(final SequenceAnnotationInterval mainInterval) {
        // Base form: a single gene annotation over the main interval, named by getName.
        return new SequenceAnnotation(getName(), "gene", new SequenceAnnotationInterval[]{mainInterval});
    }

    public SequenceAnnotationInterval getMainInterval() throws DocumentImportException {
        int start = parseCoordinate(getStartField());
        int end = parseCoordinate(getEndField());

        // Start and end given in reverse order are swapped rather than rejected.
        if(start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        // A zero-length feature becomes a position between two bases
        if(start == end) {
            return SequenceAnnotationInterval.between(start + 1, end);
        }

        // BED starts are zero-based and ends exclusive, so fields 100 and 200 become the one-based
        // inclusive interval 101 to 200.
        return new SequenceAnnotationInterval(start + 1, end, getDirection());
    }

    private int parseCoordinate(String s) throws DocumentImportException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private SequenceAnnotationInterval.Direction getDirection() {
        return isReverseStrand() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }

    protected SequenceAnnotationInterval getThickInterval() throws DocumentImportException {
        String thickStartField = getBlockCountField();
        String thickEndField = getBlockSizesField();
        // If either field is missing, there is no thick interval.
        if(thickStartField == null || thickEndField == null) {
            return null;
        }

        int thickStart = parseCoordinate(thickStartField) + 1;  // thickStart is zero-based
        int thickEnd = parseCoordinate(thickEndField);

        // Fields 1000 and 2000 give 1001 to 2000, in the record's strand direction.
        return new SequenceAnnotationInterval(thickStart, thickEnd, getDirection());
    }
}
