/*
 * Parses one contig of an ace file, starting at its CO line, into a contig alignment document. The
 * constructor reads the CO header counts, the padded consensus, an optional BQ quality block, one
 * AF offset per read and optional BS segment lines. It then reads each RD read along with its
 * optional QA and DS lines. Each read is padded or trimmed to the consensus width, and BS segments
 * become per-read annotations remapped to positions in the read. The first line after the contig
 * is kept in nextLine, so the caller can start the next contig there.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ContigParser {
    private final DefaultAlignmentDocument document;
    /**
     * Holds the first line this contig did not consume, or null when a read's bases or its DS line
     * run to end of file.
     */
    private final String nextLine;

    DefaultAlignmentDocument getDocument() {
        return document;
    }

    String getNextLine() {
        return nextLine;
    }

    ContigParser (String coLine, BufferedReader reader) throws DocumentImportException, ImportCancelledException, IOException {
        // The CO line holds the name, padded base count, read count, base-segment count and one
        // more token, six tokens in all.
        String coStuff = AceParsingUtils.expectTag(coLine, reader, "CO", 6);
        String[] coParts = coStuff.split("\\s+");
        String coName = coParts[1];
        int bpCount = Integer.valueOf(coParts[2]);
        int rdCount = Integer.valueOf(coParts[3]);
        int bsCount = Integer.valueOf(coParts[4]);

        String bqLine;
        // The consensus must start on the line straight after CO.
        String nextLine = AceParsingUtils.readTrimmedLine(reader);
        if (!isSequenceLine(nextLine)) {
            throw new DocumentImportException("Contig " + coName + " did not begin with aligned sequence");
        }
        String[] nextLineParts = nextLine.split("\\s+");
        StringBuilder consensus = new StringBuilder();
        do {
            // Only the first token is used, since isSequenceLine accepts single-token lines only;
            // x and X become n and N.
            consensus.append(nextLineParts[0].replace('x','n').replace('X','N'));
            nextLine = AceParsingUtils.readTrimmedLine(reader);
            nextLineParts = nextLine.split("\\s+");
        } while(isSequenceLine(nextLine));
        // bpCount counts padded positions, so * pads count towards it.
        if (consensus.length() != bpCount) {
            throw new DocumentImportException("Expected " + bpCount + " bases but found only " + consensus.length() + " in " + coName);
        }
        // Blank lines and tag blocks before BQ are skipped. If the resulting line is not BQ, it is
        // handed on as the first AF candidate.
        bqLine = AceParsingUtils.skipToContent(nextLine, reader);
        String[] bqStuff = bqLine.split("\\s+");
        List<Integer> qualities = new ArrayList<Integer>();

        if (bqStuff[0].equals("BQ")) {
            StringBuilder qualityString = new StringBuilder();
            do {
                bqLine = AceParsingUtils.readTrimmedLine(reader);
                // Quality lines are collected until a blank line or a line that does not start
                // with a digit; that stopping line stays in bqLine and becomes the first AF
                // candidate.
                if (bqLine.equals("")) {
                    break;
                }
                if (!Character.isDigit(bqLine.charAt(0))) {
                    break;
                }
                qualityString.append(bqLine).append(" ");
            } while(true);
            String qualityStringTemp = qualityString.toString();
            // The joined values are parsed in one go, and any token that is not a number makes the
            // whole list empty.
            List<Integer> contigQualities = QualityNucleotideSequence.getQualities(qualityStringTemp.trim());
            // If every quality is 20, or there are none, the list stays empty and the consensus is
            // built below as a plain sequence. Otherwise the count must equal the unpadded
            // consensus length, or QualityNucleotideSequence throws.
            if (!hasOnlyDefaultQualities(contigQualities)) {
                qualities.addAll(contigQualities);
            }

        }
        // LinkedHashMap keeps the AF order; a read name that appears twice keeps its last offset.
        Map<String, Integer> readOffsets = new LinkedHashMap<String, Integer>();
        // one AF line is read for every read
        String afLine = bqLine;
        for(int i = 0; i < rdCount; ++i) {
            String afStuff = AceParsingUtils.expectTag(afLine, reader, "AF", 4);
            String[] afParts = afStuff.split("\\s+");
            String rdName = afParts[1];
            int rdOffset = Integer.valueOf(afParts[3]);
            // convert to 0-based indexing for compatibility with sequence alignment
            rdOffset--;
            readOffsets.put(rdName, rdOffset);
            afLine = AceParsingUtils.readTrimmedLine(reader);
        }
        Map<String, SequenceAnnotation> annotationMap = new HashMap<String, SequenceAnnotation>();
        for(String readName : readOffsets.keySet()) {
            // Every read gets an empty "Base sequence" annotation, which BS lines fill in and
            // which is later remapped for that read.
            annotationMap.put(readName, new SequenceAnnotation("Base sequence", "Base sequence"));
        }
        String bsLine = afLine;
        for(int i = 0; i < bsCount; ++i) {
            // Only the first BS candidate may turn out not to be BS; in that case the loop stops,
            // so a contig with no BS lines is accepted even when bsCount is above zero. Later
            // lines go through expectTag, which skips blank lines and blocks but then requires BS.
            if(i == 0) {
                bsLine = AceParsingUtils.skipToContent(bsLine, reader);
                nextLineParts = bsLine.split("\\s+");
                if(!nextLineParts[0].equals("BS")) {
                    break;
                }
            }
            else {
                bsLine = AceParsingUtils.expectTag(bsLine, reader, "BS",4);
                nextLineParts = bsLine.split("\\s+");
            }

            int start = Integer.valueOf(nextLineParts[1]);
            int end = Integer.valueOf(nextLineParts[2]);
            // The fourth token names the read the segment belongs to, and that name must have
            // appeared in an AF line.
            SequenceAnnotation createdAnnotation = annotationMap.get(nextLineParts[3]);
            if (createdAnnotation == null) {
                throw new DocumentImportException("Unrecognized annotation");
            }
            else {
                // start and end are stored as padded consensus columns, exactly as written in the
                // file; remapAnnotation converts them later for each read.
                createdAnnotation.addInterval(start, end);
            }
            bsLine = AceParsingUtils.readTrimmedLine(reader);
        }

        SequenceDocument[] sequences = new SequenceDocument[rdCount + 1];
        String[] alignedStrings = new String[rdCount + 1];
        // '*' pads become alignment gaps
        alignedStrings[0] = consensus.toString().replace("*","-");
        String debased = alignedStrings[0].replace("-", "");
        if (qualities.size() == 0) {
            sequences[0] = new DefaultNucleotideSequence("Consensus", "", debased,
                    new Date());
        }
        else {
            sequences[0] = new QualityNucleotideSequence("Consensus", "", debased,
                    new Date(), qualities);
        }

        nextLine = bsLine;
        for(int i = 1; i <= rdCount; ++i) {
            // The RD line holds the read name, its padded base count and two more tokens.
            String rdLine = AceParsingUtils.expectTag(nextLine, reader, "RD", 5);
            String[] rdText2 = rdLine.split("\\s+");
            String rdName = rdText2[1];
            int length = Integer.valueOf(rdText2[2]);
            nextLine = AceParsingUtils.readTrimmedLine(reader);
            nextLineParts = nextLine.split("\\s+");

            // now the sequence
            if (!isSequenceLine(nextLine)) {
                throw new DocumentImportException("Read did not have bases in " + rdName);
            }
            StringBuilder sequence = new StringBuilder();
            do {
                sequence.append(nextLineParts[0].replace('x','n').replace('X','N'));
                // A raw readLine is used here so the last read can end the file; a null ends the
                // bases, and the QA and DS checks are skipped.
                nextLine = reader.readLine();
                if (nextLine == null) {
                    break;
                }
                nextLineParts = nextLine.split("\\s+");
            } while(isSequenceLine(nextLine));

            Date date = null;
            // optional QA and DS lines follow
            // QA line first
            boolean sense = true;
            if (nextLine != null) {
                // The QA line is passed over without reading its values.
                if (nextLineParts[0].equalsIgnoreCase("QA")) {
                    nextLine = AceParsingUtils.readTrimmedLine(reader);
                    nextLineParts = nextLine.split("\\s+");
                }
                if (nextLineParts[0].equalsIgnoreCase("DS")) {
                    int k = 0;
                    while (k < nextLineParts.length) {
                        // get the date out; fail if fewer than five parts follow, leave it null if it can't be parsed
                        if (nextLineParts[k].equalsIgnoreCase("TIME:")) {
                            // TIME: must be followed by at least five tokens (weekday, month, day,
                            // time and year); they are joined with spaces and parsed with the
                            // two-digit-day pattern first.
                            if (nextLineParts.length > k +5) {
                                // join the next five parts
                                StringBuilder dateSource = new StringBuilder();
                                for (int j = k+1; j <=k+5; ++j) {
                                    dateSource.append(nextLineParts[j]).append(" ");
                                }
                                ParsePosition pos = new ParsePosition(0);
                                SimpleDateFormat dateParser = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
                                date = dateParser.parse(dateSource.toString(), pos);
                                // If the two-digit-day pattern fails, the single-digit-day pattern
                                // is tried. If both fail, date stays null and the read is stamped
                                // with the current time.
                                if (date == null) {
                                    dateParser = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
                                    date = dateParser.parse(dateSource.toString(), pos);
                                }
                            }
                            else {
                                throw new DocumentImportException("Date was in incorrect format in DS line of " + coName);
                            }
                        }
                        if (nextLineParts[k].equalsIgnoreCase("DIRECTION:")) {
                            String directionString = nextLineParts[k+1];
                            // Only "rev" turns off sense; any other value leaves the read forward.
                            if (directionString.equals("rev")) {
                                sense = false;
                            }
                            else {
                                assert directionString.equals("fwd");
                            }
                        }
                        ++k;
                    }
                    // This consumes the DS line, and it may return null at end of file.
                    nextLine = reader.readLine();
                }
            }
            // The check runs before any trimming, so length is compared against the full padded
            // read.
            if (sequence.length() != length) {
                throw new DocumentImportException("Expected " + length + " bases but found only " + sequence.length() + " in " + coName);
            }
            StringBuilder aligned = new StringBuilder();
            // 0-indexed here
            int offset = readOffsets.get(rdName);
            for(int g = 0; g < offset; ++g) {
                aligned.append("-");
            }
            // make sure any trailing overhanging bases get cleaved
            if(offset + sequence.length() > bpCount) {
                sequence.delete(bpCount - offset, sequence.length());
            }
            // make sure any leading overhanging bases get cleaved
            if (offset < 0) {
                // For example, an offset of -4 deletes the first 4 bases, so the read starts at
                // column 0.
                sequence.delete(0, -1 * offset);
            }

            aligned.append(sequence);
            // Trailing gaps pad the row out to bpCount, so every aligned string has the same width
            // as the consensus.
            for(int g = aligned.length(); g < bpCount; ++g) {
                aligned.append("-");
            }
            alignedStrings[i] = aligned.toString().replace("*", "-");
            // The read's own sequence is the trimmed bases with pads removed, so overhangs clipped
            // above are not kept.
            String annotatedString = sequence.toString().replace("*", "");
            DefaultNucleotideSequence readSequence = new DefaultNucleotideSequence(rdName, "", annotatedString,
                    date == null ? new Date() : date);
            // The read annotation covers the number of non-gap characters in the aligned row, and
            // is reversed for rev reads.
            readSequence.addSequenceAnnotation(createReadAnnotation(alignedStrings[i].replace("-","").length(), sense, rdName));
            // BS intervals are converted from consensus columns to base counts within this read's
            // aligned row.
            readSequence.addSequenceAnnotation(remapAnnotation(annotationMap.get(rdName), alignedStrings[i]));
            sequences[i] = readSequence;
        }

        final DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequences, null, alignedStrings, "", null, coName);
        alignmentDocument.setContig(true);

        this.document = alignmentDocument;
        this.nextLine = nextLine;
    }

    /**
     * Returns true for an empty list as well, since the loop never runs.
     */
    private boolean hasOnlyDefaultQualities(List<Integer> qualities) {
        for (Integer quality : qualities) {
            if (quality != 20) {
                return false;
            }
        }
        return true;
    }

    private SequenceAnnotation createReadAnnotation(final int length, final boolean sense, final String name) {
        int startPoint = 1;
        int endPoint = length;

        // Reverse reads get the interval from length down to 1, so start is greater than end.
        if (!sense) {
            int temp = startPoint;
            startPoint = endPoint;
            endPoint = temp;
        }
        SequenceAnnotation annotation = new SequenceAnnotation(name, "Read");
        annotation.addInterval(startPoint, endPoint);
        return annotation;
    }

    private boolean isSequenceLine(String line) {
        String[] parts = line.split("\\s+");
        if(parts.length != 1) {
            return false;
        }
        // The allowed characters are the IUPAC nucleotide codes, X and the * pad, in both cases.
        String iupacCodes = "AGCTUNRYMWSKBDHVNXnagcturymwskbdhvnx*";
        for(char c : parts[0].toCharArray()) {
            if(iupacCodes.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    private SequenceAnnotation remapAnnotation(SequenceAnnotation original, String aligned) {
        SequenceAnnotation result = new SequenceAnnotation(original.getName(), original.getType());
        for(SequenceAnnotationInterval interval : original.getIntervals()) {
            // Each interval index is used as a substring end on the aligned row, giving the number
            // of non-gap characters before it; for example, column 4 of "--ACG-T" gives 2. An
            // index past the row length throws.
            int start = countBasesBefore(aligned, interval.getMinimumIndex());
            int end = countBasesBefore(aligned, interval.getMaximumIndex());
            result.addInterval(new SequenceAnnotationInterval(start, end, interval.getDirection(),
                    interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
        }
        return result;
    }

    private int countBasesBefore(String alignedSequence, int position) {
        String beforeAnnotation = alignedSequence.substring(0, position);
        return beforeAnnotation.replace("-","").length();
    }
}
