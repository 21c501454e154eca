/*
 * Base Swing panel that holds the active result filters for a set of cloning validation statistics
 * and exports those results to a delimited file. Subclasses supply the read selection, the
 * valid/not-valid marking and applyFilters; this class stores up to one region filter and two read
 * filters and exposes them through getters. Filters work by setting filtered-out flags on contigs,
 * clones and reads inside the shared CloningValidationStatistics, and region filters also shrink
 * reads and contigs to a span. Read filters run either alone through applyTo or through
 * applyWithRegion, which asks the region filter for each contig's span with getRange.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.ContigStatistics;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.ContigStatistics.Clone;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.ContigStatistics.Read;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

public abstract class CloningValidationResultsView extends JPanel {

    /**
     * Kept apart from the two read filters because it is handed to them as an argument rather than
     * applied in the same way; null means no region restriction.
     */
    private RegionFilter regionFilter;
    /**
     * Declared as ReadFilter, but its setter only accepts an AverageQualityFilter.
     */
    private ReadFilter averageQualityFilter;
    private ReadFilter variantsFilter;

    protected final CloningValidator validator;
    protected final CloningValidationStatistics results;


    /**
     * One exporter instance is shared by every view; export passes it the whole statistics object
     * plus the list of reads to write.
     */
    private static final CloningValidationCSVExporter exporter = new CloningValidationCSVExporter();
    /**
     * Built once with the csv extension and passed, in a list with tsvFilter, at the start of
     * export.
     */
    private static final FileUtils.e csvFilter = FileUtils.a(
            FileUtils.a("Comma Separated Values", new String[]{".csv"}),
            ".csv",
            new String[]{".csv"}
    );
    private static final FileUtils.e tsvFilter = FileUtils.a(
            FileUtils.a("Tab Separated Values", new String[]{".tsv"}),
            ".tsv",
            new String[]{".tsv"}
    );

    /**
     * Package-private, so only subclasses in this package can be created; both arguments are
     * stored without checks.
     */
    CloningValidationResultsView(CloningValidator validator, CloningValidationStatistics results) {
        super();
        this.results = results;
        this.validator = validator;

    }

    /**
     * Selection and validation marking are left to subclasses; getSelectedReadsFlattened also
     * supplies the read list that exportSelected writes.
     */
    public abstract boolean areAnySelected();
    protected abstract List<Read> getSelectedReadsFlattened();

    public abstract void markAllReadsAsValid();
    public abstract void markAllReadsAsNotValid();

    public abstract void markSelectedReadsAsValid();
    public abstract void markSelectedReadsAsNotValid();

    public abstract void clearAllValidationStatuses();
    public abstract void clearSelectedReadsValidationStatuses();

    public void exportAll() throws IOException {
        export(false);
    }

    public void exportSelected() throws IOException {
        export(true);
    }

    /**
     * On a null result the method returns without writing anything. Otherwise only the first File
     * in the returned array is used, and its name picks the delimiter.
     */
    private void export(boolean selectedOnly) throws IOException {
        FileUtils.f exportPath = FileUtils.a(
                List.of(csvFilter, tsvFilter),
                ".csv",
                "OK",
                "Select Format",
                "CloningValidationResults",
                ""

        );
        if(exportPath == null) return;

        File file = exportPath.a()[0];
        // The check is on the bare suffix "tsv" with no dot: "results.tsv" gives TAB, while
        // "results.csv" or any other name gives COMMA.
        CloningValidationExportCSVOptions options = new CloningValidationExportCSVOptions(
                file.getAbsoluteFile(),
                file.getName().endsWith("tsv") ? CloningValidationCSVExporter.Delimiter.TAB : CloningValidationCSVExporter.Delimiter.COMMA
        );
        // The full statistics object always goes to the exporter; only the read list changes,
        // taken from the subclass selection or from every read.
        exporter.export(results, selectedOnly ? getSelectedReadsFlattened() : results.getAllReadsFlattened(), options);
    }

    public void setRegionFilter(RegionFilter filter) {
        this.regionFilter = filter;
    }

    public void setAverageQualityFilter(AverageQualityFilter filter) {
        this.averageQualityFilter = filter;
    }

    public void setVariantsFilter(AnnotationOverlapFilter filter) {
        variantsFilter = filter;
    }

    /**
     * Resets all three filters and then calls applyFilters. The setters do not call applyFilters,
     * so a caller sets filters and then calls it.
     */
    public void clearFilters() {
        regionFilter = null;
        averageQualityFilter = null;
        variantsFilter = null;
        applyFilters();
    }

    /**
     * The region filter is left out because subclasses fetch it separately through
     * getRegionFilter. Order is quality then variants; unset filters are dropped, so with none set
     * the list is empty.
     */
    protected List<ReadFilter> getAllStandardFilters() {
        return Stream.of(averageQualityFilter, variantsFilter)
                .filter(f -> f != null)
                .collect(Collectors.toList());
    }

    protected RegionFilter getRegionFilter() {
        return regionFilter;
    }

    public ReadFilter getAverageQualityFilter() {
        return averageQualityFilter;
    }

    public ReadFilter getVariantsFilter() {
        return variantsFilter;
    }

    /**
     * Implemented by subclasses; clearFilters calls it once all three filters are null.
     */
    public abstract void applyFilters();

    /**
     * applyTo runs the filter over the whole results; applyWithRegion gets the active region
     * filter so the filter can use each contig's span from getRange.
     */
    public interface ReadFilter {

        void applyTo(CloningValidationStatistics results);
        void applyWithRegion(CloningValidationStatistics results, RegionFilter regionFilter);

    }

    private interface IntCondition {
        boolean accepts(int value);
    }

    /**
     * Inclusive on both ends: (20, 30) accepts 20 and 30 and rejects 31. If min is greater than
     * max, no value is accepted.
     */
    public static class RangeCondition implements IntCondition {
        final int lowerBound;
        final int upperBound;
        public RangeCondition(int min, int max) {
            this.lowerBound = min;
            this.upperBound = max;
        }

        @Override
        public boolean accepts(int value) {
            return value >= lowerBound && value <= upperBound;
        }
    }

    /**
     * Accepts only values strictly above the threshold: with threshold 20, 21 passes and 20 fails.
     */
    public static class LessThanCondition implements IntCondition {
        final int threshold;

        public LessThanCondition(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public boolean accepts(int value) {
            return threshold < value;
        }
    }

    /**
     * Accepts only values strictly below the threshold: with threshold 20, 19 passes and 20 fails.
     */
    public static class GreaterThanCondition implements IntCondition {
        final int threshold;

        public GreaterThanCondition(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public boolean accepts(int value) {
            return threshold > value;
        }
    }

    public static class EqualsCondition implements IntCondition {
        final int value;

        public EqualsCondition(int value) {
            this.value = value;
        }

        @Override
        public boolean accepts(int val) {
            return value == val;
        }
    }

    /**
     * Base for filters that test one integer per clone or read against an IntCondition. An empty
     * Optional from valueOf means the item is not judged and stays as it is.
     */
    private static abstract class ThresholdFilter implements ReadFilter {
        IntCondition condition;

        protected ThresholdFilter(IntCondition condition) {
            this.condition = condition;
        }

        abstract Optional<Integer> valueOf(Read read);
        abstract Optional<Integer> valueOf(Clone clone);

        /**
         * Only ever sets flags to true, so each pass adds exclusions and never clears earlier
         * ones. A rejected clone is dropped whole and its reads are not examined.
         */
        @Override
        public void applyTo(CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                int cloneCount = contig.clones.size() + contig.unassignedReads.size();
                for(Clone clone : contig.clones) {
                    Optional<Integer> result = valueOf(clone);
                    // Starts at the clone's read count and goes down once per rejected read. A
                    // clone with three reads and two rejected keeps one and stays in. A clone with
                    // no reads reaches zero straight away and is marked too.
                    int readCount = clone.reads.size();
                    if(result.isPresent() && !condition.accepts(result.get())) {
                        clone.setFilteredOut(true);
                        cloneCount--;
                    } else {
                        for(Read read : clone.reads) {
                            result = valueOf(read);
                            if(result.isPresent() && !condition.accepts(result.get())) {
                                read.setFilteredOut(true);
                                readCount--;
                            }
                        }
                        if(readCount == 0) {    //if read count goes to zero we need to invalid the parent clone
                            clone.setFilteredOut(true);
                            cloneCount--;
                        }
                    }
                }
                // Unassigned reads have no parent clone, so only the read itself is marked.
                for(Read read : contig.unassignedReads) {
                    Optional<Integer> result = valueOf(read);
                    if(result.isPresent() && !condition.accepts(result.get())) {
                        read.setFilteredOut(true);
                        cloneCount--;
                    }
                }

            }
        }


    }

    public static class AverageQualityFilter extends ThresholdFilter {

        public AverageQualityFilter(IntCondition condition) {
            super(condition);
        }

        /**
         * The cast drops any fractional part, so an average of 29.8 is tested as 29.
         */
        @Override
        Optional<Integer> valueOf(Read read) {
            return Optional.of((int)read.averageQuality);
        }
        /**
         * Clones carry no quality value, so they are only dropped when every one of their reads is
         * rejected.
         */
        @Override
        Optional<Integer> valueOf(Clone clone) {
            return Optional.empty();
        }

        /**
         * Quality does not depend on position, so the region is ignored and the plain filter runs.
         */
        @Override
        public void applyWithRegion(CloningValidationStatistics results, RegionFilter regionFilter) {
            applyTo(results);
        }

    }

    /**
     * Base for filters that pick a span of the reference for each contig; subclasses find the span
     * in applyTo and report it through getRange.
     */
    public static abstract class RegionFilter implements ReadFilter {
        /**
         * Restricts every read in clones, then the unassigned reads, then the contig itself to
         * [start, end]. The overload below does the same for one contig.
         */
        protected void restrictTo(int start, int end, CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                for(Clone clone : contig.clones) {
                    for(Read read : clone.reads) {
                        read.restrictToRegion(start, end);
                    }
                }
                for(Read read : contig.unassignedReads) {
                    read.restrictToRegion(start, end);
                }
                contig.restrictToRegion(start, end);
            }
        }

        protected void restrictTo(int start, int end, ContigStatistics results) {
            for(Clone clone : results.clones) {
                for(Read read : clone.reads) {
                    read.restrictToRegion(start, end);
                }
            }
            for(Read read : results.unassignedReads) {
                read.restrictToRegion(start, end);
            }
            results.restrictToRegion(start, end);

        }

        /**
         * Returns the [start, end] region used for the given contig.
         */
        protected abstract int[] getRange(ContigStatistics contigStatistics);
        /**
         * A region filter is never the read filter in a region pass, so this variant always
         * throws.
         */
        @Override
        public void applyWithRegion(CloningValidationStatistics results, RegionFilter regionFilter) {
            throw new UnsupportedOperationException("Region filters cannot be combined with region filters");
        }

    }

    /**
     * Uses the same fixed span for every contig.
     */
    public static class RangeRegionFilter extends RegionFilter {

        final int start, end;

        public RangeRegionFilter(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public void applyTo(CloningValidationStatistics results) {
            // Only the end is checked against the reference: with end 1500, a contig of reference
            // length 1200 is dropped whole, while one of length 1500 is kept and restricted. The
            // start is not checked.
            for(ContigStatistics contig : results.getContigs()) {
                if(end > contig.referenceLength) {
                    contig.setFilteredOut(true);
                } else {
                    restrictTo(start, end, contig);
                }
            }
        }

        @Override
        public int[] getRange(ContigStatistics contig) {
            return new int[]{start, end};
        }
    }

    /**
     * Region is the span of the first reference annotation matching the given type and, if the
     * name is non-null, that exact name.
     */
    public static class AnnotationRegionFilter extends RegionFilter {

        final String annotationType, annotationName;
        /**
         * Keyed by contig; entries are added here and never removed, so spans from earlier applyTo
         * calls on this instance remain.
         */
        final Map<ContigStatistics, int[]> rangesByRead = new HashMap<>();

        public AnnotationRegionFilter(String annotationType, String annotationName) {
            this.annotationType = annotationType;
            this.annotationName = annotationName;
        }

        @Override
        public void applyTo(CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                // The contig's alignment document is expected to be present; sequence 0 of it
                // serves as the reference whose annotations are searched.
                DefaultAlignmentDocument contigDoc = (DefaultAlignmentDocument) contig.contigDocument.getDocumentOrThrow(
                        IllegalStateException.class);
                List<SequenceAnnotation> candidates = contigDoc.getSequence(0)
                        .getSequenceAnnotations()
                        .stream()
                        .filter(ann -> ann.getType().equals(annotationType))
                        .filter(ann -> annotationName == null || annotationName.equals(ann.getName()))
                        .collect(Collectors.toList());

                if(candidates.isEmpty()) {
                    contig.setFilteredOut(true);
                } else {
                    // Only the first candidate is used. Its span runs from the lowest start to the
                    // highest end, so intervals 100-200 and 300-350 give 100-350, gap included.
                    List<SequenceAnnotationInterval> intervals = candidates.get(0).getIntervals();
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for(SequenceAnnotationInterval interval : intervals) {
                        min = Math.min(interval.getMinimumIndex(), min);
                        max = Math.max(interval.getMaximumIndex(), max);
                    }
                    // An annotation without intervals leaves both sentinels in place, and the
                    // contig is dropped instead of restricted.
                    if(min == Integer.MAX_VALUE || max == Integer.MIN_VALUE) {
                        contig.setFilteredOut(true);
                    } else {
                        rangesByRead.put(contig, new int[]{min, max});
                        restrictTo(min, max, contig);
                    }
                }
            }
        }

        @Override
        public int[] getRange(ContigStatistics contig) {
            // Contigs with no recorded span, such as dropped ones, get the full int range, so a
            // later region pass treats every position as inside.
            return rangesByRead.getOrDefault(contig, new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE});
        }
    }

    /**
     * Region runs from the start of one annotation to the end of another, each matched by type and
     * optional name as in AnnotationRegionFilter.
     */
    public static class AnnotationPairRegionFilter extends RegionFilter {

        final String startType, startName, endType, endName;
        final Map<ContigStatistics, int[]> rangesByRead = new HashMap<>();

        public AnnotationPairRegionFilter(String startType, String startName, String endType, String endName) {
            this.startType = startType;
            this.startName = startName;
            this.endType = endType;
            this.endName = endName;
        }

        @Override
        public void applyTo(CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                SequenceDocument refSeq = ((DefaultAlignmentDocument) contig.contigDocument.getDocumentOrThrow(
                        IllegalStateException.class)).getSequence(0);

                List<SequenceAnnotation> firstCandidates = refSeq.getSequenceAnnotations()
                        .stream()
                        .filter(ann -> ann.getType()
                                .equals(startType))
                        .filter(ann -> startName == null || startName.equals(ann.getName()))
                        .collect(Collectors.toList());

                List<SequenceAnnotation> lastCandidates = refSeq.getSequenceAnnotations()
                        .stream()
                        .filter(ann -> ann.getType()
                                .equals(endType))
                        .filter(ann -> endName == null || endName.equals(ann.getName()))
                        .collect(Collectors.toList());


                if(firstCandidates.isEmpty() || lastCandidates.isEmpty()) {
                    contig.setFilteredOut(true);
                } else {
                    // Start comes from the first start candidate and end from the last end
                    // candidate: a start annotation at 500-520 and an end at 1000-1020 give
                    // 500-1020.
                    List<SequenceAnnotationInterval> startIntervals = firstCandidates.get(0).getIntervals();
                    List<SequenceAnnotationInterval> endIntervals = lastCandidates.get(lastCandidates.size() - 1).getIntervals();
                    int start = Integer.MAX_VALUE;
                    for(SequenceAnnotationInterval interval : startIntervals) {
                        start = Math.min(interval.getMinimumIndex(), start);
                    }
                    int end = Integer.MIN_VALUE;
                    for(SequenceAnnotationInterval interval : endIntervals) {
                        end = Math.max(interval.getMaximumIndex(), end);
                    }
                    // If the start annotation lies past the end one, for example starting at 1200
                    // when the end is 1020, the contig is dropped. A start equal to the end is
                    // kept as a one-position span.
                    if(start > end || start == Integer.MAX_VALUE || end == Integer.MIN_VALUE) {
                        contig.setFilteredOut(true);
                    } else {
                        this.rangesByRead.put(contig, new int[]{start, end});
                        restrictTo(start, end, contig);
                    }
                }

            }
        }

        @Override
        public int[] getRange(ContigStatistics contig) {
            // Same full-range default as AnnotationRegionFilter for contigs without a recorded
            // span.
            return rangesByRead.getOrDefault(contig,
                    new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE});
        }
    }

    /**
     * Base for variant filters that decide by where a read's variant annotations fall in the
     * region.
     */
    protected static abstract class AnnotationOverlapFilter implements ReadFilter {

        /**
         * Checks whether any of the annotations starts or ends strictly inside the region between start and end.
         *
         * @param allMutations when false, only annotations with an empty "Amino Acid Change" qualifier are considered
         */
        protected boolean overlapsRange(List<SequenceAnnotation> annotations, int start, int end, boolean allMutations) {
            // Both bounds are exclusive. With region 100-200, a variant at 150 counts, one at
            // exactly 100 does not, and one spanning 50-250 does not, since neither of its ends
            // lies inside. An annotation without intervals keeps the sentinels and never matches.
            // With the full-range default, any ordinary position counts.
            for(SequenceAnnotation annotation : annotations) {
                if(allMutations || "".equals(annotation.getQualifierValue("Amino Acid Change"))) {
                    List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                    int minVariantPos = Integer.MAX_VALUE;
                    int maxVariantPos = Integer.MIN_VALUE;
                    for(SequenceAnnotationInterval interval : intervals) {
                        minVariantPos = Math.min(interval.getMinimumIndex(), minVariantPos);
                        maxVariantPos = Math.max(interval.getMaximumIndex(), maxVariantPos);
                    }
                    if (minVariantPos < end && minVariantPos > start || (maxVariantPos > start && maxVariantPos < end)) { // we are within bounds return immediately
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Keeps only reads without variants; a clone is dropped once none of its reads is left.
     */
    public static class VariantCountFilter extends AnnotationOverlapFilter {

        @Override
        public void applyTo(CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                for(Clone clone : contig.clones) {
                    int readCount = clone.reads.size();
                    for(Read read : clone.reads) {
                        // Any variant anywhere in the read drops it in the plain pass, whatever
                        // its position.
                        if(read.variantCount > 0) {
                            read.setFilteredOut(true);
                            readCount--;
                        }
                    }
                    if(readCount == 0) {
                        clone.setFilteredOut(true);
                    }
                }
                for(Read read : contig.unassignedReads) {
                    if(read.variantCount > 0) {
                        read.setFilteredOut(true);
                    }
                }
            }
        }

        @Override
        public void applyWithRegion(CloningValidationStatistics results, RegionFilter regionFilter) {
            for(ContigStatistics contig : results.getContigs()) {
                int start = regionFilter.getRange(contig)[0];
                int end = regionFilter.getRange(contig)[1];
                for(Clone clone : contig.clones) {
                    int readCount = clone.reads.size();
                    for(Read read : clone.reads) {
                        if(overlapsRange(read.variants, start, end, true)) {
                            read.setFilteredOut(true);
                            readCount--;
                        }
                    }
                    if(readCount == 0) {
                        clone.setFilteredOut(true);
                    }
                }
                for(Read read : contig.unassignedReads) {
                    if(overlapsRange(read.variants, start, end, true)) {
                        read.setFilteredOut(true);
                    }
                }
            }
        }

    }

    /**
     * The opposite of VariantCountFilter: keeps reads that do have variants of the chosen kind.
     * The flag picks variantCount when true and silentVariantCount when false.
     */
    public static class VariantTypeFilter extends AnnotationOverlapFilter {
        boolean useFirstCount;;
        public VariantTypeFilter(boolean useFirstCount) {
            this.useFirstCount = useFirstCount;
        }

        @Override
        public void applyTo(CloningValidationStatistics results) {
            for(ContigStatistics contig : results.getContigs()) {
                for(Clone clone : contig.clones) {
                    int readCount = clone.reads.size();
                    for(Read read : clone.reads) {
                        // A read with zero of the chosen count is dropped; a clone is dropped when
                        // all of its reads are.
                        if((useFirstCount ? read.variantCount : read.silentVariantCount) == 0) {
                            read.setFilteredOut(true);
                            readCount--;
                        }
                    }
                    if(readCount == 0) {
                        clone.setFilteredOut(true);
                    }
                }
                for(Read read : contig.unassignedReads) {
                    if((useFirstCount ? read.variantCount : read.silentVariantCount) == 0) {
                        read.setFilteredOut(true);
                    }
                }
            }
        }

        @Override
        public void applyWithRegion(CloningValidationStatistics results, RegionFilter regionFilter) {
            for(ContigStatistics contig : results.getContigs()) {
                int start = regionFilter.getRange(contig)[0];
                int end = regionFilter.getRange(contig)[1];
                for(Clone clone : contig.clones) {
                    int readCount = clone.reads.size();
                    for(Read read : clone.reads) {
                        if(!overlapsRange(read.variants, start, end, useFirstCount)) {
                            read.setFilteredOut(true);
                            readCount--;
                        }
                    }
                    if(readCount == 0) {
                        clone.setFilteredOut(true);
                    }
                }
                for(Read read : contig.unassignedReads) {
                    if(!overlapsRange(read.variants, start, end, useFirstCount)) {
                        read.setFilteredOut(true);
                    }
                }
            }
        }
    }

    /**
     * Each constant carries a display label that toString returns; for example, RANGE prints "In
     * the range of".
     */
    public static enum Comparator {
        GREATER_THAN("GREATER THAN"),
        LESS_THAN("LESS THAN"),
        EQUALS("EQUALS"),
        RANGE("In the range of"),
        ;

        Comparator(String name) {
            this.name = name;
        }
        private final String name;

        @Override
        public String toString() {
            return name;
        }
    }

}
