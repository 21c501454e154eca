/*
 * Base class that streams the records of a SAM or BAM file into subclass processRecord calls. read
 * opens the file, keeps its header and walks every record. nextRecord renames references through
 * the supplied map before the filter sees each record. readAll then moves records that start at or
 * before position 1 and turns padded CIGARs into unpadded ones before handing them on. Reader
 * failures become DocumentImportException, except reader errors raised after the task is
 * cancelled, which are dropped.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMException;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

public abstract class ReadImporter {
    protected com.nordedex.geneious.plugins.CancellableTask plugin;
    protected ImportOptions filter;
    private final Map<String, String> referenceRenames;
    protected SAMFileHeader header;

    /**
     * referenceRenames maps reference names in the file to new names; names not in the map are
     * kept.
     */
    public ReadImporter(ImportOptions filter, com.nordedex.geneious.plugins.CancellableTask plugin, Map<String, String> referenceRenames) {
        this.plugin = plugin;
        this.filter = filter;
        this.referenceRenames = referenceRenames;
    }

    public abstract void processRecord(SAMRecord record, boolean isPadded) throws DocumentImportException;

    /**
     * The header is set before readAll so that subclasses can use it while processing records; the
     * reader is closed on every path.
     */
    public void read(File file) throws DocumentImportException {
        SAMFileReader reader = null;
        try {
            reader = openReader(file);
            header = reader.getFileHeader();
            readAll(reader);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (SAMException e) {
            // A reader failure after cancellation ends the read quietly instead of being reported.
            if(!plugin.isCanceled()) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (FileNotFoundException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Renames both the record's own reference and its mate's, so that filtering and pairing see
     * the same names.
     */
    private void renameReferences(SAMRecord record) {
        String referenceName = referenceRenames.get(record.getReferenceName());
        if(referenceName != null) {
            record.setReferenceName(referenceName);
        }
        String mateReferenceName = record.getMateReferenceName();
        if(mateReferenceName != null) {
            String mateReference = referenceRenames.get(mateReferenceName);
            if(mateReference != null) {
                record.setMateReferenceName(mateReference);
            }
        }
    }

    protected void readAll(SAMFileReader reader) throws DocumentImportException {
        Iterator<SAMRecord> iterator = reader.iterator();
        while(iterator.hasNext()) {
            SAMRecord record = nextRecord(iterator);
            if(!filter.accepts(record)) {
                continue;
            }
            Cigar cigar = record.getCigar();
            int alignmentStart = record.getAlignmentStart();
            // A record aligned at or before position 1 is moved to start at 1, and the bases
            // before that point become an insertion placed after any leading hard and soft clips.
            // For example, start -4 with 3S20M becomes 3S5I20M at start 1. This is only done when
            // CigarUtilities.getLeadingInsertionLength returns 0 for the CIGAR.
            if(alignmentStart <= 0 && !cigar.isEmpty() && CigarUtilities.getLeadingInsertionLength(cigar, alignmentStart) == 0) {
                record.setAlignmentStart(1);
                List<CigarElement> elements = new LinkedList<CigarElement>(cigar.getCigarElements());
                int startOfCigarString = 0;
                if(elements.get(startOfCigarString).getOperator() == CigarOperator.H) {
                    startOfCigarString++;
                }
                if(elements.get(startOfCigarString).getOperator() == CigarOperator.S) {
                    startOfCigarString++;
                }
                elements.add(startOfCigarString, new CigarElement(Math.abs(alignmentStart) + 1, CigarOperator.I));
                record.setCigar(new Cigar(elements));
            }
            // Padded records are handled in order: leading and trailing pads are dropped, elements
            // are merged, and the padding ranges are applied to the read string. The CIGAR then
            // has pads and inserts folded into insertions, qualities are stretched to the new read
            // length, and processRecord is told the record was padded.
            if(hasPadding(cigar)) {
                Cigar cigarWithoutPadding = mergeAdjacent(stripPadding(cigar));
                String nulledReadString = CigarUtilities.getPaddingRanges(cigarWithoutPadding).applyTo(record.getReadString()).toString();
                record.setReadString(nulledReadString);
                record.setCigar(removePadding(cigarWithoutPadding));
                record.setBaseQualities(expandQualities(record.getBaseQualities(), nulledReadString));
                processRecord(record, true);
            } else {
                processRecord(record, false);
            }
        }
    }

    /**
     * Removes a P element only when it is the very first or very last element, e.g. 2P10M3P
     * becomes 10M; a CIGAR with neither end padded is returned as is.
     */
    private static Cigar stripPadding(Cigar cigar) {
        List<CigarElement> elements = cigar.getCigarElements();
        if(elements.isEmpty() || (elements.get(0).getOperator() != CigarOperator.P && elements.get(elements.size()-1).getOperator() != CigarOperator.P)) {
            return cigar;
        }
        List<CigarElement> withoutLeadingAndTrailingPadding = new ArrayList<CigarElement>();
        for (int i = 0; i < elements.size(); i++) {
            CigarElement element = elements.get(i);
            if(element.getOperator() == CigarOperator.P && (i == 0 || i == elements.size() -1)) {
                continue;
            }
            withoutLeadingAndTrailingPadding.add(element);
        }
        return new Cigar(withoutLeadingAndTrailingPadding);
    }

    /**
     * Drops a P that sits between two N or D elements and joins neighbouring elements that share
     * an operator, e.g. 5M2D1P3D5M becomes 5M5D5M. CIGARs with fewer than three elements are
     * returned unchanged.
     */
    private static Cigar mergeAdjacent(Cigar cigar) {
        List<CigarElement> elements = cigar.getCigarElements();
        if(elements.size() < 3) {
            return cigar;
        }
        List<CigarElement> result = new ArrayList<CigarElement>();
        for (int i = 0; i < elements.size(); i++) {
            CigarElement element = elements.get(i);
            if (i > 0 && i + 1 < elements.size() && element.getOperator() == CigarOperator.P && isSkipOrDelete(elements.get(i-1)) && isSkipOrDelete(elements.get(i + 1))) {
                continue;
            }
            if(result.size() > 0) {
                CigarElement lastElement = Iterables.getLast(result);
                if(lastElement.getOperator() == element.getOperator()) {
                    result.set(result.size() - 1, new CigarElement(lastElement.getLength() + element.getLength(), element.getOperator()));
                    continue;
                }
            }
            result.add(element);
        }
        return new Cigar(result);
    }

    private static boolean isSkipOrDelete(CigarElement element) {
        return element.getOperator() == CigarOperator.N || element.getOperator() == CigarOperator.D;
    }

    /**
     * Builds qualities that line up with the gapped read string, and each base keeps its own
     * quality. For example, read AC--G with qualities 30,20,40 gives 30,20,30,30,40. The loop
     * stops once the last original quality is used, so positions of gaps after the last base stay
     * 0; null qualities stay null.
     */
    private byte[] expandQualities(byte[] originalValues, CharSequence nulledReadString) {
        if(originalValues == null) {
            return null;
        }
        byte[] nulledQualities = new byte[nulledReadString.length()];
        int originalIndex = 0;
        int paddingSinceLastBaseCount = 0;
        for (int nulledIndex = 0; originalIndex < originalValues.length; nulledIndex++) {
            if(nulledReadString.charAt(nulledIndex) == '-') {
                paddingSinceLastBaseCount++;
                continue;
            }
            byte value = originalValues[originalIndex++];
            if(paddingSinceLastBaseCount != 0) {
                // Fill the gap with the mean quality of the bases on either side of it
                int index = nulledIndex - paddingSinceLastBaseCount - 1;
                // index is the position just before the gap; -1 means the gap starts the read, so
                // only the following base's quality is used.
                byte valueToFillWith = index == -1 ? value : (byte)((value + nulledQualities[index])/2);
                for (int i = nulledIndex - paddingSinceLastBaseCount; i < nulledIndex; i++) {
                    nulledQualities[i] = valueToFillWith;
                }
                paddingSinceLastBaseCount = 0;
            }
            nulledQualities[nulledIndex] = value;
        }
        return nulledQualities;
    }

    private static boolean hasPadding(Cigar cigar) {
        for (CigarElement element : cigar.getCigarElements()) {
            if(element.getOperator() == CigarOperator.P) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines each run of adjacent padding and insertion elements into a single insertion.
     *
     * @return the cigar with pads and inserts compressed to a single insert
     *
     * e.g. '10M5P5I5P11M' will become '10M15I11M'
     */
    private static Cigar removePadding(Cigar cigar) {
        List<CigarElement> elements = new ArrayList<CigarElement>();

        int numInserts = 0;
        for (CigarElement e : cigar.getCigarElements()) {
            CigarOperator operator = e.getOperator();
            if(operator == CigarOperator.P || operator == CigarOperator.I) {
                numInserts += e.getLength();
            } else { // Not a padding or insertion
                if(numInserts != 0) {
                    elements.add(new CigarElement(numInserts, CigarOperator.I));
                }
                numInserts = 0;
                elements.add(e);
            }
        }
        // Flushes a run of pads and inserts that ends the CIGAR.
        if(numInserts != 0) {
            elements.add(new CigarElement(numInserts, CigarOperator.I));
        }
        return new Cigar(elements);
    }

    /**
     * Renaming happens here, before the caller filters the record. A RuntimeException caused by a
     * DataFormatException or NegativeArraySizeException is reported as a decompression failure;
     * any other runtime exception passes through unchanged.
     */
    SAMRecord nextRecord(Iterator<SAMRecord> iterator) throws DocumentImportException {
        SAMRecord record;
        try {
            record = iterator.next();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (RuntimeException e) {
            if(e.getCause() instanceof DataFormatException || e.getCause() instanceof NegativeArraySizeException) {
                throw new DocumentImportException("Failed to decompress file. Maybe the file is corrupt? Error message: " +
                        e.getMessage() + " / " + e.getCause().getMessage(), e);
            }   else {
                throw e;
            }
        }
        renameReferences(record);
        return record;
    }

    /**
     * Opens the file and returns its first record, without renaming or filtering it.
     */
    SAMRecord firstRecord(File file) throws DocumentImportException, FileNotFoundException {
        SAMFileReader reader = openReader(file);
        return reader.iterator().next();
    }

    /**
     * The SAM reference name "*", used for records that have no reference.
     */
    static String UNKNOWN_REFERENCE = "*";

    SAMFileReader openReader(File file) throws FileNotFoundException, DocumentImportException {
        return new SAMFileReader(file);
    }

    /**
     * Chooses the two mate names. An unpaired read gets its own name and null, and a name
     * containing "%26" is split around it, e.g. "a%26b" gives "a" and "b". A read flagged as first
     * or second of pair gets the first and second suffixes, and any other paired read gets the
     * unknown suffix on both names.
     */
    static PairNaming.NamePair getPairNaming(SAMRecord record) throws DocumentImportException {
        String readName = readName(record);
        int splitLocation = readName.indexOf("%26");
        if(!record.getReadPairedFlag()) {
            return new PairNaming.NamePair(readName, null);
        } else if(splitLocation != -1) {
            return new PairNaming.NamePair(readName.substring(0, splitLocation),
                    readName.substring(splitLocation + "%26".length()));
        } else if(record.getFirstOfPairFlag() || record.getSecondOfPairFlag()) {
            return new PairNaming.NamePair(readName + PairNaming.FIRST_SUFFIX, readName + PairNaming.SECOND_SUFFIX);
        }
        return new PairNaming.NamePair(readName + PairNaming.UNKNOWN_SUFFIX, readName + PairNaming.UNKNOWN_SUFFIX);
    }

    /**
     * Turns a StringIndexOutOfBoundsException thrown while reading the name into a
     * DocumentImportException.
     */
    protected static String readName(SAMRecord record) throws DocumentImportException {
        try {
            return record.getReadName();
        } catch (StringIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Does nothing here; subclasses may override it to release resources.
     */
    public void dispose() {}
}
