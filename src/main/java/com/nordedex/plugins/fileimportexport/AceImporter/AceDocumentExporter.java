/*
 * Writes one nucleotide alignment as an ace text file holding a single contig. If row 0 is not
 * named "Consensus", getOptions supplies the options for the "Generate_Consensus" operation, and
 * export runs that operation to build a consensus. export then writes, in order, the AS header,
 * the CO line and consensus, optional BQ qualities, AF lines, BS segments, and RD/QA blocks per
 * read. countReadChanges and writeBaseSegments run the same column-by-column read selection, so
 * the segment count on the CO line equals the number of BS lines written.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Export to ace (PHRAP) format.
 */
public class AceDocumentExporter extends DocumentFileExporter {

    /**
     * A run of consensus positions credited to one read; end stays -1 until writeBaseSegments
     * closes the run with setEnd, and toString yields the BS line.
     */
    private static class BaseSegment {

        private int start;
        private int end;
        private String name;


        public BaseSegment(int start, int end, String name) {
            this.start = start;
            this.end = end;
            this.name = name;
        }
        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getName2() {
            return name;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        @Override
        public String toString() {
            return "BS " + getStart() + " " + getEnd() + " " + getName2();
        }
    }

    public String getFileTypeDescription() {
        return "ace file format";
    }

    public String getDefaultExtension() {
        return ".ace";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideAlignments(1, 1) };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The cast relies on the selection signature allowing exactly one nucleotide alignment;
        // null options mean the existing consensus row is used instead.
        if(!hasConsensusSequence((SequenceAlignmentDocument)documents[0].getDocumentOrCrash())) {
            Options options;
            try {
                options = getConsensusOperation().getOptions(documents);
            } catch (DocumentOperationException e) {
                // getOptions declares no checked exceptions, so lookup and option failures are
                // rethrown unchecked.
                throw new RuntimeException("DocumentOperationException generated in the consensus options needed for this export", e);
            } catch (IOException e) {
                throw new RuntimeException("IOException generated in the consensus options needed for this export", e);
            }
            ((ConsensusOptions)options).setRemoveGaps(false);
            options.setValue("appendText", false);
            return options;
        }
        return null;
    }

    private DocumentOperation getConsensusOperation() throws IOException {
        // IOException is used so that export can propagate a missing operation through its own
        // throws clause.
        DocumentOperation consensus = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensus == null) {
            throw new IOException("Can't find 'Generate_Consensus' operation");
        }
        return consensus;
    }

    public String getUniqueId() {
        return "aceText";
    }

    public boolean mayDiscardInformation() {
        return true;
    }

    private static boolean hasConsensusSequence(SequenceAlignmentDocument alignment) {
        // Only row 0 is checked, and the name must match exactly, including case.
        return alignment.getSequence(0).getName().equals("Consensus");
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Without the pro licence the method returns before the file is opened, so nothing is
        // written.
        if(!License.isProVersion()) {
            NordedexGeneiousPlugin.tellUserTheyNeedPro("ACE export");
            return;
        }
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        try {
            progressListener.setMessage("Exporting to ace format");

            PluginDocument doc = documents[0].getDocumentOrCrash();
            assert doc instanceof SequenceAlignmentDocument;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;

            // The operation is looked up before the consensus check, so export throws IOException
            // whenever it is unavailable, even when row 0 is already a consensus.
            DocumentOperation op = getConsensusOperation();
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

            List<SequenceDocument> assembled = new ArrayList<SequenceDocument>(alignment.getSequences());

            SequenceDocument consensus;
            if(hasConsensusSequence(alignment)) {
                // Dropping row 0 keeps the existing consensus out of the reads written as AF, BS
                // and RD entries.
                assembled.remove(0);
                consensus = alignment.getSequence(0);
            }
            else {
                // The options passed in are those built by getOptions, and the first document the
                // operation returns is taken as the consensus.
                consensus = (SequenceDocument)op.performOperation(documents, compositeProgressListener, options).get(0).getDocumentOrCrash();
            }
            SequenceCharSequence consensusSequence = consensus.getCharSequence();
            List<SequenceCharSequence> assembledSequences = new ArrayList<SequenceCharSequence>();

            for (SequenceDocument seq : assembled) {
                assembledSequences.add(seq.getCharSequence());
            }

            // The reads are passed in the same order as assembled, so the indices the manager
            // returns index straight into assembled.
            EndGapsManager endGapsManager = new EndGapsManager(assembledSequences.toArray(new SequenceCharSequence[assembledSequences.size()]), 256);            

            out.println("AS 1 " + assembled.size());
            out.println();

            // CO fields: contig name, padded consensus length, read count, base-segment count from
            // countReadChanges, and U for uncomplemented.
            out.println("CO contig1 " + consensusSequence.getInternalSequenceLength() + " " + assembled.size() + " " + countReadChanges(consensusSequence, assembled, endGapsManager) + " U");
            writeSequence(out, consensusSequence);
            out.println();
            out.println();

            if (consensus instanceof NucleotideGraphSequenceDocument) {
                out.println("BQ");
                writeQualities(out, consensus);
                out.println();
            }


            writeAssembledFrom(out, consensusSequence, assembled);
            writeBaseSegments(out, consensusSequence, assembled, endGapsManager);
            out.println();            
            writeReads(out, consensusSequence, assembled);
            out.println();
        }
        catch (DocumentOperationException e) {
            // The operation failure becomes an IOException whose message carries the stack trace
            // joined with newlines.
            throw new IOException(e.getMessage()+"\n"+StringUtilities.join("\n", Arrays.asList(e.getStackTrace())));
        }
        finally {
            // The writer is closed on every path, so a failed export leaves whatever text was
            // already written.
            out.close();
        }
    }

    /**
     * Example: with length 10, two leading gaps and three trailing gaps, bases 0 to 2 and 7 to 9
     * count as end gap.
     */
    private static boolean isInEndGap(SequenceCharSequence sequence, int base) {
        return base <= sequence.getLeadingGapsLength() || base >= (sequence.length() - sequence.getTrailingGapsLength());
    }

    /**
     * Returns true as soon as one sequence is outside its end gaps at base, so it reports whether
     * any read covers that column; an empty list gives false.
     */
    private static boolean isInEndGapOfAny(List<SequenceDocument> sequences, int base) {
        for (SequenceDocument sequence : sequences) {
            if (!isInEndGap(sequence.getCharSequence(), base)) {
                return true;
            }
        }
        return false;
    }

    private static void writeQualities(PrintWriter out, SequenceDocument sequence) {

        SequenceCharSequence seqSeq = sequence.getCharSequence();
        NucleotideGraphSequenceDocument nucSeq = (NucleotideGraphSequenceDocument)sequence;

        // c counts every column, including pads that print no value, so a line may hold fewer than
        // 50 numbers; each line starts with a space.
        int c = 0;
        out.print(' ');
        for (int i = seqSeq.getLeadingGapsLength(); i < (seqSeq.length() - seqSeq.getTrailingGapsLength()); i++) {
            if (c % 50 == 0 && c > 0) {
                out.println();
                out.print(' ');
                c = c % 50;
            }
            char baseCharacter = seqSeq.charAt(i);


            if (baseCharacter != '*') {
                int quality = nucSeq.getSequenceQuality(i);
                out.write(quality + " ");
            }
            c++;
        }
        out.write("\n");
    }

    private static void writeAssembledFrom(PrintWriter out, SequenceCharSequence consensus, List<SequenceDocument > assembled) {
        //Every read is written as uncomplemented (U)
        for (SequenceDocument seq : assembled) {
            SequenceCharSequence rdChar = seq.getCharSequence();
            String rdName = seq.getName().replaceAll(" ", "_");
            int startOffset = getStartOffset(consensus, rdChar);
            out.println("AF " + rdName + " U " + startOffset);
        }
    }

    /**
     * Prints 50 characters per line with alignment gaps '-' written as the ace pad '*'; no newline
     * follows the last line, so callers add it.
     */
    private static void writeSequence(PrintWriter out, SequenceCharSequence rdChar) {
        CharSequence internal = rdChar.getInternalCharSequence();
        int length = internal.length();
        for(int i = 0; i < length; i++) {
            if(i % 50 == 0 && i != 0) {
                out.println();
            }
            out.print((internal.charAt(i) == '-') ? '*' : internal.charAt(i));
        }
    }

    /**
     * currentRead is -1 until a read is chosen. A new read is sought when none is chosen yet but
     * some read covers the column, or when the current read enters its end gap or disagrees with
     * the consensus. The first covering read that agrees wins; if none agrees, the last one
     * iterated is kept. Each change of index counts once, including the first choice. Example:
     * read 0 covers columns 0 to 9 and read 1 covers 5 to 20, both matching. The count becomes 1
     * at column 0 and 2 at column 10.
     */
    private static int countReadChanges(SequenceCharSequence consensus, List<SequenceDocument> reads, EndGapsManager endGapsManager) {
        int currentRead = -1;
        int changeCount = 0;
        for (int i = consensus.getLeadingGapsLength(); i < (consensus.length() - consensus.getTrailingGapsLength()); i++) {
            if (i % 100000 == 0) {
                System.out.println("Read base: " + i);
            }
            if ((currentRead == -1 && isInEndGapOfAny(reads, i)) || (currentRead >= 0 && isInEndGap(reads.get(currentRead).getCharSequence(), i)) || (currentRead >= 0 && reads.get(currentRead).getCharSequence().charAt(i) != consensus.charAt(i))) {
                int oldRead = currentRead;
                for (int newRead : endGapsManager.getSequencesCoveringIterable(i)) {
                    currentRead = newRead;
                    SequenceCharSequence newReadCharSeq = reads.get(newRead).getCharSequence();
                    if (isInEndGap(newReadCharSeq, i) || newReadCharSeq.charAt(i) != consensus.charAt(i)) {
                        continue;
                    }
                    break;
                }
                if (oldRead != currentRead) {
                    changeCount++;
                }
            }
        }
        return changeCount;
    }

    private static void writeReads(PrintWriter out, SequenceCharSequence consensus, List<SequenceDocument> assembled) {
        for (SequenceDocument seq : assembled) {
            SequenceCharSequence rdChar = seq.getCharSequence();

            String rdName = seq.getName().replaceAll(" ", "_");
            int startClip = getClipStart(consensus, rdChar);
            int endClip = getClipEnd(consensus, rdChar);
            String clipPositions = startClip + " " + endClip;
            // RD fields: name, padded read length, then zero for the last two fields.
            out.println("RD " + rdName + " " + rdChar.getInternalSequenceLength() + " 0 0");
            writeSequence(out, rdChar);
            out.println();
            out.println();
            // The same clip range is written twice, once for the quality clip and once for the
            // alignment clip.
            out.println("QA " + clipPositions + " " + clipPositions);

        }
    }

    /**
     * Uses the same selection loop as countReadChanges. On each switch the open segment is closed
     * at i and printed, and the next segment starts at i + 1; the first segment starts at 1.
     * Example: a switch at column 10 prints the old segment ending at 10 and opens one starting at
     * 11. The last segment is closed at the consensus's internal length.
     */
    private static void writeBaseSegments(PrintWriter out, SequenceCharSequence consensus, List<SequenceDocument> assembled, EndGapsManager endGapsManager) {
        int currentRead = -1;
        BaseSegment currentSegment = null;
        for (int i = consensus.getLeadingGapsLength(); i < (consensus.length() - consensus.getTrailingGapsLength()); i++) {
            if (i % 100000 == 0) {
                System.out.println("Read base 2: " + i);
            }
            if ((currentRead == -1 && isInEndGapOfAny(assembled, i)) || (currentRead >= 0 && isInEndGap(assembled.get(currentRead).getCharSequence(), i)) || (currentRead >= 0 && assembled.get(currentRead).getCharSequence().charAt(i) != consensus.charAt(i))) {
                int oldRead = currentRead;
                for (int newRead : endGapsManager.getSequencesCoveringIterable(i)) {
                    currentRead = newRead;
                    SequenceCharSequence newReadCharSeq = assembled.get(newRead).getCharSequence();
                    if (isInEndGap(newReadCharSeq, i) || newReadCharSeq.charAt(i) != consensus.charAt(i)) {
                        continue;
                    }
                    break;
                }
                if (oldRead != currentRead) {
                    int start = 1;
                    if (currentSegment != null) {
                        currentSegment.setEnd(i);
                        out.println(currentSegment + "");
                        start = i + 1;
                    }
                    currentSegment = new BaseSegment(start, -1, assembled.get(currentRead).getName().replaceAll(" ", "_"));
                }
            }
        }
        currentSegment.setEnd(consensus.getInternalSequenceLength());
        out.println(currentSegment + "");
    }

    private static int getStartOffset(SequenceCharSequence consensus, SequenceCharSequence rdChar) {
        // One-based padded start of the read on the consensus. Example: the read has 5 leading
        // gaps and the consensus has 2, giving 4. A read starting before the consensus gets zero
        // or less.
        return 1 + (rdChar.getLeadingGapsLength() - consensus.getLeadingGapsLength());
    }

    private static int getClipStart(SequenceCharSequence consensus, SequenceCharSequence rdChar) {
        // A start offset at or below zero means the read's first bases lie before the consensus.
        // Example: offset -2 gives clipStart 3 and a returned clip of 4, while offset 4 gives 1.
        int clipStart = 1 - getStartOffset(consensus, rdChar);
        return 1 + (clipStart > 0 ? clipStart : 0);
    }

    private static int getClipEnd(SequenceCharSequence consensus, SequenceCharSequence rdChar) {
        // If the read has fewer trailing gaps than the consensus, it runs past the consensus end,
        // so the clip end is pulled in by the difference. Example: internal length 100, read
        // trailing 1, consensus trailing 4 gives 97.
        int trailingGapsDiff = rdChar.getTrailingGapsLength() - consensus.getTrailingGapsLength();
        return rdChar.getInternalSequenceLength() + (trailingGapsDiff < 0 ? trailingGapsDiff : 0);
    }
}
