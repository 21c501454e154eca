/*
 * Writes nucleotide or protein sequences, or one alignment, as fixed-width text, either plain or
 * wrapped in an HTML page with a CSS header. export opens the file and hands it to writeDocuments,
 * which writes the HTML opening, dispatches to exportAlignment or exportSequences, writes the HTML
 * closing and closes the writer. All output passes through a CountingWriter, whose running
 * character count is checked against the positive limit taken from getSelectedSequenceIndex.
 * Alignments are written in blocks of columns, each with optional numbering and ruler lines and
 * one line per sequence. Single sequences are fed residue by residue to the track formatters that
 * SequenceTracks builds.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.g;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Export Geneious sequences in formats conforming to the WIPO ST.25 standard.
 */
class PatentFormatExporter extends DocumentFileExporter {
    /**
     * Upper bound on the number of nucleotide or protein documents accepted in one selection.
     */
    private static final int MAX_SEQUENCES = 10000;

    public String getFileTypeDescription() {
        return "Plain text sequences formatted according to Standards ST.25";
    }

    public String getDefaultExtension() {
        return ".txt";
    }

    /**
     * An export takes either 1 to MAX_SEQUENCES nucleotide sequences, or 1 to MAX_SEQUENCES
     * protein sequences, or exactly one alignment; exportAlignment reads only the first document
     * because of that last bound.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, MAX_SEQUENCES),
                DocumentSelectionSignature.forProteinSequences(1, MAX_SEQUENCES),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return new PatentFormatOptions(documentsToExport);
    }

    @Override
    public Options getOptions() {
        return new PatentFormatOptions();
    }

    /**
     * The writer is closed at the end of writeDocuments rather than here, and the options are
     * expected to be the PatentFormatOptions that getOptions creates.
     */
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener listener, Options options) throws IOException {
        writeDocuments(new SafePrintWriter(new BufferedWriter(new FileWriter(file))), documents, listener, (PatentFormatOptions) options);
    }

    /**
     * Accepts any Writer and closes it when done, so callers must not write to it afterwards.
     */
    void writeDocuments(Writer writer, AnnotatedPluginDocument[] documents, ProgressListener listener, PatentFormatOptions options) throws IOException {
        final List<AnnotatedPluginDocument> documentList = Arrays.asList(documents);
        CountingWriter countingWriter = new CountingWriter(writer);

        if (options.isRichText()) {
            countingWriter.write(HtmlTags.HTML_OPEN + "\n");
            countingWriter.write(options.getCssHeader());
            countingWriter.write(HtmlTags.BODY_OPEN + "\n");
        }

        // Passed by value, so each export method keeps its own running copy and refreshes it from
        // the counting writer.
        int totalMaxSequenceCharactersWritten = 0;
        // A positive value caps the total characters written; zero or less means no cap. The HTML
        // opening is already counted, because it goes through the counting writer.
        int maxSequenceCharactersToWrite = options.getSelectedSequenceIndex();
        if(options.isAlignment()) {
            exportAlignment(documents, listener, countingWriter, options, totalMaxSequenceCharactersWritten, maxSequenceCharactersToWrite);
        }
        else {
            exportSequences(documents, listener, countingWriter, options, documentList, totalMaxSequenceCharactersWritten, maxSequenceCharactersToWrite);
        }

        if(options.isRichText()) {
            countingWriter.write(HtmlTags.BODY_CLOSE + "\n" + HtmlTags.HTML_CLOSE);
        }

        countingWriter.close();
    }

    private void exportAlignment(AnnotatedPluginDocument[] documents, ProgressListener listener, CountingWriter countingWriter, PatentFormatOptions options, int totalMaxSequenceCharactersWritten, int maxSequenceCharactersToWrite) throws IOException {
        assert documents.length == 1;
        SequenceAlignmentDocument document = (SequenceAlignmentDocument)documents[0].getDocumentOrThrow(RuntimeException.class);

        SequenceDocument consensus = null;
        // A consensus is built only when the reference index is -1, and it then serves as the
        // reference row; if generation fails, consensus stays null.
        if(options.getContigReferenceIndex() == -1) {
            try {
                consensus = generateConsensus(documents[0]);
            } catch (DocumentOperationException e) {
                com.nordedex.geneious.common.b.b.c("Failed to generate consensus");
            }
        }

        // The line width is capped at the first sequence's length. For example, 60 per line and
        // length 150 give ceil(150/60) = 3 blocks, starting at columns 0, 60 and 120, while length
        // 40 gives a single block of 40.
        int charactersPerLine = Math.min(options.getEffectiveCharsPerLine(), document.getSequence(0).getSequenceLength());
        int numRows = (int)Math.ceil(((double)document.getSequence(0).getSequenceLength()) / charactersPerLine);

        // The regions are sorted with overlaps removed, and writeAlignmentRows consumes them from
        // the front as columns pass, so this one deque carries region state across all blocks.
        LinkedList<Pair<Interval, Color>> highlightRegions = new LinkedList<Pair<Interval, Color>>(TextViewerUtils.removeOverlaps(options.getSortedColouredRegions(null)));

        // Gives one progress subtask per block of rows.
        CompositeProgressListener subListener = new CompositeProgressListener(listener, numRows);
        subListener.beginSubtask("Exporting alignment");

        // Caches gap information by row index, with -1 for the consensus. getGapInformation fills
        // it lazily, and the cache is kept across blocks, so each sequence's gap data is computed
        // once.
        LinkedHashMap<Integer, SequenceGapInformation> gapInfoHashMap = new LinkedHashMap<Integer, SequenceGapInformation>(document.getNumberOfSequences() + (consensus == null ? 0 : 1));
        // With validation on, the block goes inside a classed span plus a pre element; otherwise
        // an inline-styled monospace span keeps the whitespace.
        if(options.isRichText()) {
            if(options.isValidationEnabled()) {
                countingWriter.write(String.format(HtmlTags.SPAN_FORMAT, " class=\"sequence\"") + HtmlTags.PRE_OPEN);
            }
            else {
                countingWriter.write(HtmlTags.SPAN_PLAIN_OPEN);
            }
        }

        for (int rowNum = 0; rowNum < numRows; rowNum++) {
            writeAlignmentRows(document, consensus, countingWriter, rowNum * charactersPerLine, charactersPerLine, options, gapInfoHashMap, highlightRegions, subListener);
            // The count includes everything written so far, names and markup too, so the limit
            // applies to total output characters rather than to residues.
            totalMaxSequenceCharactersWritten = countingWriter.getCount();
            // A block is always finished before this check, so output can run past the limit by up
            // to one block.
            if((maxSequenceCharactersToWrite > 0 && totalMaxSequenceCharactersWritten >= maxSequenceCharactersToWrite) || subListener.isCanceled()) {
                break;
            }
            if(subListener.hasNextSubtask()) {
                subListener.beginNextSubtask();
            }
        }

        // Closes the same tags that were opened above for the chosen mode.
        if(options.isRichText()) {
            countingWriter.write((options.isValidationEnabled() ? HtmlTags.PRE_CLOSE : "") + HtmlTags.SPAN_CLOSE + "\n");
        }
    }

    /**
     * Fetches the options of the operation registered as Generate_Consensus and restores their
     * saved preferences before the calls below. The returned document is named Consensus, which is
     * the text shown in the name margin of its row.
     */
    static SequenceDocument generateConsensus(AnnotatedPluginDocument document) throws DocumentOperationException {
        ConsensusOptions options = (ConsensusOptions) PluginUtilities.getDocumentOperation("Generate_Consensus").getOptions(document);
        options.restorePreferences();
        options.c(false);
        options.j(false);
        DefaultSequenceDocument consensus = g.a((SequenceAlignmentDocument) document.getDocument(), options, ProgressListener.EMPTY);
        consensus.setName("Consensus");

        return consensus;
    }

    private void exportSequences(AnnotatedPluginDocument[] documents, ProgressListener listener, CountingWriter countingWriter, PatentFormatOptions options, List<AnnotatedPluginDocument> documentList, int totalMaxSequenceCharactersWritten, int maxSequenceCharactersToWrite) throws IOException {
        // The per-alphabet counts set the weights of the two progress subtasks as fractions of the
        // total; for example, 3 protein and 1 nucleotide sequences give 0.75 and 0.25.
        long numAminoAcidSequences = SequenceUtilities.getNumberOfSequences(documentList, SequenceDocument.Alphabet.PROTEIN);
        long numNucleotideSequences = SequenceUtilities.getNumberOfSequences(documentList, SequenceDocument.Alphabet.NUCLEOTIDE);
        long totalSequences = numAminoAcidSequences + numNucleotideSequences;

        CompositeProgressListener compositeListener = new CompositeProgressListener(listener, new double[]{
                ((double)numAminoAcidSequences)/totalSequences,
                ((double)numNucleotideSequences)/totalSequences});
        compositeListener.beginSubtask("Exporting sequences");

        // Sequences are written grouped by alphabet in the enum's declared order, not in the order
        // they were selected.
        for(SequenceDocument.Alphabet alphabet : SequenceDocument.Alphabet.values()) {
            try {
                for(final SequenceDocument document : SequenceUtilities.getSequences(documents, alphabet, compositeListener)) {
                    // Cancelling returns at once; writeDocuments still writes the HTML closing
                    // afterwards.
                    if(compositeListener.isCanceled()) {
                        return;
                    }

                    // When a limit is set and the sequence is longer than the remaining budget,
                    // only its leading part is written, cut with floorToCodon. For example, limit
                    // 1000, 700 already written and length 500 give a remaining 300 and an
                    // interval from 0 to floorToCodon(300).
                    SequenceDocument trimmedDocument = document.getSequenceLength() > maxSequenceCharactersToWrite - totalMaxSequenceCharactersWritten && maxSequenceCharactersToWrite > 0 ?
                            SequenceExtractionUtilities.extractIntervals(document, new Interval[]{new Interval(0, TextViewerUtils.floorToCodon(maxSequenceCharactersToWrite - totalMaxSequenceCharactersWritten))}) :
                            document;
                    writeSequence(trimmedDocument, countingWriter, options);
                    totalMaxSequenceCharactersWritten = countingWriter.getCount();
                    // Stops all further sequences once the count has gone past a positive limit.
                    if(maxSequenceCharactersToWrite > 0 && totalMaxSequenceCharactersWritten > maxSequenceCharactersToWrite) {
                        return;
                    }
                }
            } catch (DocumentOperationException e) {
                // Failures while fetching or trimming sequences are rethrown unchecked, since this
                // method declares only IOException.
                throw new RuntimeException(e);
            }
            if (compositeListener.hasNextSubtask()) {
                compositeListener.beginNextSubtask();
            }
        }
    }

    /**
     * Write one block of rows of an alignment, one line per sequence
     * @param document The document to write
     * @param consensus The consensus if there is no reference sequence, or null otherwise
     * @param writer The writer to write to
     * @param startIndex The index of the first base to write
     * @param maxChars The maximum number of bases to write
     * @param options Options for writing the document
     * @param gapInfoMap A map to maintain state about sequences.
     * @param listener A ProgressListener that will be updated after every row
     * @throws IOException If a problem occurs writing output
     */
    private void writeAlignmentRows(SequenceAlignmentDocument document, SequenceDocument consensus, CountingWriter writer, int startIndex, int maxChars, PatentFormatOptions options, Map<Integer, SequenceGapInformation> gapInfoMap, Deque<Pair<Interval, Color>> highlightRegions, ProgressListener listener) throws IOException {
        // Gives one progress subtask per written sequence line, counting the consensus when there
        // is one.
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, document.getNumberOfSequences() + (consensus == null ? 0 : 1));
        SequenceDocument reference;
        if(consensus == null) {
            assert options.getContigReferenceIndex() >= 0;
            reference = document.getSequence(options.getContigReferenceIndex());
        }
        else {
            reference = consensus;
        }

        // Numbering and ruler lines are built over the reference's columns. With reference
        // numbering, the marks count the reference's ungapped residues, with the consensus cached
        // under key -1; otherwise they count raw alignment columns.
        if(options.isRulerShown() || options.getSequenceNumbering().canShowNumbers) {
            SequenceGapInformation rulerGapInfo = options.isReferenceNumbering() ? getGapInformation(gapInfoMap, consensus == null ? options.getContigReferenceIndex() : -1, reference) : null;

            StringBuilder sequenceCharacters = new StringBuilder();
            StringBuilder numbering = options.getSequenceNumbering().canShowNumbers ? new StringBuilder() : null;
            // Columns beyond the reference's end are not drawn, so in the final block these lines
            // can be shorter than maxChars.
            appendSequenceCharacters(startIndex, Math.min(maxChars, reference.getSequenceLength() - startIndex), sequenceCharacters, numbering, rulerGapInfo);

            if(numbering != null) {
                // The numbering line is written above the ruler line.
                TextViewerUtils.writeLine(numbering, writer, options.getLeftMargin(), maxChars, numbering.length(), -1, -1, -1);
            }
            if(options.isRulerShown()) {
                TextViewerUtils.writeLine(sequenceCharacters, writer, options.getLeftMargin(), maxChars, sequenceCharacters.length(), -1, -1, -1);
            }
        }

        int numberOfResiduesPerBlock = options.getResidueBlockSize();
        progressListener.beginSubtask();

        // Regions closed while writing a row are parked here and restored after it, so every
        // sequence row in the same block starts with the same regions.
        Stack<Pair<Interval, Color>> heldHighlightRegions = new Stack<Pair<Interval, Color>>();
        // Row -1 is the consensus and comes first when present; with a consensus and 3 sequences,
        // the rows are -1, 0, 1, 2. The loop also stops once the count passes a positive limit.
        for(int contigReferenceRow = consensus == null ? 0 : -1; contigReferenceRow < document.getNumberOfSequences() && (options.getSelectedSequenceIndex() <= 0 || writer.getCount() <= options.getSelectedSequenceIndex()); contigReferenceRow++) {

            // The reference row is never compared for highlighting; when residues are shown, it is
            // wrapped whole in the hlt span.
            boolean isReferenceSequence = contigReferenceRow == -1 || contigReferenceRow == options.getContigReferenceIndex();

            SequenceDocument nextSequence;
            if(contigReferenceRow < 0) {
                assert consensus != null;
                nextSequence = consensus;
            }
            else {
                nextSequence = document.getSequence(contigReferenceRow);
            }

            // The name is cut or right-padded to exactly the margin width; with margin 8,
            // "Consensus" becomes "Consensu" and "A1" becomes "A1" followed by six spaces.
            if(options.isShowName() && options.getLeftMargin() > 0) {
                String sequenceName = nextSequence.getName();
                if(sequenceName.length() > options.getLeftMargin()) {
                    sequenceName = sequenceName.substring(0, options.getLeftMargin());
                }
                String format = "%-" + options.getLeftMargin() + "s";
                writer.write(String.format(format, sequenceName));
            }

            StringBuilder rowBuilder = new StringBuilder();
            final String openSpanTag = String.format(HtmlTags.SPAN_FORMAT, " class=\"hlt\"");

            if(isReferenceSequence && options.isShowingResidues()) {
                rowBuilder.append(openSpanTag);
            }

            boolean isInRegion = false;
            Interval nextRegionInterval = highlightRegions.isEmpty() ? null : highlightRegions.peekFirst().getItemA();
            int cellIndex = 0;

            // This is the exclusive end of the row, capped at this sequence's own length; start
            // 120 with 60 per line and length 150 gives 150.
            int highlightEndIndex = Math.min(nextSequence.getSequenceLength(), startIndex + maxChars); // Exclusive end of this row

            // These hold the match state of the previous column and of the lookahead column, so
            // neighbouring matching residues share one span instead of getting one each; both
            // start as null on every row.
            Boolean thisPosition = null;
            Boolean nextPosition = null;
            for (int positionInFullSequence = startIndex; positionInFullSequence < highlightEndIndex; positionInFullSequence++) {
                boolean wasInRegion = isInRegion;
                isInRegion = nextRegionInterval != null && nextRegionInterval.contains(positionInFullSequence);

                // On leaving a region, its span is closed, the region is parked, and the next
                // region is tested at the same column, so a region that begins exactly where
                // another ends opens with no gap.
                if(isInRegion != wasInRegion) {
                    if(wasInRegion) {
                        rowBuilder.append(TextViewerUtils.spanCloseTag());
                        heldHighlightRegions.push(highlightRegions.removeFirst());
                        nextRegionInterval = highlightRegions.isEmpty() ? null : highlightRegions.peekFirst().getItemA();
                        isInRegion = nextRegionInterval != null && nextRegionInterval.contains(positionInFullSequence);
                    }

                    if(isInRegion) {
                        rowBuilder.append(TextViewerUtils.spanOpenTag(highlightRegions.peekFirst().getItemB()));
                    }
                }

                // A space goes between residue blocks but never before a row's first column; block
                // size 10 and start 60 put spaces before columns 70, 80 and so on. cellIndex
                // counts these spaces so that writeLine gets the widened width.
                if(numberOfResiduesPerBlock > 0 && positionInFullSequence > startIndex && positionInFullSequence % numberOfResiduesPerBlock == 0) {
                    // The span must close and reopen around the space only when a highlight span
                    // is open across it: always on the reference row, and on other rows when both
                    // the previous column and this one match.
                    boolean needsCloseSpan = options.isShowingResidues() && (isReferenceSequence || (Boolean.TRUE.equals(thisPosition) && Boolean.TRUE.equals(nextPosition)));
                    if(needsCloseSpan) {
                        // We are now in the space between residue blocks, close the highlight so that it doesn't extend past the end of the residues
                        rowBuilder.append("</span>");
                    }
                    rowBuilder.append(' ');
                    cellIndex++;

                    if(needsCloseSpan) {
                        rowBuilder.append(openSpanTag);
                    }
                }

                char residue = TextViewerUtils.applyCaseToChar(nextSequence.getCharSequence().charAt(positionInFullSequence), options.getCase());

                if(options.isHighlightEnabled() && !isReferenceSequence) {
                    // Each column's match is computed once. The value looked ahead on the previous
                    // column is reused, and only a row's first column is computed directly.
                    boolean nowIsHighlighted = nextPosition == null ? isMatchingResidue(options, reference, nextSequence, positionInFullSequence) : nextPosition;
                    nextPosition = positionInFullSequence + 1 < highlightEndIndex ? isMatchingResidue(options, reference, nextSequence, positionInFullSequence + 1) : null;

                    // A span opens only when the previous column did not match and closes only
                    // when the next one does not, so a run of matches across columns 5 to 8 gets a
                    // single span.
                    if(nowIsHighlighted) {
                        if(options.isShowingResidues()) {
                            if(thisPosition == null || !thisPosition) {
                                rowBuilder.append(openSpanTag);
                            }
                        }

                        rowBuilder.append(residue);

                        if(options.isShowingResidues()) {
                            if(nextPosition == null || !nextPosition) {
                                rowBuilder.append("</span>");
                            }
                        }
                    }
                    else {
                        // When residues are hidden, non-matching residues become '.', but gaps
                        // stay '-'.
                        rowBuilder.append(options.isShowingResidues() || residue == '-' ? residue : '.');
                    }

                    thisPosition = nowIsHighlighted;
                }
                else {
                    rowBuilder.append(residue);
                }
            }

            // Closes the whole-row span that was opened for the reference before the column loop.
            if(isReferenceSequence && options.isShowingResidues()) {
                rowBuilder.append("</span>");
            }
            // A region still open at the row's end is closed so that each line's HTML is balanced;
            // the region stays at the front of the deque for the next row.
            if(isInRegion) {
                rowBuilder.append(TextViewerUtils.spanCloseTag());
            }

            // Both values stay -1 unless numbers are shown in the sequence margin.
            int ungappedIndexOfLastCharacter = -1;
            int rightMarginWidth = -1;
            if(options.getSequenceNumbering().canShowNumbersInSequenceNumberingOptions) {
                SequenceGapInformation gapInfo = getGapInformation(gapInfoMap, contigReferenceRow, nextSequence);
                // At the sequence's end, the total ungapped length is used; otherwise it is the
                // ungapped index of the last column, or of the residue before it if that column is
                // a gap, plus one. Columns 0 to 59 with 5 gaps and a residue at 59 give 54 + 1 =
                // 55.
                if(highlightEndIndex == nextSequence.getSequenceLength()) {
                    ungappedIndexOfLastCharacter = gapInfo.getUngappedSequenceLength();
                }
                else {
                    ungappedIndexOfLastCharacter = gapInfo.getUngappedIndexOfThisOrPreviousResidue(highlightEndIndex - 1) + 1;
                }

                // The width fits the digits of the gapped length plus two; length 1500 gives 6.
                rightMarginWidth = String.valueOf(nextSequence.getSequenceLength()).length() + 2;
            }
            // Both widths include the block spaces inserted above, so the spaced row fills the
            // line in the same way as an unspaced one.
            TextViewerUtils.writeLine(rowBuilder, writer, 0, maxChars + cellIndex, highlightEndIndex - startIndex + cellIndex, -1, ungappedIndexOfLastCharacter, rightMarginWidth);

            if(progressListener.hasNextSubtask()) {
                progressListener.beginNextSubtask();
            }

            // Replenish highlight regions that were closed above
            if(contigReferenceRow < document.getNumberOfSequences() - 1) { // Don't do this for the last row
                while(!heldHighlightRegions.isEmpty()) {
                    highlightRegions.addFirst(heldHighlightRegions.pop());
                }
            }
            else if(isInRegion && !nextRegionInterval.contains(highlightEndIndex)) {
                highlightRegions.pop();
            }
        }

        // A blank line follows each block.
        writer.write(10);
    }

    /**
     * Both residues are uppercased first, so the case option never affects matching.
     */
    private boolean isMatchingResidue(PatentFormatOptions options, SequenceDocument reference, SequenceDocument document, int index) {
        char referenceResidue = TextViewerUtils.applyCaseToChar(reference.getCharSequence().charAt(index), PatentFormatOptions.Case.Upper);
        char thisResidue = TextViewerUtils.applyCaseToChar(document.getCharSequence().charAt(index), PatentFormatOptions.Case.Upper);

        return HighlightWhat.a(thisResidue, referenceResidue, options.isNucleotide(), options.getHighlightWhat());
    }

    /**
     * Looks up gap data by row index; on a miss, it asks the sequence for its own gap data when
     * the sequence provides it, otherwise builds it from the document, then stores the result.
     */
    private SequenceGapInformation getGapInformation(Map<Integer, SequenceGapInformation> gapInfoMap, Integer sequenceIndex, SequenceDocument sequence) {
        SequenceGapInformation info = gapInfoMap.get(sequenceIndex);
        if(info == null) {
            if(sequence instanceof SequenceGapInformation.Provider) {
                info = ((SequenceGapInformation.Provider)sequence).getSequenceGapInformation(true);
            }
            else {
                info = SequenceGapInformation.forSequenceDocument(sequence);
            }
            gapInfoMap.put(sequenceIndex, info);
        }

        return info;
    }

    /**
     * Appends one ruler mark per column and, when numbering is given, writes every tenth
     * position's number starting at that column, padding as needed. With gap data, gap columns get
     * index -1 and draw '.'. For example, ungapped index 9 is residue 10, which draws '|' with 10
     * above it.
     */
    private void appendSequenceCharacters(int startIndex, int numCharacters, StringBuilder builder, StringBuilder numbering, SequenceGapInformation rulerGapInfo) {
        for(int index = startIndex; index < startIndex + numCharacters; index++) {
            int referenceIndex;
            if(rulerGapInfo == null) {
                referenceIndex = index;
            }
            else {
                referenceIndex = rulerGapInfo.isGap(index) ? -1 : rulerGapInfo.getUngappedIndexOfThisOrNextResidue(index);
            }

            if(numbering != null && referenceIndex >= 0 && (referenceIndex + 1) % 10 == 0) {
                TextViewerUtils.padTo(numbering, builder.length());
                numbering.append(referenceIndex + 1);
            }
            builder.append(rulerChar(referenceIndex));
        }
    }

    /**
     * Writes the header and the opening tags, then feeds each residue to every track. At each line
     * or translation-group end it writes the numbering, ruler, sequence, translation and reverse
     * lines, followed by a blank line.
     */
    private void writeSequence(SequenceDocument document, CountingWriter writer, PatentFormatOptions options) throws IOException {
        writeHeader(document, writer, options);

        if(options.isRichText()) {
            if(options.isValidationEnabled()) {
                writer.write(String.format(HtmlTags.SPAN_FORMAT, " class=\"sequence\"") + HtmlTags.PRE_OPEN);
            }
            else {
                writer.write(HtmlTags.SPAN_PLAIN_OPEN);
            }
        }

        // Three-letter protein codes take three columns per residue, so ruler numbers start three
        // columns before the forward track's current column.
        final int numberColumns = !options.isNucleotide() && options.isThreeLetterCodes() ? 3 : 1;

        SequenceTracks sequenceTracks = new SequenceTracks(options, document);
        List<PositionListener> positionListeners = sequenceTracks.createTracks();
        
        NucleotideLineFormatter sequenceWriter = sequenceTracks.getForwardTrack();

        StringBuilder sequenceCharacters = options.isRulerShown() ? new StringBuilder() : null;
        StringBuilder numbering = sequenceCharacters != null && options.getSequenceNumbering().canShowNumbers ? new StringBuilder() : null;
        // A ruler builder exists whenever either ruler marks or numbers can be shown.
        StringBuilder ruler = !options.getSequenceNumbering().canShowRuler && !options.getSequenceNumbering().canShowNumbers ? null : new StringBuilder();
        int maxChars = sequenceWriter.getTotalLength();
        for(int i = 0; i < document.getSequenceLength(); i++) {
            final int position = i;
            // Every track appends this residue before anything below reads the forward track's
            // column.
            positionListeners.forEach(listener -> listener.appendResidue(position));

            // Ruler numbers mark the first residue and each multiple of the default block size;
            // with block size 10 they label residues 1, 10, 20 and so on.
            if(ruler != null && (i == 0 || (i + 1) % options.getDefaultBlockSize(false) == 0)) {
                TextViewerUtils.padTo(ruler, sequenceWriter.getColumn() - numberColumns);
                ruler.append(i + 1);
            }

            if(sequenceCharacters != null) {
                // Adds a space when the forward track has moved more than one column past the
                // ruler, which keeps the marks in step with block spaces in the sequence line.
                if(sequenceWriter.getColumn() - 1 > sequenceCharacters.length()) {
                    sequenceCharacters.append(' ');
                }
                if(numbering != null && (i + 1) % 10 == 0) {
                    TextViewerUtils.padTo(numbering, sequenceCharacters.length());
                    numbering.append(i + 1);
                }

                final char rulerChar = rulerChar(i);
                if(!options.isNucleotide() && options.isThreeLetterCodes()) {
                    // In three-letter mode each mark sits in the middle of its three columns.
                    sequenceCharacters.append(' ').append(rulerChar).append(' ');
                }
                else {
                    sequenceCharacters.append(rulerChar);
                }
            }

            if(sequenceWriter.isLineEnd() || (sequenceTracks.hasTranslation() && sequenceTracks.getTranslation().isGroupEnd())) {
                int rightMarginWidth = options.getNumberWidth() + 1;
                // When numbers appear on both sides, the left margin is widened to at least the
                // right margin width; margin 4 and number width 6 give a right width of 7 and a
                // left width of 7.
                int leftMarginWidth = (options.getSequenceNumbering().canShowNumbersOnBothSides || (options.isNucleotide() && options.getNumberingSides().canShowNumbersOnBothSides)) ? Math.max(options.getLeftMargin(), rightMarginWidth) : options.getLeftMargin();

                if(sequenceCharacters != null) {
                    if(numbering != null) {
                        // Numbering and ruler marks go above the sequence. Otherwise ruler numbers
                        // go above it when numbers can be shown, and below it when the ruler can
                        // be shown.
                        TextViewerUtils.writeLine(numbering, writer, leftMarginWidth, maxChars, numbering.length(), -1, -1, rightMarginWidth);
                    }
                    TextViewerUtils.writeLine(sequenceCharacters, writer, leftMarginWidth, maxChars, sequenceCharacters.length(), -1, -1, rightMarginWidth);
                }
                else if(ruler != null && ruler.length() > 0 && options.getSequenceNumbering().canShowNumbers) {
                    TextViewerUtils.writeLine(ruler, writer, leftMarginWidth, maxChars, ruler.length(), -1, -1, rightMarginWidth);
                }
                sequenceWriter.flushLine(writer, leftMarginWidth, maxChars, rightMarginWidth);
                if(ruler != null && ruler.length() > 0 && options.getSequenceNumbering().canShowRuler) {
                    TextViewerUtils.writeLine(ruler, writer, leftMarginWidth, maxChars, ruler.length(), -1, -1, rightMarginWidth);
                }
                if(sequenceTracks.hasTranslation()) {
                    sequenceTracks.getTranslation().flushLine(writer, leftMarginWidth, maxChars, rightMarginWidth);
                }
                if(sequenceTracks.hasReverseTrack()) {
                    sequenceTracks.getReverseTrack().flushLine(writer, leftMarginWidth, maxChars, rightMarginWidth);
                }
                writer.write(10);
                // Empties the per-line builders before the next line starts.
                TextViewerUtils.clearBuilders(sequenceCharacters, numbering, ruler);
            }

            // Stops partway through the sequence once the total count reaches a positive limit.
            if(options.getSelectedSequenceIndex() > 0 && writer.getCount() >= options.getSelectedSequenceIndex()) {
                break;
            }
        }

        if(options.isRichText()) {
            writer.write((options.isValidationEnabled() ? HtmlTags.PRE_CLOSE : "") + HtmlTags.SPAN_CLOSE + "\n");
        }
    }

    /**
     * In rich text the name becomes an h2 heading and the description an h3 heading; each is
     * followed by a blank line, and a null or empty description writes nothing.
     */
    private void writeHeader(SequenceDocument sequence, Writer writer, PatentFormatOptions options) throws IOException {
        if(options.isShowName()) {
            if(options.isRichText()) {
                writer.write("<h2>");
            }
            writer.write(sequence.getName());
            if(options.isRichText()) {
                writer.write("</h2>" + "\n\n");
            }
            else {
                writer.write("\n\n");
            }
        }

        if(options.isShowDescription()) {
            String description = sequence.getDescription();
            if(description != null && !description.isEmpty()) {
                if(options.isRichText()) {
                    writer.write("<h3>");
                }
                writer.write(description);
                if(options.isRichText()) {
                    writer.write("</h3>" + "\n\n");
                }
                else {
                    writer.write("\n\n");
                }
            }
        }
    }

    /**
     * Index -1, which comes from a gap column, gives '.'. Otherwise the mark uses the 1-based
     * position: indices 3, 4 and 9 give '-', ':' and '|'.
     */
    private char rulerChar(int i) {
        if(i < 0) {
            return '.';
        }
        return (i + 1) % 10 == 0 ? '|' : (i + 1) % 5 == 0 ? ':' : '-';
    }

    /**
     * Forwards every write and append to the wrapped writer and then adds the number of characters
     * passed. getCount is therefore the total number of characters, not bytes, sent through this
     * writer. A call that throws adds nothing.
     */
    private class CountingWriter extends Writer {

        Writer writer;
        int count = 0;

        CountingWriter(Writer writer) {
            this.writer = writer;
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            writer.write(cbuf, off, len);
            count += len;
        }

        @Override
        public void write(String str) throws IOException {
            writer.write(str);
            count += str.length();
        }

        @Override
        public void write(int c) throws IOException {
            writer.write(c);
            count += 1;
        }

        @Override
        public void write(char[] cbuf) throws IOException {
            writer.write(cbuf);
            count += cbuf.length;
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            writer.write(str, off, len);
            count += len;
        }

        @Override
        public Writer append(CharSequence csq) throws IOException {
            Writer appended = writer.append(csq);
            count += csq.length();
            return appended;
        }

        @Override
        public Writer append(CharSequence csq, int start, int end) throws IOException {
            Writer appended = writer.append(csq, start, end);
            count += end - start;
            return appended;
        }

        @Override
        public Writer append(char c) throws IOException {
            Writer appended = writer.append(c);
            count += 1;
            return appended;
        }

        public void flush() throws IOException {
            writer.flush();
        }

        public void close() throws IOException {
            writer.close();
        }

        int getCount() {
            return count;
        }
    }
}
