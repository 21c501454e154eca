/*
 * Maps one row of a tab-separated gene table onto the generic BED line parser by fixed column
 * positions, leaving column access, column count and comment detection to subclasses. Columns 3
 * and 4 supply start and end and columns 5 and 6 the thick region. Columns 7 to 9 hold the block
 * count and the comma-separated block starts and ends. Column 10 becomes an identifier qualifier,
 * and column 14 holds a per-block list that intersects consults.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.AnnotationBuilder;
import com.nordedex.plugins.bedimporter.BedLineParser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

abstract class BedFeatureParser extends BedLineParser {
    /**
     * Column 14 split on commas, read on the first intersects call and reused for later intervals
     * of the same row; it stays null when the row has 14 or fewer columns.
     */
    private String[] columns = null;
    private boolean columnsParsed = false;
    BedFeatureParser(AnnotationBuilder annotationBuilder, Collection<String> prettyUrls) {
        super(annotationBuilder, prettyUrls);
    }

    @Override
    protected boolean isHeaderLine() {
        // True whenever the row has at least getBlockCount(), that is 10, columns.
        return getColumnCount() >= getBlockCount();
    }

    @Override
    protected int getBlockCount() {
        return 10;
    }

    @Override
    public String getChromosome() {
        // Column 11 is used when the row has more than 11 columns; otherwise column 0.
        return getColumnCount() > 11 ? getColumn(11) : getColumn(0);
    }

    protected abstract String getColumn(int columnNumber);

    @Override
    protected String getStartField() {
        return getColumn(3);
    }

    @Override
    protected String getEndField() {
        return getColumn(4);
    }

    @Override
    protected String getThickStartField() {
        return getColumn(5);
    }

    @Override
    protected String getThickEndField() {
        return getColumn(6);
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> getQualifiers() {
        // The identifier needs column 10, which exists only when there are more than 10 columns;
        // shorter rows get no qualifiers.
        if(getColumnCount() <= 10) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SequenceAnnotationQualifier("identifier", getColumn(10)));
    }

    protected abstract int getColumnCount();

    @Override
    protected boolean isFiltered() {
        return isCommentLine() || super.isFiltered();
    }

    protected abstract boolean isCommentLine();

    @Override
    public Block[] getBlocks(final SequenceAnnotationInterval importedInterval) throws DocumentImportException {
        // The count in column 7 must equal the number of comma-separated entries in columns 8 and
        // 9. A trailing comma adds no entry, because String.split drops trailing empty strings:
        // "100,200," gives two starts.
        Block[] blocks = new Block[Integer.parseInt(getColumn(7))];
        final String[] starts = getColumn(8).split(",");
        final String[] ends = getColumn(9).split(",");
        if(starts.length != blocks.length) {
            throw new DocumentImportException("Number of exons does not match number of exon starts");
        }
        if(ends.length != blocks.length) {
            throw new DocumentImportException("Number of exons does not match number of exon ends");
        }
        for(int i = 0; i < blocks.length; i++) {
            blocks[i] = buildInterval(starts[i], ends[i]);
        }

        return blocks;
    }

    /**
     * Builds a Block from end minus start and start plus one. For start "100" and end "250", the
     * arguments are 150 and 101.
     */
    private static Block buildInterval(String start, String end)  {
        final int relativeStart = Integer.parseInt(start);
        final int relativeEnd = Integer.parseInt(end);
        return new Block(relativeEnd - relativeStart, relativeStart + 1);
    }

    @Override
    protected boolean isReverseStrand()  {
        return getColumn(3).equals("-");
    }

    @Override
    protected String getName() {
        return getColumn(1);
    }

    @Override
    protected String getStrand() {
        return getColumn(0);
    }

    @Override
    protected boolean intersects(List<SequenceAnnotationInterval> intervals, int intervalBeingChecked, SequenceAnnotationInterval interval) {
        // Only intervals that the base check accepts are looked at further. Such an interval
        // counts only if its entry in column 14 is not "-1", and a row with no column 14 always
        // gives false.
        if(!super.intersects(intervals, intervalBeingChecked, interval)) {
            return false;
        }
        // A separate flag is needed because null is a valid parsed result, which a null check
        // alone could not tell apart from "not yet read".
        if(!columnsParsed) {
            columnsParsed = true;
            columns = getColumnCount() > 14 ? getColumn(14).split(",") : null;
        }
        return columns != null && !columns[intervalBeingChecked].equals("-1");
    }


}
