/*
 * Reads a SAM or BAM file with htsjdk and passes each record the filter accepts to the subclass's
 * processRecord, after rewriting the record into a form the importer can use. importFile opens the
 * reader, stores the header in fileHeader and then walks the records. nextRecord renames
 * references through the supplied map and copies bases from an earlier record with the same read
 * name, so records must arrive in file order. Records aligned from position 0 or earlier are moved
 * to position 1 with a leading insertion. Padded cigars are converted to insertions with gapped
 * reads and qualities. Library and decompression failures are rethrown as DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.CancelableProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;
import com.google.common.collect.Iterables;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * Takes care of reading a SAMFile and passes the records to the implementing importer where they can be processed
 */
public abstract class SamRecordImporter {


    protected CancelableProgress progress;
    protected RecordFilter filter;
    /**
     * Maps reference names in the file to the names used instead; names missing from the map are
     * left as they are.
     */
    private final Map<String, String> referenceNames;
    /**
     * Set by importFile before any record is read, so processRecord can rely on it.
     */
    protected SAMFileHeader fileHeader;

    /**
     * SILENT validation lets htsjdk return records that fail its checks instead of stopping, so
     * the repairs below can handle them.
     */
    private SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);

    /**
     * Called once per accepted record, in file order. isPadded is true only when the record's
     * cigar held P operators and was rewritten into gapped bases and insertions.
     */
    public abstract void processRecord(SAMRecord firstRecord, boolean isPadded) throws DocumentImportException;

    public SamRecordImporter(RecordFilter recordFilter, CancelableProgress progress, Map<String, String> referenceNames) {
        this.progress = progress;
        this.filter = recordFilter;
        this.referenceNames = referenceNames;
    }

    public void importFile(File inputFile) throws DocumentImportException, IOException {
        SamReader reader = null;
        try {
            reader = openReader(inputFile);
            fileHeader = reader.getFileHeader();
            importRecords(reader);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (SAMException e) {
            // When the user has cancelled, a SAMException is treated as the result of stopping and
            // swallowed, so the method returns normally.
            if(!progress.isCanceled()) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (RuntimeException e) {
            // Decompression errors arrive wrapped in a RuntimeException; only those are
            // translated, and any other runtime error is rethrown unchanged.
            if(e.getCause() instanceof DataFormatException) {
                throw new DocumentImportException("File is probably corrupt: " + e.getCause().getMessage(), e.getCause());
            }
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private void mapReferenceNames(SAMRecord record) {
        String referenceName = record.getReferenceName();
        String newName = referenceNames.get(referenceName);
        if(newName != null) {
            record.setReferenceName(newName);
        }
        // Unmapped mates have no reference name, so the lookup is skipped for them.
        referenceName = record.getMateReferenceName();
        if(referenceName != null) {
            newName = referenceNames.get(referenceName);
            if(newName != null) {
                record.setMateReferenceName(newName);
            }
        }
    }

    /**
     * takes a SAMRecord and if it contains no sequence and has the same read name as the previous record, copies the
     * sequence and qualities from the previous record
     * @param record the record to fill
     */
    private void fillSequenceFromMate(SAMRecord record) throws DocumentImportException {
        //Flag 0x800 means that it is an supplementary alignment for a read
        if((record.getFlags() & 0x800) != 0) {
            // Supplementary alignments are neither filled nor remembered, so they never become the
            // source for a later record.
            return;
        }
        // Fills only an empty record whose read name matches a remembered record that has bases. A
        // record that gets filled is not stored, so a run of empty records all copy from the same
        // earlier record.
        if(record.getReadBases().length == 0 && previousRecord != null && getReadName(record).equals(getReadName(previousRecord)) && previousRecord.getReadBases().length > 0) {
            String sequence = previousRecord.getReadString();
            String qualityString = previousRecord.getBaseQualityString();
            boolean previousRecordNegative = previousRecord.getReadNegativeStrandFlag();
            boolean thisRecordNegative = record.getReadNegativeStrandFlag();
            // If the strands differ, the bases are reverse-complemented and the qualities
            // reversed. For example, ACGTT becomes AACGT.
            if(previousRecordNegative != thisRecordNegative) {
                sequence = SequenceUtilities.reverseComplement(sequence).toString();
                qualityString = CharSequenceUtilities.reverse(qualityString).toString();
            }
            Cigar cigar = record.getCigar();
            int leadingNorDChars = CigarUtilities.getLeadingClipLength(cigar);
            int trailingNorDChars = CigarUtilities.getTrailingClipLength(cigar);
            // Removes the clipped ends reported by CigarUtilities for this record's cigar. With a
            // leading length of 1 and a trailing length of 0, AACGT becomes ACGT.
            String trimmedSequence = sequence.substring(leadingNorDChars, sequence.length() - trailingNorDChars);
            String trimmedQualityString = qualityString;
            // "*" marks unknown qualities, so it is kept as is and not trimmed.
            if(!trimmedQualityString.equals("*")) {
                trimmedQualityString = qualityString.substring(leadingNorDChars, qualityString.length() - trailingNorDChars);
            }
            record.setReadString(trimmedSequence);
            record.setBaseQualityString(trimmedQualityString);
        }
        else {
            previousRecord = record;
        }
    }

    protected void importRecords(SamReader reader) throws DocumentImportException {
        Iterator<SAMRecord> iterator = reader.iterator();
        while (iterator.hasNext()) {
            SAMRecord firstRecord = nextRecord(iterator);
            if(!filter.accept(firstRecord)) {
                continue;
            }

            /*
            Some SAM entries have reference positions that are outside the reference.
            The SAM specification does not specify a method to store insertions before a sequence
            If we encounter a SAM Record with this problem we will pretend that the alignment starts from position 1
            but we will prepend the insertion to the cigar string.
             */
            Cigar cigar = firstRecord.getCigar();
            int alignmentStart = firstRecord.getAlignmentStart();

            // Handles records whose start is 0 or negative but which still have a cigar.
            if(!(alignmentStart > 0) && !cigar.isEmpty()) {
                int offset = CigarUtilities.getOffset(cigar, alignmentStart);
                if(offset == 0) { //and aligns from before the sequence
                    //we will simply pretend that the alignment starts from position 1 but we will prepend the insertion
                    firstRecord.setAlignmentStart(1);
                    List<CigarElement> fixedCigarElements = new LinkedList<CigarElement>(cigar.getCigarElements());
                    int indexToInsert = 0;
                    // The insertion goes after any leading hard clip and then any soft clip, so
                    // clips stay at the outer end. For example, a start of -2 with 2S10M gives a
                    // start of 1 and 2S3I10M.
                    if(fixedCigarElements.get(indexToInsert).getOperator() == CigarOperator.H) {
                        indexToInsert++;
                    }
                    if(fixedCigarElements.get(indexToInsert).getOperator() == CigarOperator.S) {
                        indexToInsert++;
                    }
                    //plus one so that position 0 is covered by the insertion as well
                    fixedCigarElements.add(indexToInsert, new CigarElement(Math.abs(alignmentStart)+1, CigarOperator.I));
                    firstRecord.setCigar(new Cigar(fixedCigarElements));
                }
            }

            // Tests the cigar as it was read. Padding is trimmed at the ends and merged inside
            // gaps, the read gets gap characters, the padding becomes insertions, and the
            // qualities are stretched to match the gapped read.
            if (hasPadding(cigar)) {
                Cigar paddingRemoved = removePadding(cigar);
                Cigar collapsed = collapseGapPadding(paddingRemoved);
                String readString = CigarUtilities.getReadGapper(collapsed).insertGaps(firstRecord.getReadString()).toString();
                firstRecord.setReadString(readString);
                Cigar cigarWithInsertion = convertPaddingToInsertion(collapsed);
                firstRecord.setCigar(cigarWithInsertion);
                byte[] qualities = firstRecord.getBaseQualities();
                qualities = spreadQualitiesIntoGaps(qualities, readString);
                firstRecord.setBaseQualities(qualities);
                processRecord(firstRecord, true);
            } else {
                processRecord(firstRecord, false);
            }
        }
    }

    /**
     * Drops only a P that is the first or last element. If neither end is P, the same Cigar object
     * is returned. For example, 2P5M1P3M2P becomes 5M1P3M.
     */
    private static Cigar removePadding(Cigar cigar) {
        List<CigarElement> elements = cigar.getCigarElements();
        if(elements.isEmpty()) {
            return cigar;
        }
        if ((elements.get(0).getOperator() != CigarOperator.P) && (elements.get(elements.size() - 1).getOperator() != CigarOperator.P)) {
            return cigar;
        }
        List<CigarElement> trimmed = new ArrayList<CigarElement>();
        for (int i = 0; i < elements.size(); i++) {
            CigarElement cigarElement = elements.get(i);
            if (cigarElement.getOperator() != CigarOperator.P || (i != 0 && i != elements.size()-1)) {
                trimmed.add(cigarElement);
            }
        }
        return new Cigar(trimmed);
    }

    /**
     * Collapses padding within a gap/skip operation.
     * 
     * @param cigar the cigar to collapse
     * @return the collapsed cigar
     */
    private static Cigar collapseGapPadding(Cigar cigar) {
        List<CigarElement> cigarElements = cigar.getCigarElements();
        // A pad that sits between two other elements needs at least three elements, so shorter
        // cigars are returned unchanged.
        if (cigarElements.size() < 3) {
            return cigar;
        }

        List<CigarElement> collapsed = new ArrayList<CigarElement>();
        for (int i=0; i<cigarElements.size(); i++) {
            CigarElement cigarElement = cigarElements.get(i);
            // Drops a P that sits between two D or N elements, then merges any neighbours that
            // share an operator. For example, 4M2D1P3D4M becomes 4M5D4M.
            if (i > 0 && i +1 < cigarElements.size() && cigarElement.getOperator() == CigarOperator.P
                    && isDeletionOrSkip(cigarElements.get(i-1)) && isDeletionOrSkip(cigarElements.get(i+1))) {
                continue; // skip the padding
            }

            if (collapsed.size() > 0) {
                CigarElement last = Iterables.getLast(collapsed);
                if (last.getOperator() == cigarElement.getOperator()) {
                    // combine the cigar elements
                    collapsed.set(collapsed.size()-1, new CigarElement(last.getLength() + cigarElement.getLength(), cigarElement.getOperator()));
                    continue;
                }
            }
            collapsed.add(cigarElement);
        }
        return new Cigar(collapsed);
    }
    
    private static boolean isDeletionOrSkip(CigarElement cigarElement) {
        return cigarElement.getOperator() == CigarOperator.N || cigarElement.getOperator() == CigarOperator.D;
    }

    /**
     * Builds one quality per character of the gapped read. Each base takes the next input quality.
     * Each run of '-' takes the truncated average of the qualities before and after the run, or
     * only the following one at the start.
     */
    private byte[] spreadQualitiesIntoGaps(byte[] qualities, CharSequence readString) {
        if(qualities == null) {
            return null;
        }
        byte[] gapQualities = new byte[readString.length()];
        int readStringIndex = 0;
        int qualityIndex = 0;
        int deletionRun = 0;
        // The loop stops once the qualities are used up, so gap positions after the last base keep
        // the value 0.
        while(qualityIndex < qualities.length) {
            char c = readString.charAt(readStringIndex);
            if(c == '-') {
                deletionRun++;
            }
            else {
                byte currentQuality = qualities[qualityIndex++];
                if(deletionRun != 0) {
                    int indexToBlend = readStringIndex - deletionRun - 1;
                    // Example: qualities [30,20] with read A--C. At C the blend index is 3-2-1=0,
                    // so the two gaps get (20+30)/2=25, giving [30,25,25,20].
                    byte blend = ((byte) ((currentQuality + (indexToBlend == -1 ? currentQuality : gapQualities[indexToBlend]))/2));
                    for (int j = readStringIndex - deletionRun; j < readStringIndex; j++) {
                        gapQualities[j] = blend;
                    }
                    deletionRun = 0;
                }
                gapQualities[readStringIndex] = currentQuality;
            }
            readStringIndex++;
        }
        return gapQualities;
    }

    private static boolean hasPadding(Cigar cigar) {
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            if(cigarElement.getOperator() == CigarOperator.P) {
                return true;
            }
        }
        return false;
    }

    private static Cigar convertPaddingToInsertion(Cigar cigar) {
        List<CigarElement> converted = new ArrayList<CigarElement>();
        CigarOperator op;
        int runLength = 0;
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            op = cigarElement.getOperator();
            if(op == CigarOperator.P || op == CigarOperator.I) {
                runLength += cigarElement.getLength();
            }
            else {
                if(runLength != 0) {
                    converted.add(new CigarElement(runLength, CigarOperator.I));
                }                
                runLength = 0;
                converted.add(cigarElement);
            }
        }
        if(runLength != 0) {
            converted.add(new CigarElement(runLength, CigarOperator.I));
        }
        return new Cigar(converted);
    }

    SAMRecord nextRecord(Iterator<SAMRecord> iterator) throws DocumentImportException {
        SAMRecord firstRecord;
        try {
            firstRecord = iterator.next();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (RuntimeException e) {
            // Corrupt compressed blocks surface as runtime errors caused by DataFormatException or
            // NegativeArraySizeException; only those are reported as a decompression failure.
            if(e.getCause() instanceof DataFormatException || e.getCause() instanceof NegativeArraySizeException) {
                throw new DocumentImportException("Failed to decompress file. Maybe the file is corrupt? Error message: " + e.getMessage() + " / " + e.getCause().getMessage(), e);
            }
            throw e;
        }

        // Renaming and filling run before the filter in importRecords, so rejected records still
        // update the remembered record.
        mapReferenceNames(firstRecord);
        fillSequenceFromMate(firstRecord);

        return firstRecord;
    }

    /**
     * Returns the raw first record, with no reference renaming, no filling from a mate and no
     * filter.
     */
    SAMRecord readFirstRecord(File inputFile) throws DocumentImportException, FileNotFoundException {
        SamReader reader = openReader(inputFile);
        return reader.iterator().next();
    }

    static String unknownQualityString = "*";

    SamReader openReader(File inputFile) throws FileNotFoundException, DocumentImportException {
        return readerFactory.open(inputFile);
    }

    public void reset() {

    }

    static PairNaming.PairNames getPairNaming(SAMRecord record) throws DocumentImportException {
        String name = getReadName(record);
        // "%26" separates the two mate names inside a single read name. For example, a%26b gives a
        // and b when the paired flag is set.
        int pairSplit = name.indexOf("%26");
        String name1 = null;
        String name2 = null;
        // Unpaired reads get only the first name; the second stays null.
        if(!record.getReadPairedFlag()) {
            name1 = name;
        }
        else {
            if (pairSplit != -1) {
                name1 = name.substring(0, pairSplit);
                name2 = name.substring(pairSplit + "%26".length());
            } else {
                // Paired reads without a combined name get /1 and /2 suffixes, or /? on both when
                // neither first- nor second-of-pair is flagged.
                if(record.getFirstOfPairFlag() || record.getSecondOfPairFlag()) {
                    name1 = name + "/1";
                    name2 = name + "/2";
                }
                else {
                    name1 = name + "/?";
                    name2 = name + "/?";
                }
            }
        }
        return new PairNaming.PairNames(name1, name2);
    }

    /**
     * Holds the last non-supplementary record that was not itself filled; fillSequenceFromMate
     * copies bases from it.
     */
    private SAMRecord previousRecord;

    protected static String getReadName(SAMRecord record) throws DocumentImportException {
        String readName = "";
        try {
            readName = record.getReadName();
        } catch(StringIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return readName;
    }
}
