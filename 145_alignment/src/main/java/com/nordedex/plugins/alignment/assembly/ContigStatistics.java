/*
 * Collects contig and scaffold lengths, plus a separate running tally of lengths, and renders
 * summary statistics as an HTML table. Contig and scaffold lengths live in growable int arrays
 * that are sorted ascending on demand. Each add clears the sorted flag, and each query re-sorts if
 * needed and then scans down from the largest length, stopping at the first one below the cutoff.
 * The addLength tally keeps only count, sum, minimum and maximum, and it fills the Unused Reads
 * column. toHtmlTable runs the per-cutoff queries for cutoffs 0, 100 and 1000 and passes each row
 * to appendRow, which picks the columns to print.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArrayList;

import java.util.Arrays;

/**
 * Contains statistics about a set of contigs
 */
public class ContigStatistics {
    private IntArrayList contigLengths = new IntArrayList(100);
    private IntArrayList scaffoldLengths = new IntArrayList(100);
    /**
     * False after any add. Query methods sort both arrays in place before reading them, so the
     * stored order is no longer insertion order afterwards.
     */
    private boolean sorted = false;

    private long count = 0;
    private long totalLength = 0;
    /**
     * Integer.MIN_VALUE is also the blank-cell marker in appendRow. addLength overwrites both
     * fields on its first call, because count is then 1.
     */
    private int minLength = Integer.MIN_VALUE;
    private int maxLength = Integer.MIN_VALUE;

    public ContigStatistics() {

    }

    public void addContig(int length) {
        contigLengths.add(length);
        sorted = false;
    }

    public void addScaffold(int length) {
        scaffoldLengths.add(length);
        sorted = false;
    }

    public void addLength(int length) {
        count += 1;
        totalLength += length;
        if(count==1 || length < minLength) {
            minLength = length;
        }
        if(count==1 || length > maxLength) {
            maxLength = length;
        }
    }

    private void ensureSorted() {
        if(sorted) {
            return;
        }
        // Sorts only the used prefix of each backing array; slots past size are spare capacity.
        Arrays.sort(contigLengths.data, 0, contigLengths.size);
        Arrays.sort(scaffoldLengths.data, 0, scaffoldLengths.size);
        sorted = true;
    }

    /**
     * @param minLength lower cutoff of contig lengths to count.
     * @param areScaffolds whether to calculate on contigs, or scaffolds and singlets
     * @return the N50, or if countOnly the number of contigs at least the N50
     */
    int getN50(int minLength, boolean countOnly, boolean areScaffolds) {
        ensureSorted();
        IntArrayList toUse = areScaffolds ? scaffoldLengths : contigLengths;

        // get number of bases to cover
        long totalLength = getSumLengths(minLength, areScaffolds);
        // Half the filtered total, rounded up. Example: lengths 50, 150 and 200 with cutoff 100
        // sum to 350, so toCover is 175. The loop takes 200 first and reaches 175 in one step, so
        // the N50 is 200 and the count is 1.
        long toCover = (totalLength/2 + totalLength%2);

        // the longest lengths are at the end of the sorted array
        int contig_i = toUse.size;
        long totalLengthSoFar = 0;
        int count = 0;
        // Walks down from the longest length. The filtered lengths are exactly the top of the
        // sorted array, and toCover never exceeds their sum, so the loop never reaches lengths
        // below the cutoff. With no qualifying lengths toCover is 0 and the loop does not run.
        while(totalLengthSoFar < toCover) {
            contig_i--;
            totalLengthSoFar += toUse.data[contig_i];
            count++;
        }

        if(countOnly) {
            return count;
        }

        // Handles the empty case, where contig_i still equals size and would index past the used
        // data.
        if(count == 0) {
            return 0;
        }

        return toUse.data[contig_i];
    }

    /**
     * @param minLength minimum contig length to count
     * @param areScaffolds whether to calculate on contigs, or scaffolds and singlets
     * @return sum of contig lengths of contigs at least minLength
     */
    long getSumLengths(int minLength, boolean areScaffolds) {
        ensureSorted();
        IntArrayList toUse = areScaffolds ? scaffoldLengths : contigLengths;

        long totalLength = 0;
        // The sort is what makes the early stop correct: once one length is below minLength, all
        // earlier ones are too.
        for(int i = toUse.size-1; i>=0 && toUse.data[i] >= minLength; i--) {
            totalLength += toUse.data[i];
        }
        return totalLength;
    }

    int countAtLeast(int minLength, boolean areScaffolds) {
        ensureSorted();
        IntArrayList toUse = areScaffolds ? scaffoldLengths : contigLengths;

        int count = 0;
        for(int i = toUse.size-1; i>=0 && toUse.data[i]>=minLength; i--) {
            count++;
        }
        return count;
    }

    /**
     * @param minLength minimum contig length to count
     * @param areScaffolds whether to calculate on contigs, or scaffolds and singlets
     * @return average of contig lengths at least minLength
     */
    long getMeanLength(int minLength, boolean areScaffolds) {
        ensureSorted();

        int count = countAtLeast(minLength, areScaffolds);
        if(count == 0) {
            return 0;
        }
        return getSumLengths(minLength, areScaffolds)/count;
    }

    /**
     * Median of the count longest lengths, which occupy indices size-count to size-1. For an even
     * count, the two middle indices are size-(count+1)/2 and size-1-count/2. Example: size 5 and
     * count 2 give indices 4 and 3, averaged with integer division. For an odd count, size 5 and
     * count 3 give index 3, the middle of indices 2 to 4.
     */
    long getMedianLength(int minLength, boolean areScaffolds) {
        ensureSorted();
        IntArrayList toUse = areScaffolds ? scaffoldLengths : contigLengths;

        int count = countAtLeast(minLength, areScaffolds);
        if(count == 0) {
            return 0;
        }
        if(count%2==0) {
            return (toUse.data[toUse.size-((count+1)/2)] + toUse.data[toUse.size-1-(count/2)])/2;
        } else {
            return toUse.data[toUse.size-1-(count/2)];
        }
    }

    /**
     * @param minLength minimum contig length to count
     * @param areScaffolds whether to calculate on contigs, or scaffolds and singlets
     * @return minimum contig length which is at least minLength
     */
    private int getMinLength(int minLength, boolean areScaffolds) {
        ensureSorted();
        IntArrayList toUse = areScaffolds ? scaffoldLengths : contigLengths;

        int countAtLeast = countAtLeast(minLength, areScaffolds);
        if(countAtLeast == 0) {
            return 0;
        }
        // Index size-countAtLeast is the first qualifying length in ascending order, which is the
        // shortest length not below the cutoff.
        return toUse.data[toUse.size-countAtLeast];
    }

    /**
     * @return an HTML table listing various stats about the contig/scaffold lengths
     */
    public String toHtmlTable() {
        ensureSorted();

        StringBuilder statsHtml = new StringBuilder();
        int contigCount = contigLengths.size;
        int scaffoldCount = scaffoldLengths.size;
        int[] contigLengthsArray = contigLengths.data;
        // No contigs yields an empty string. A lone contig with no addLength data yields two plain
        // lines instead of a table.
        if(contigCount == 0) {
            return statsHtml.toString();
        }
        int maxContigLength = contigLengthsArray[contigCount-1];
        int maxScaffoldLength = scaffoldCount > 0 ? scaffoldLengths.data[scaffoldCount-1] : 0;

        if(contigCount == 1 && count == 0) {
            return "Number of contigs: " + contigCount + "<br>" +
                   "Contig Length (bp): " + StringUtilities.commaFormat(maxContigLength) + "<br>";
        }

        // MIN_VALUE blanks the mean cell when there is no addLength data, instead of dividing by
        // zero.
        long meanLength =  count > 0 ? (totalLength / count) : Integer.MIN_VALUE;
        statsHtml.append("<table><tr><th align='left'>Statistics</th>");

        // colCount is the number of contig value columns and drives appendRow. A non-empty >=1000
        // column implies a non-empty >=100 column, so the shown thresholds always form the prefix
        // 0, 100, 1000, which matches appendRow's positional indexing.
        int colCount = 1;
        int scaffoldColCount = 0;
        if(count > 0) {
            statsHtml.append("<th>&nbsp;Unused Reads&nbsp;</th>");
        }
        if(contigCount > 1) {
            statsHtml.append("<th>&nbsp;All Contigs&nbsp;</th>");
            int contigsGreaterThanOneHundredBp = countAtLeast(100, false);
            if(contigsGreaterThanOneHundredBp > 0) {
                colCount++;
                statsHtml.append("<th>&nbsp;Contigs >=100 bp&nbsp;</th>");
            }
            int contigsGreaterThanOneThousandBp = countAtLeast(1000, false);
            if(contigsGreaterThanOneThousandBp > 0) {
                colCount++;
                statsHtml.append("<th>&nbsp;Contigs >=1000 bp&nbsp;</th>");
            }
            // Scaffold columns appear only when there are several contigs; with a single contig,
            // scaffoldColCount stays 0 and the scaffold values are ignored.
            if(scaffoldCount > 0) {
                scaffoldColCount = 1;
                statsHtml.append("<th>&nbsp;All Scaffolds&nbsp;</th>");
                int scaffoldsGreaterThanOneHundredBp = countAtLeast(100, true);
                if(scaffoldsGreaterThanOneHundredBp > 0) {
                    scaffoldColCount++;
                    statsHtml.append("<th>&nbsp;Scaffolds >=100 bp&nbsp;</th>");
                }
                int scaffoldsGreaterThanOneThousandBp = countAtLeast(1000, true);
                if(scaffoldsGreaterThanOneThousandBp > 0) {
                    scaffoldColCount++;
                    statsHtml.append("<th>&nbsp;Scaffolds >=1000 bp&nbsp;</th>");
                }
            }
        } else {
            statsHtml.append("<th>&nbsp;Contigs&nbsp;</th>");
        }
        statsHtml.append("</tr>");

        appendRow(statsHtml, colCount, scaffoldColCount, "Number of", count,
                countAtLeast(0, false),
                countAtLeast(100, false),
                countAtLeast(1000, false),
                countAtLeast(0, true),
                countAtLeast(100, true),
                countAtLeast(1000, true));

        appendRow(statsHtml, colCount, scaffoldColCount, "Min Length (bp)", minLength,
                getMinLength(0, false),
                getMinLength(100,false),
                getMinLength(1000, false),
                getMinLength(0, true),
                getMinLength(100, true),
                getMinLength(1000, true));

        // Median and N50 have no value for the addLength tally, so MIN_VALUE leaves that cell
        // blank.
        appendRow(statsHtml, colCount, scaffoldColCount, "Median Length (bp)", Integer.MIN_VALUE,
                getMedianLength(0, false),
                getMedianLength(100, false),
                getMedianLength(1000, false),
                getMedianLength(0, true),
                getMedianLength(100, true),
                getMedianLength(1000, true));

        appendRow(statsHtml, colCount, scaffoldColCount, "Mean Length (bp)",meanLength,
                getMeanLength(0, false),
                getMeanLength(100, false),
                getMeanLength(1000, false),
                getMeanLength(0, true),
                getMeanLength(100, true),
                getMeanLength(1000, true));

        // The largest contig is the maximum for every threshold column shown, because a threshold
        // column only appears when some contig reaches it. The same holds for scaffolds.
        appendRow(statsHtml, colCount, scaffoldColCount, "Max Length (bp)",maxLength, maxContigLength,
                maxContigLength, maxContigLength, maxScaffoldLength, maxScaffoldLength, maxScaffoldLength);

        appendRow(statsHtml, colCount, scaffoldColCount, "N50 Length (bp)",Integer.MIN_VALUE,
                getN50(0, false,false),
                getN50(100, false,false),
                getN50(1000, false,false),
                getN50(0, false,true),
                getN50(100, false,true),
                getN50(1000, false,true));

        appendRow(statsHtml, colCount, scaffoldColCount, "Number of contigs >= N50",Integer.MIN_VALUE,
                getN50(0, true,false),
                getN50(100, true,false),
                getN50(1000, true,false),
                getN50(0, true,true),
                getN50(100, true,true),
                getN50(1000, true,true));

        appendRow(statsHtml, colCount, scaffoldColCount, "Length Sum (bp)",totalLength,
                getSumLengths(0, false),
                getSumLengths(100, false),
                getSumLengths(1000, false),
                getSumLengths(0, true),
                getSumLengths(100, true),
                getSumLengths(1000, true));
        statsHtml.append("</table>");
        return statsHtml.toString();
    }

    /**
     * values[0] is the unused reads value, values[1..3] the contig values and values[4..6] the scaffold values.
     */
    private void appendRow(StringBuilder builder, int contigColCount, int scaffoldColCount, String rowLabel, long... values) {
        builder.append("<tr><td>").append(rowLabel).append("</td>");
        int i = count > 0 ? 0 : 1; // skip the unused reads column when there are none
        // Prints values[1] to values[contigColCount], preceded by values[0] when the tally is
        // non-empty. Example: colCount 2 with no tally prints values[1] and values[2].
        for(int end = values.length; i < end && i < contigColCount+1; i++) {
            long value = values[i];
            builder.append( "<td align='center'>");
            // Integer.MIN_VALUE, widened to long, marks a cell left empty.
            if(value != Integer.MIN_VALUE) {
                builder.append(StringUtilities.commaFormat(value));
            }
            builder.append( "</td>");
        }
        // Scaffold values start at index 4, however many contig columns were printed.
        for(int j =0; j < scaffoldColCount; j++) {
            long value = values[4+j];
            builder.append( "<td align='center'>");
            if(value != Integer.MIN_VALUE) {
                builder.append(StringUtilities.commaFormat(value));
            }
            builder.append( "</td>");
        }
        builder.append( "</tr>");
    }
}
