package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.util.ProgressListener;

import net.sf.samtools.CigarElement;
import net.sf.samtools.SAMException;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.util.RuntimeIOException;

/**
 * Makes the processors that read the mapped records of a SAM/BAM file and place each read on its
 * reference by its position and CIGAR.
 */
class ReadProcessorFactory {
    private final Map<String, Integer> referenceLengths;
    private final ImmutableSequence.Builder sequenceBuilder;
    private final boolean validateOnly;
    private final ProgressTracker progress;

    /**
     * @param parser           the first pass over the file, or null when only validating
     * @param referenceLengths reference lengths by name from the header
     * @param sequenceBuilder  makes the read sequences; every read name was added to it in the first pass
     * @param validateOnly     true to only parse the records, making no reads
     * @param progress         counts the records read
     */
    ReadProcessorFactory(FileImport parser, Map<String, Integer> referenceLengths, ImmutableSequence.Builder sequenceBuilder,
                         boolean validateOnly, ProgressTracker progress) {
        this.referenceLengths = referenceLengths;
        this.sequenceBuilder = sequenceBuilder;
        this.validateOnly = validateOnly;
        this.progress = progress;
    }

    /**
     * @param source     which references' reads are wanted
     * @param strict     parse with strict validation
     * @param references the wanted references by name; reads of other references are left out
     * @param listener   for cancelling
     */
    ReadProcessor createProcessor(ReadSource source, boolean strict, Map<String, ?> references, ProgressListener listener) {
        return new ReadProcessor(source, strict, references, listener);
    }

    /** A read placed on its reference. */
    static class PlacedRead {
        final String name;
        /** 0-based reference position of the first aligned base. */
        final int start;
        /** One character per reference position covered; '-' for deletions and skipped regions. */
        final String aligned;
        /** Inserted bases keyed by the reference position they come before. */
        final TreeMap<Integer, String> insertions;
        final boolean reversed;

        PlacedRead(String name, int start, String aligned, TreeMap<Integer, String> insertions, boolean reversed) {
            this.name = name;
            this.start = start;
            this.aligned = aligned;
            this.insertions = insertions;
            this.reversed = reversed;
        }

        int end() {
            return start + aligned.length();
        }
    }

    class ReadProcessor {
        private final ReadSource source;
        private final boolean strict;
        private final Map<String, ?> references;
        private final ProgressListener listener;

        ReadProcessor(ReadSource source, boolean strict, Map<String, ?> references, ProgressListener listener) {
            this.source = source;
            this.strict = strict;
            this.references = references;
            this.listener = listener;
        }

        /**
         * Reads the whole file.
         *
         * @return the placed reads of each wanted reference, in file order (empty when only validating)
         * @throws IOException if the file is not valid SAM/BAM
         */
        Map<String, List<PlacedRead>> readFile(File file) throws IOException, DocumentImportException {
            Map<String, List<PlacedRead>> result = new LinkedHashMap<String, List<PlacedRead>>();
            SAMFileReader reader = new SAMFileReader(file);
            if (strict) {
                reader.setValidationStringency(SAMFileReader.ValidationStringency.STRICT);
            }
            try {
                int count = 0;
                for (SAMRecord record : reader) {
                    if (progress != null) {
                        progress.increment();
                    }
                    if ((++count & 0xff) == 0 && listener.isCanceled()) {
                        throw new DocumentImportException.Canceled();
                    }
                    if (validateOnly || record.getReadUnmappedFlag()) {
                        continue;
                    }
                    String referenceName = record.getReferenceName();
                    if (!source.accepts(referenceName) || !references.containsKey(referenceName)) {
                        continue;
                    }
                    List<PlacedRead> reads = result.get(referenceName);
                    if (reads == null) {
                        reads = new ArrayList<PlacedRead>();
                        result.put(referenceName, reads);
                    }
                    reads.add(place(record));
                }
            } catch (RuntimeIOException e) {
                throw new IOException(e.getMessage(), e);
            } catch (SAMException e) {
                throw new IOException(file.getName() + " is not a valid SAM/BAM file: " + e.getMessage(), e);
            } finally {
                reader.close();
            }
            return result;
        }

        private PlacedRead place(SAMRecord record) {
            // a record without bases (SEQ "*") is shown as Ns
            String bases = record.getReadBases().length == 0 ? null : record.getReadString();
            StringBuilder aligned = new StringBuilder();
            TreeMap<Integer, String> insertions = new TreeMap<Integer, String>();
            int start = record.getAlignmentStart() - 1;
            int readIndex = 0;
            for (CigarElement element : record.getCigar().getCigarElements()) {
                int length = element.getLength();
                switch (element.getOperator()) {
                    case M:
                    case EQ:
                    case X:
                        aligned.append(bases == null ? n(length) : bases.substring(readIndex, readIndex + length));
                        readIndex += length;
                        break;
                    case I:
                        insertions.put(start + aligned.length(), bases == null ? n(length) : bases.substring(readIndex, readIndex + length));
                        readIndex += length;
                        break;
                    case S:
                        readIndex += length;
                        break;
                    case D:
                    case N:
                        for (int i = 0; i < length; i++) {
                            aligned.append('-');
                        }
                        break;
                    default: // H and P take no read bases and no reference positions
                        break;
                }
            }
            Integer referenceLength = referenceLengths.get(record.getReferenceName());
            if (referenceLength != null && start + aligned.length() > referenceLength) {
                // a read running past the end of its reference is cut at the end
                aligned.setLength(Math.max(0, referenceLength - start));
            }
            return new PlacedRead(record.getReadName(), start, aligned.toString(), insertions, record.getReadNegativeStrandFlag());
        }
    }

    private static String n(int length) {
        char[] residues = new char[length];
        java.util.Arrays.fill(residues, 'N');
        return new String(residues);
    }

    /** Makes a read's sequence through the shared builder. */
    ImmutableSequence createSequence(String name, CharSequence residues) {
        return sequenceBuilder.createNucleotideSequence(name, residues);
    }
}
