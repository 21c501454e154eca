/*
 * Answers coverage queries over alignment columns from a multi-level summary file on disk, and
 * keeps a few scalar statistics in memory that round-trip through XML. The file begins with one
 * 8-byte start offset per level. Level 0 stores per-column depths and strand flags in
 * variable-size blocks. Each higher level stores fixed-size records, each summarizing
 * levelBase^level columns as a total, a min, a max and a both-strands flag. Every query goes
 * through getCache, which maps a column and level to a block of up to blockSize entries, keeps
 * loaded blocks in a small slot array and calls loadCache on a miss. A range query switches to a
 * coarser level as the range grows, so it reads a few dozen records at most.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jdom.Element;

class SequenceListSummaryAlignmentStatistics {
    private final double coverageMean;
    private final double coverageStandardDeviation;
    private final File coverageFile; //the filename storing the coverage information
    private final int numberOfColumnsInAlignment;
    /**
     * Also sets the byte widths loadCache uses to decode higher-level records, so it must match
     * the value the file's records were sized with.
     */
    private int coverageMaximum;
    private final SequenceListSummary.PairwiseSimilarity pairwiseSimilarity;
    private final SequenceListSummary.PairwiseSimilarity pairwiseSimilarityWithoutFreeEndGaps;
    private final int referenceSequenceBases;
    private final int referenceSequenceBasesCovered;

    SequenceListSummaryAlignmentStatistics(int numberOfColumnsInAlignment, int coverageMaximum, double coverageMean, double coverageStandardDeviation, File coverageFile, SequenceListSummary.PairwiseSimilarity pairwiseSimilarity, SequenceListSummary.PairwiseSimilarity pairwiseSimilarityWithoutFreeEndGaps, int referenceSequenceBases, int referenceSequenceBasesCovered) {
        this.numberOfColumnsInAlignment = numberOfColumnsInAlignment;
        this.coverageMean = coverageMean;
        this.coverageStandardDeviation = coverageStandardDeviation;
        this.coverageFile = coverageFile;
        this.coverageMaximum = coverageMaximum;
        this.pairwiseSimilarity = pairwiseSimilarity;
        this.pairwiseSimilarityWithoutFreeEndGaps = pairwiseSimilarityWithoutFreeEndGaps;
        this.referenceSequenceBases = referenceSequenceBases;
        this.referenceSequenceBasesCovered = referenceSequenceBasesCovered;
    }

    /**
     * loadCache computes every offset from levelBase and blockSize, so they must agree with the
     * layout of the file being read; cacheSize only sets the number of slots.
     */
    static int levelBase = 16;
    static int blockSize = 10000;
    static int cacheSize = 100;

    public int getCoverageMaximum() {
        return coverageMaximum;
    }

    /**
     * true selects the similarity computed with free end gaps, false the one without.
     */
    public SequenceListSummary.PairwiseSimilarity getAlignmentPairwiseSimilarity(boolean withFreeEndGaps) {
        return withFreeEndGaps ? pairwiseSimilarity : pairwiseSimilarityWithoutFreeEndGaps;
    }

    /**
     * One loaded block of a single level. level holds that level's column span (levelBase^level, 1
     * for the base level), not the level number. Base-level blocks fill coverages, higher levels
     * fill totals, mins and maxs, and both fill bothStrandsCovered.
     */
    private static class Cache {
        int level;
        private int blockIndex;
        private int[] coverages;
        long[] coverageTotals;
        private int[] coverageMins;
        private int[] coverageMaxs;
        private boolean[] bothStrandsCovered;

        public int getCoverage(int index) {
            return coverages[indexOf(index)];
        }

        public boolean isBothStrandsCovered(int index) {
            return bothStrandsCovered[indexOf(index)];
        }

        /**
         * Converts an alignment column to an entry in this block: subtract the block's first
         * column, then divide by the span. E.g. span 16 and column 170000 give block 1
         * (170000/16/10000), which starts at column 160000, so the entry is (170000-160000)/16 =
         * 625.
         */
        private int indexOf(int index) {
            if (level == 1) {
                return index - blockIndex * blockSize;
            } else {
                return (index - blockIndex * blockSize * level) / level;
            }
        }

        /**
         * At the base level a column's total is just its own depth.
         */
        public long getCoverageTotal(int index) {
            if (level > 1) {
                return coverageTotals[indexOf(index)];
            } else {
                return getCoverage(index);
            }
        }

        /**
         * A base-level entry covers one column, so its min and max both equal its depth.
         */
        public int getCoverageMin(int index) {
            if (level == 1) {
                return getCoverage(index);
            } else {
                return coverageMins[indexOf(index)];
            }
        }

        public int getCoverageMax(int index) {
            if (level == 1) {
                return getCoverage(index);
            } else {
                return coverageMaxs[indexOf(index)];
            }
        }
    }

    /**
     * Mapped by blockIndex % cacheSize. Blocks of every level share these slots, so a newly loaded
     * block replaces whatever held its slot.
     */
    private Cache[] cacheSlots = new Cache[cacheSize];

    /**
     * Opens the file for each load and closes it once the block is read. level is the exponent and
     * indexes the header of 8-byte level offsets; levelValue is the span and selects the record
     * format.
     */
    private Cache loadCache(int blockIndex, int level, int levelValue) throws IOException {
        RandomAccessFile randomAccessFile = FileUtilities.newRandomAccessFileWithRetry(coverageFile, "r");
        Cache cache = new Cache();
        FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatistics.coverageFile");
        randomAccessFile.seek(8 * level);
        FileAccessStatistics2.recordFileRead("SequenceListSummaryAlignmentStatistics.coverageFile", 8);
        long levelStart = randomAccessFile.readLong();
        if (levelValue == 1) {
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatistics.coverageFile");
            // Level 0 blocks vary in size, so an offset table with one long per block sits at
            // levelStart. Each entry is relative to the end of that table, which is why
            // blockCountFor(columns) * 8 is added.
            randomAccessFile.seek(levelStart + blockIndex * 8);
            FileAccessStatistics2.recordFileRead("SequenceListSummaryAlignmentStatistics.coverageFile", 8);
            long offset = levelStart + randomAccessFile.readLong() + blockCountFor(numberOfColumnsInAlignment) * 8;
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatistics.coverageFile");
            randomAccessFile.seek(offset);
            DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessFile)));
            // The 5 bytes are the int length and the one-byte depth width read next.
            FileAccessStatistics2.recordFileRead("SequenceListSummaryAlignmentStatistics.coverageFile", 5);
            int length = in.readInt();
            byte coverageDepthByteWidth = in.readByte();

            cache.level = levelValue;
            cache.blockIndex = blockIndex;
            cache.coverages = new int[length];
            cache.bothStrandsCovered = new boolean[length];
            FileAccessStatistics2.recordFileRead("SequenceListSummaryAlignmentStatistics.coverageFile", coverageDepthByteWidth * length);
            for (int i = 0; i < length; i++) {
                // Each depth takes coverageDepthByteWidth bytes, a width stored per block; the
                // strand flags follow after all the depths.
                cache.coverages[i] = SequenceListSummaryAlignmentStatisticsBuilder.readIntWithWidth(in, coverageDepthByteWidth);
            }
            DataInputOutputUtilities.readBooleans(in, cache.bothStrandsCovered, length);
            in.close();
        } else {
            // A total over levelValue columns can reach coverageMaximum * levelValue, while a min
            // or max reaches only coverageMaximum. Each record is a total, a min, a max and a
            // one-byte flag.
            int bytesNeededForTotalCoverage = SequenceListSummaryAlignmentStatisticsBuilder.bytesNeeded((long) coverageMaximum * levelValue);
            int bytesNeededForMins = SequenceListSummaryAlignmentStatisticsBuilder.bytesNeeded(coverageMaximum);

            // Higher-level records have a fixed size, so a block's offset is computed directly
            // instead of looked up; the long cast keeps the product from overflowing int.
            long offset = levelStart + ((long) blockIndex) * (1 + bytesNeededForTotalCoverage + bytesNeededForMins * 2) * blockSize;
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatistics.coverageFile");
            randomAccessFile.seek(offset);
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessFile)));
            cache.level = levelValue;
            cache.blockIndex = blockIndex;
            // The last block may be short. E.g. 25000 columns at span 16 give (25000+15)/16 = 1563
            // records, so block 0 holds 1563 entries rather than 10000.
            int blockLength = Math.min(((numberOfColumnsInAlignment + levelValue - 1) / levelValue) - blockIndex * blockSize, blockSize);
            cache.coverageTotals = new long[blockLength];
            cache.coverageMins = new int[blockLength];
            cache.coverageMaxs = new int[blockLength];
            cache.bothStrandsCovered = new boolean[blockLength];
            FileAccessStatistics2.recordFileRead("SequenceListSummaryAlignmentStatistics.coverageFile", blockLength * (bytesNeededForTotalCoverage + bytesNeededForMins * 2 + 1));
            for (int i = 0; i < blockLength; i++) {
                cache.coverageTotals[i] = SequenceListSummaryAlignmentStatisticsBuilder.readLongWithWidth(dataInputStream, bytesNeededForTotalCoverage);
                cache.coverageMins[i] = SequenceListSummaryAlignmentStatisticsBuilder.readIntWithWidth(dataInputStream, bytesNeededForMins);
                cache.coverageMaxs[i] = SequenceListSummaryAlignmentStatisticsBuilder.readIntWithWidth(dataInputStream, bytesNeededForMins);
                cache.bothStrandsCovered[i] = dataInputStream.readBoolean();
            }
            dataInputStream.close();
        }
        randomAccessFile.close();
        return cache;
    }

    /**
     * level is an exponent of levelBase. E.g. level 1 and index 170000 give span 16, blockIndex 1
     * and slot 1. A cached block is reused only when both its block index and its span match;
     * otherwise the slot is reloaded, and I/O failures are rethrown unchecked.
     */
    private Cache getCache(int index, int level) {
        if (index < 0 || index >= numberOfColumnsInAlignment) {
            throw new IndexOutOfBoundsException("index=" + index + " but expected in range 0->" + numberOfColumnsInAlignment);
        }
        int levelValue = 1;
        for (int i = 0; i < level; i++) {
            levelValue *= levelBase;
        }
        int blockIndex = index / levelValue / blockSize;
        int cacheSlotIndex = blockIndex % cacheSize;
        Cache cache = cacheSlots[cacheSlotIndex];
        if (cache != null && cache.blockIndex == blockIndex && cache.level == levelValue) {
            return cache;
        } else {
            try {
                cacheSlots[cacheSlotIndex] = loadCache(blockIndex, level, levelValue);
            } catch (IOException e) {
                throw new RuntimeIOException(e, coverageFile, "");
            }
            return cacheSlots[cacheSlotIndex];
        }
    }


    /**
     * Depth of one column, read from the base level.
     */
    public int getCoverage(int index) {
        Cache cache = getCache(index, 0);
        return cache.getCoverage(index);
    }

    /**
     * Covers the half-open range [start, end). An empty or reversed range yields zero mean, min
     * and max, with false for both strands.
     */
    public SequenceListSummary.Coverage getCoverage(int start, int end) {
        if (end <= start) {
            return new SequenceListSummary.Coverage(0, 0, 0, false);
        }
        int length = end - start;
        // Divides the length by levelBase while it exceeds levelBase * 2. E.g. 1000 columns go to
        // 62 at level 1, then to 3 at level 2, giving span 256.
        int level = 0;
        int levelValue = 1;
        while (length > levelBase * 2) {
            length /= levelBase;
            level++;
            levelValue *= levelBase;
        }
        // end > start guarantees at least one pass, so the MAX_VALUE start for the min is always
        // replaced.
        int coverageMin = Integer.MAX_VALUE;
        int coverageMax = 0;
        long coverageSum = 0;
        int count = 0;
        boolean both = true;
        // Reads one record of the chosen level per step and combines its min, max, total and
        // strand flag. In the example, start 0 and end 1000 read at 0, 256, 512 and 768, so count
        // reaches 1024 and the mean is the summed totals divided by 1024.
        while (start < end) {
            Cache cache = getCache(start, level);
            coverageMin = Math.min(cache.getCoverageMin(start), coverageMin);
            coverageMax = Math.max(cache.getCoverageMax(start), coverageMax);
            coverageSum += cache.getCoverageTotal(start);
            if (!cache.isBothStrandsCovered(start)) {
                both = false;
            }
            start += levelValue;
            count += levelValue;
        }
        return new SequenceListSummary.Coverage(((double) coverageSum) / count, coverageMin, coverageMax, both);
    }

    /**
     * Rebuilds the object from an element written by toXML. Integer.parseInt throws on a missing
     * attribute. File.length() returns 0 for a missing file, so an absent or empty coverage file
     * fails here rather than on the first query.
     */
    SequenceListSummaryAlignmentStatistics(Element e) {
        Element coverageElement = e.getChild("coverage");
        this.numberOfColumnsInAlignment = Integer.parseInt(e.getAttributeValue("numberOfColumnsInAlignment"));
        this.coverageMaximum = Integer.parseInt(e.getAttributeValue("coverageMaximum"));
        this.coverageMean = Double.parseDouble(e.getAttributeValue("coverageMean"));
        this.coverageStandardDeviation = Double.parseDouble(e.getAttributeValue("coverageStandardDeviation"));
        this.referenceSequenceBases = Integer.parseInt(e.getAttributeValue("referenceSequenceBases"));
        this.referenceSequenceBasesCovered = Integer.parseInt(e.getAttributeValue("referenceSequenceBasesCovered"));
        pairwiseSimilarity = new SequenceListSummary.PairwiseSimilarity(e.getChild("pairwiseSimilarity"));
        pairwiseSimilarityWithoutFreeEndGaps = new SequenceListSummary.PairwiseSimilarity(e.getChild("pairwiseSimilarityWithoutFreeEndGaps"));
        String coverage = coverageElement.getAttributeValue("xmlFileData");
        this.coverageFile = new File(coverage);
        if (coverageFile.length() < 1) {
            throw new RuntimeException("Invalid coverage file length :" + coverageFile.length() + " for alignment of length " + numberOfColumnsInAlignment);
        }

    }

    /**
     * Writes the scalar statistics as attributes, with only the coverage file's path, not its
     * contents, under the given element name.
     */
    public Element toXML(String name) {
        Element alignment = new Element(name);
        alignment.setAttribute("numberOfColumnsInAlignment", numberOfColumnsInAlignment + "");
        alignment.setAttribute("coverageMaximum", coverageMaximum + "");
        alignment.setAttribute("coverageMean", coverageMean + "");
        alignment.setAttribute("coverageStandardDeviation", coverageStandardDeviation + "");
        alignment.setAttribute("referenceSequenceBases", referenceSequenceBases + "");
        alignment.setAttribute("referenceSequenceBasesCovered", referenceSequenceBasesCovered + "");

        alignment.addContent(pairwiseSimilarity.toXML("pairwiseSimilarity"));
        alignment.addContent(pairwiseSimilarityWithoutFreeEndGaps.toXML("pairwiseSimilarityWithoutFreeEndGaps"));

        Element coverage = new Element("coverage");
        alignment.addContent(coverage);
        coverage.setAttribute("xmlFileData", coverageFile.toString());
        return alignment;
    }

    public double getCoverageMean() {
        return coverageMean;
    }

    public double getCoverageStandardDeviation() {
        return coverageStandardDeviation;
    }

    public int getNumberOfColumnsInAlignment() {
        return numberOfColumnsInAlignment;
    }

    /**
     * Ceiling division; e.g. 25000 columns make 3 blocks. This count sizes the level 0 offset
     * table.
     */
    static int blockCountFor(int numberOfColumnsInAlignment) {
        return (numberOfColumnsInAlignment + blockSize - 1) / blockSize;
    }

    public int getReferenceSequenceBases() {
        return referenceSequenceBases;
    }

    public int getReferenceSequenceBasesCovered() {
        return referenceSequenceBasesCovered;
    }
}
