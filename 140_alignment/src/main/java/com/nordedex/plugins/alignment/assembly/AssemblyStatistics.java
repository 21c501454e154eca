/*
 * Builds assembly statistics from lengths added one at a time and renders them as an HTML table.
 * For contigs and scaffolds it reports count, min, median, mean, max, N50 and sum, for all lengths
 * and for lengths of at least 100 and 1000. Contig and scaffold lengths are stored unsorted; a
 * dirty flag makes the next query sort the backing arrays in place once. Every statistic then
 * scans down from the longest end of those ascending arrays. Unused reads are not stored, only
 * their count, total, min and max. Integer.MIN_VALUE marks a table cell left blank.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArrayList;

import java.util.Arrays;

/**
 * Calculate Assembly Statistics
 * Add contigs, call getSummaryHtml to get computed values in a neat table display.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class AssemblyStatistics {

    // Only the first size slots of each backing array hold values; the rest is spare capacity and
    // is never read.
    private IntArrayList contigLengths = new IntArrayList(100);
    private IntArrayList scaffoldLengths = new IntArrayList(100);
    // Cleared by every add, so any statistic asked for after new lengths arrive re-sorts first.
    private boolean sorted = false;

    private long readCount = 0;
    private long totalLength = 0;
    // Integer.MIN_VALUE doubles as the blank-cell marker, so read min and max print nothing until
    // a read is added.
    private int minLength = Integer.MIN_VALUE;
    private int maxLength = Integer.MIN_VALUE;

    public void addContigLength(int length) {
        contigLengths.add(length);
        sorted = false;
    }

    public void addScaffoldLength(int length) {
        scaffoldLengths.add(length);
        sorted = false;
    }

    public void addUnusedReadLength(int length) {
        readCount++;
        totalLength += length;

        // The first read seeds both min and max, so the Integer.MIN_VALUE starting value never
        // wins the comparison.
        if (readCount == 1 || length < minLength) {
            minLength = length;
        }
        if (readCount == 1 || length > maxLength) {
            maxLength = length;
        }
    }

    private void ensureSorted() {
        if (sorted) {
            return;
        }
        // Sorts only the filled prefix, leaving spare capacity untouched; every scan below relies
        // on ascending order.
        Arrays.sort(contigLengths.elements, 0, contigLengths.size);
        Arrays.sort(scaffoldLengths.elements, 0, scaffoldLengths.size);
        sorted = true;
    }


    /**
     * @param minLength         minimum length to consider
     * @param countingNs        if false, return N50 value; otherwise, return N50 count
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    int getNxValue(int minLength, boolean countingNs, boolean scaffolds) {
        ensureSorted();

        IntArrayList lens = scaffolds ? scaffoldLengths : contigLengths;

        long totalThreshold = sumLengthsAtLeast(minLength, scaffolds);
        // Target is half the eligible sum, rounded up. Example: ascending lengths [2,4,5] with
        // threshold 0 give sum 11 and target 6. Adding 5 gives total 5 (n=1); adding 4 gives total
        // 9 (n=2). So N50 is 4 and the count is 2. Because the eligible sum covers exactly the top
        // entries, the walk reaches the target before leaving them.
        long target = totalThreshold / 2 + totalThreshold % 2;
        long total = 0;


        int lengthsPos = lens.size;

        int n = 0;
        while (total < target) {
            --lengthsPos;
            total += lens.elements[lengthsPos];
            n++;
        }
        if (countingNs) {
            return n;
        }
        // n is 0 only when the target is 0, either no eligible lengths or all zero; lengthsPos
        // would then equal size and be out of range.
        if (n == 0) {
            return 0;
        }
        return lens.elements[lengthsPos];
    }

    long sumLengthsAtLeast(int minLength, boolean scaffolds) {
        ensureSorted();
        IntArrayList lengths = scaffolds ? scaffoldLengths : contigLengths;
        long total = 0;
        // Walks down from the longest entry and stops at the first one below the threshold, which
        // ascending order makes the boundary of all eligible entries.
        int position = lengths.size - 1;
        while (true) {
            if (position < 0 || lengths.elements[position] < minLength) {
                break;
            }
            total += lengths.elements[position--];
        }
        return total;
    }

    int countLengthsAtLeast(int thresholdLength, boolean scaffolds) {
        ensureSorted();
        IntArrayList lengths = scaffolds ? scaffoldLengths : contigLengths;
        int pos = lengths.size - 1;
        int count = 0;
        while (true) {
            if (pos < 0 || lengths.elements[pos] < thresholdLength) {
                break;
            }
            count++;
            pos--;
        }
        return count;
    }

    long meanLengthAtLeast(int thresholdLength, boolean scaffolds) {
        ensureSorted();
        int count = countLengthsAtLeast(thresholdLength, scaffolds);
        if (count == 0) {
            return 0;
        }
        return sumLengthsAtLeast(thresholdLength, scaffolds) / count;
    }

    long medianLengthAtLeast(int thresholdLength, boolean scaffolds) {
        ensureSorted();
        IntArrayList lengths = scaffolds ? scaffoldLengths : contigLengths;
        int count = countLengthsAtLeast(thresholdLength, scaffolds);
        if (count == 0) {
            return 0;
        }
        if (count % 2 == 0) {
            // Eligible entries are the top count slots, so for an even count the two middle values
            // straddle size - count/2. Example: [50,120,300,900,2000] with threshold 100 gives
            // count 4, and (900 + 300) / 2 = 600, using integer division.
            return (lengths.elements[lengths.size - count / 2] + lengths.elements[lengths.size - 1 - count / 2]) / 2;
        }

        // For an odd count the middle is a single slot; count 3 on size 5 reads elements[3].
        return lengths.elements[lengths.size - 1 - count / 2];
    }

    private int minLengthAtLeast(int thresholdLength, boolean scaffolds) {
        ensureSorted();
        IntArrayList lengths = scaffolds ? scaffoldLengths : contigLengths;
        int count = countLengthsAtLeast(thresholdLength, scaffolds);
        if (count == 0) {
            return 0;
        }
        // The shortest eligible entry is the lowest of the top count slots.
        return lengths.elements[lengths.size - count];
    }

    public String getSummaryHtml() {
        ensureSorted();
        StringBuilder sb = new StringBuilder();
        int contigCount = contigLengths.size;
        int scaffoldCount = scaffoldLengths.size;
        int[] contigLengthsArray = contigLengths.elements;

        // Without contigs nothing is shown, even if reads or scaffolds were added.
        if (contigCount == 0) {
            return sb.toString();
        } else if (contigCount == 1 && readCount == 0) {
            int contigLength = contigLengthsArray[contigCount - 1];
            return "Number of contigs: 1<br>Contig Length (bp): " + StringUtilities.commaFormat(contigLength) + "<br>";
        }

        int maxContigLength = contigLengthsArray[contigCount - 1];
        int maxScaffoldLength = scaffoldCount > 0 ? scaffoldLengths.elements[scaffoldCount -  1] : 0;

        // Mean over unused reads, or the blank marker when there are none.
        long meanLength = readCount > 0 ? totalLength / readCount : Integer.MIN_VALUE;

        sb.append("<table><tr><th align='left'>Statistics</th>");
        if (readCount > 0) {
            sb.append("<th>&nbsp;Unused Reads&nbsp;</th>");
        }
        // allContigs counts contig columns: "all" plus one each for the 100 and 1000 thresholds
        // when any contig meets them. Anything of at least 1000 also meets 100, so a count of 2
        // always means all plus 100, matching value slots 1 to 3 in appendRow. Scaffold columns
        // only appear when there is more than one contig.
        int allContigs = 1;
        int allScaffolds = 0;
        if (contigCount > 1) {
            sb.append("<th>&nbsp;All Contigs&nbsp;</th>");
            if (countLengthsAtLeast(100, false) > 0) {
                allContigs++;
                sb.append("<th>&nbsp;Contigs >=100 bp&nbsp;</th>");
            }
            if (countLengthsAtLeast(1000, false) > 0) {
                allContigs++;
                sb.append("<th>&nbsp;Contigs >=1000 bp&nbsp;</th>");
            }
            if (scaffoldCount > 0) {
                allScaffolds = 1;
                sb.append("<th>&nbsp;All Scaffolds&nbsp;</th>");
                if (countLengthsAtLeast(100, true) > 0) {
                    allScaffolds++;
                    sb.append("<th>&nbsp;Scaffolds >=100 bp&nbsp;</th>");
                }
                if (countLengthsAtLeast(1000, true) > 0) {
                    allScaffolds++;
                    sb.append("<th>&nbsp;Scaffolds >=1000 bp&nbsp;</th>");
                }
            }
        } else {
            sb.append("<th>&nbsp;Contigs&nbsp;</th>");
        }

        sb.append("</tr>");
        appendRow(sb, allContigs, allScaffolds,
                "Number of",
                readCount,
                countLengthsAtLeast(0, false),
                countLengthsAtLeast(100, false),
                countLengthsAtLeast(1000, false),
                countLengthsAtLeast(0, true),
                countLengthsAtLeast(100, true),
                countLengthsAtLeast(1000, true));
        appendRow(sb, allContigs, allScaffolds,
                "Min Length (bp)",
                minLength,
                minLengthAtLeast(0, false),
                minLengthAtLeast(100, false),
                minLengthAtLeast(1000, false),
                minLengthAtLeast(0, true),
                minLengthAtLeast(100, true),
                minLengthAtLeast(1000, true));
        // Individual read lengths are not kept, so the read median is left blank.
        appendRow(sb, allContigs, allScaffolds,
                "Median Length (bp)",
                Integer.MIN_VALUE,
                medianLengthAtLeast(0, false),
                medianLengthAtLeast(100, false),
                medianLengthAtLeast(1000, false),
                medianLengthAtLeast(0, true),
                medianLengthAtLeast(100, true),
                medianLengthAtLeast(1000, true));
        appendRow(sb, allContigs, allScaffolds,
                "Mean Length (bp)",
                meanLength,
                meanLengthAtLeast(0, false),
                meanLengthAtLeast(100, false),
                meanLengthAtLeast(1000, false),
                meanLengthAtLeast(0, true),
                meanLengthAtLeast(100, true),
                meanLengthAtLeast(1000, true));
        // The longest entry passes every threshold that has any entry, so one max serves all three
        // columns of a kind.
        appendRow(sb, allContigs, allScaffolds,
                "Max Length (bp)",
                maxLength,
                maxContigLength,
                maxContigLength,
                maxContigLength,
                maxScaffoldLength,
                maxScaffoldLength,
                maxScaffoldLength);
        appendRow(sb, allContigs, allScaffolds,
                "N50 Length (bp)",
                Integer.MIN_VALUE,
                getNxValue(0, false, false),
                getNxValue(100, false, false),
                getNxValue(1000, false, false),
                getNxValue(0, false, true),
                getNxValue(100, false, true),
                getNxValue(1000, false, true));
        appendRow(sb, allContigs, allScaffolds,
                "Number of contigs >= N50",
                Integer.MIN_VALUE,
                getNxValue(0, true, false),
                getNxValue(100, true, false),
                getNxValue(1000, true, false),
                getNxValue(0, true, true),
                getNxValue(100, true, true),
                getNxValue(1000, true, true));
        appendRow(sb, allContigs, allScaffolds,
                "Length Sum (bp)",
                totalLength,
                sumLengthsAtLeast(0, false),
                sumLengthsAtLeast(100, false),
                sumLengthsAtLeast(1000, false),
                sumLengthsAtLeast(0, true),
                sumLengthsAtLeast(100, true),
                sumLengthsAtLeast(1000, true));

        sb.append("</table>");
        return sb.toString();
    }

    // Values are laid out as slot 0 for unused reads, slots 1 to 3 for contigs at thresholds 0,
    // 100 and 1000, and slots 4 to 6 for scaffolds. Only as many slots are printed as there are
    // header columns.
    private void appendRow(StringBuilder sb, int numContigVales, int numScaffoldValues, String label, long... values) {
        sb.append("<tr><td>").append(label).append("</td>");
        // Skipping slot 0 when there are no reads keeps cells aligned with the header, which also
        // omits that column.
        int i = readCount > 0 ? 0 : 1;
        for (; i < values.length && i < numContigVales + 1; i++) {
            long val = values[i];
            sb.append("<td align='center'>");
            if (val != Integer.MIN_VALUE) {
                sb.append(StringUtilities.commaFormat(val));
            }
            sb.append("</td>");
        }
        for(int j = 0; j < numScaffoldValues; j++) {
            // Scaffold values always start at slot 4, whatever number of contig columns was
            // printed.
            long val = values[4 + j];
            sb.append("<td align='center'>");
            if (val != Integer.MIN_VALUE) {
                sb.append(StringUtilities.commaFormat(val));
            }
            sb.append("</td>");
        }
        sb.append("</tr>");
    }

}
