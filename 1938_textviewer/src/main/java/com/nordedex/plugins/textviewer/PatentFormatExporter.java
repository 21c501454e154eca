/*
 * Writes selected nucleotide or protein sequences, or one alignment, as fixed-width plain text or
 * HTML. The output is blocks of residues with optional rulers, position numbers, names and
 * highlighting. writeDocuments wraps the target in a CountingWriter, writes any HTML scaffolding,
 * then hands off to one of two paths. For an alignment, writeAlignment cuts the columns into
 * blocks and writeAlignmentRows writes one line per row of each block. For sequences,
 * writeSequences passes each one to writeSingleSequence. The CountingWriter's character count is
 * the shared state that each path checks against the maximum output length to stop early.
 * Alignment highlight intervals sit in one deque that writeAlignmentRows consumes row by row and
 * restores between rows.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.consensusSequence.ConsensusCalculator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.diagnostics.Diagnostics;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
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

class PatentFormatExporter extends DocumentFileExporter {
    /**
     * Upper bound on how many sequences of one alphabet may be selected for export.
     */
    private static final int MAX_SEQUENCES = 10000;

    @Override
    public String getFileTypeDescription() {
        return "Plain text sequences formatted according to Standards ST.25";
    }

    @Override
    public String getDefaultExtension() {
        return ".txt";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts 1 to 10000 nucleotide sequences, 1 to 10000 protein sequences, or exactly one
        // alignment; the single-alignment case matches the assertion in writeAlignment.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, MAX_SEQUENCES),
                DocumentSelectionSignature.forProteinSequences(1, MAX_SEQUENCES),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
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

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The cast requires options created by one of the getOptions methods above; writeDocuments
        // closes the file writer when it finishes.
        writeDocuments(new SafePrintWriter(new BufferedWriter(new FileWriter(file))), documents, progressListener, (PatentFormatOptions) options);
    }

    void writeDocuments(Writer writer, AnnotatedPluginDocument[] documents, ProgressListener progressListener, PatentFormatOptions options) throws IOException {
        // The list view is used only by writeSequences, to count sequences per alphabet.
        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);

        // Every write goes through cWriter, so getCount reflects all characters written so far,
        // HTML tags included, and the length limits compare against that.
        CountingWriter cWriter = new CountingWriter(writer);
        if (options.isHtmlFormat()) {
            cWriter.write("<html>" + System.lineSeparator());
            cWriter.write(options.getHtmlHeader());
            cWriter.write("<body>" + System.lineSeparator());
        }

        // The callees receive this zero by value; writeSequences refreshes its own copy from the
        // writer after each sequence.
        int countWritten = 0;
        int maxOutputSize = options.getMaxOutputLength();
        if (options.isExportAlignment()) {//export the single, selected alignment
            writeAlignment(documents, progressListener, cWriter, options, countWritten, maxOutputSize);
        } else {
            writeSequences(documents, progressListener, cWriter, options, docList, countWritten, maxOutputSize);
        }
        if (options.isHtmlFormat()) {
            cWriter.write("</body>" + System.lineSeparator() + "</html>");
        }

        // Closing cWriter closes the wrapped writer, which flushes the buffered file output.
        cWriter.close();
    }

    private void writeAlignment(AnnotatedPluginDocument[] documents, ProgressListener progressListener, CountingWriter cWriter, PatentFormatOptions options, int countWritten, int maxOutputSize) throws IOException {
        assert documents.length == 1;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocumentOrThrow(RuntimeException.class);
        SequenceDocument consensus = null;
        // A reference index of -1 asks for comparison against a generated consensus; if generation
        // fails, a warning is logged and consensus stays null.
        if (options.getReferenceSequenceIndex() == -1) {
            try {
                consensus = generateConsensus(documents[0]);
            } catch (DocumentOperationException e) {
                Diagnostics.warn("Failed to generate consensus");
            }
        }
        // Sequence 0's length is taken as the alignment width, and capping at it makes a short
        // alignment a single block. Example: 60 residues per line and width 130 give blockWidth 60
        // and ceil(130 / 60) = 3 blocks, the last covering columns 120 to 129.
        final int blockWidth = Math.min(options.getResiduesPerLine(), alignment.getSequence(0).getSequenceLength());
        //progressListener total/columns
        int numBlocks = (int) Math.ceil((double) alignment.getSequence(0).getSequenceLength() / blockWidth);
        // writeAlignmentRows only ever tests the front interval, so the deque must be in column
        // order to be consumed correctly as columns advance.
        Deque<Pair<Interval, Color>> highlightDeque = new LinkedList<>(FormatUtils.removeOverlaps(options.getHighlightedIntervals(null)));
        // One progress subtask per block.
        CompositeProgressListener pl2 = new CompositeProgressListener(progressListener, numBlocks);
        pl2.beginSubtask("Exporting alignment");
        // Gap information is cached by row index for all blocks, with key -1 for the consensus, so
        // each row's gap map is built once per export.
        Map<Integer, SequenceGapInformation> sequenceGapInformation = new LinkedHashMap<>(alignment.getNumberOfSequences() + (consensus == null ? 0 : 1));

        if (options.isHtmlFormat()) {
            if (options.isUseStyleClasses()) {
                cWriter.write(String.format("<span%s>", " class=\"sequence\"") + "<pre>");
            } else {
                cWriter.write("<span style=\"white-space:pre; font-family: monospace; font-size:12px\">");
            }
        }
        for (int blockNum = 0; blockNum < numBlocks; blockNum++) {
            writeAlignmentRows(alignment, consensus, cWriter, blockNum * blockWidth, blockWidth, options, sequenceGapInformation, highlightDeque, pl2);
            int countW = cWriter.getCount();
            // Because && binds tighter than ||, cancellation alone also stops the loop. The limit
            // is checked only after a whole block, and a maximum of zero or less disables it.
            if (maxOutputSize > 0 && countW >= maxOutputSize || pl2.isCanceled()) {
                break;
            }
            if (pl2.hasNextSubtask()) {
                pl2.beginNextSubtask();
            }
        }
        if (options.isHtmlFormat()) {
            cWriter.write((options.isUseStyleClasses() ? "</pre>" : "") + "</span>" + System.lineSeparator());
        }
    }

    /**
     * Takes the options of the registered "Generate_Consensus" operation, restores the saved
     * preferences, and turns off quality assignment and annotation copying. It then runs the
     * calculation without progress reporting and renames the result so its row is labelled
     * Consensus.
     */
    static SequenceDocument generateConsensus(AnnotatedPluginDocument pluginDocument) throws DocumentOperationException {
        ConsensusOptions consensusOptions = (ConsensusOptions) PluginUtilities.getDocumentOperation("Generate_Consensus").getOptions(new AnnotatedPluginDocument[]{pluginDocument});
        consensusOptions.restorePreferences();
        consensusOptions.setAssignQuality(false);
        consensusOptions.setCopyAnnotations(false);
        DefaultSequenceDocument consensus = ConsensusCalculator.calculateConsensus((SequenceAlignmentDocument) pluginDocument.getDocument(), consensusOptions, ProgressListener.EMPTY);
        consensus.setName("Consensus");
        return consensus;
    }

    private void writeSequences(AnnotatedPluginDocument[] documents, ProgressListener progressListener, CountingWriter cWriter, PatentFormatOptions options, List<AnnotatedPluginDocument> docList, int countWritten, int maxOutputSize) throws IOException {
        // Per-alphabet counts are only used to weight the progress bar.
        long numNuc = SequenceUtilities.getNumberOfSequences(docList, SequenceDocument.Alphabet.NUCLEOTIDE);
        long numProt = SequenceUtilities.getNumberOfSequences(docList, SequenceDocument.Alphabet.PROTEIN);
        long totalSequences = numNuc + numProt;
        // Each alphabet's progress weight is its share of all sequences, e.g. 3 protein and 1
        // nucleotide give 0.75 and 0.25.
        CompositeProgressListener pl2 = new CompositeProgressListener(progressListener, new double[]{(double) numProt / totalSequences, (double) numNuc / totalSequences});
        pl2.beginSubtask("Exporting sequences");
        // The label lets the length limit end both the per-sequence and per-alphabet loops at
        // once.
        outer:
        for (SequenceDocument.Alphabet type : SequenceDocument.Alphabet.values()) {
            try {
                for (SequenceDocument sd : SequenceUtilities.getSequences(documents, type, pl2)) {
                    if (pl2.isCanceled()) {
                        return;
                    }
                    // A sequence longer than the remaining budget is cut to a prefix whose length
                    // is the remaining count passed through roundDownToCodon. The budget counts
                    // all written characters, while the comparison uses residue count.
                    if (maxOutputSize > 0 && sd.getSequenceLength() > maxOutputSize - countWritten) {
                        int maxLen = maxOutputSize - countWritten;
                        maxLen = FormatUtils.roundDownToCodon(maxLen);
                        sd = SequenceExtractionUtilities.extractIntervals(sd, new Interval(0, maxLen));
                    }
                    writeSingleSequence(sd, cWriter, options);
                    // Re-reading the writer's count makes headers, tags and spacing count toward
                    // the limit.
                    countWritten = cWriter.getCount();
                    if (maxOutputSize > 0 && countWritten > maxOutputSize) {
                        break outer;
                    }
                }
            } catch (DocumentOperationException e) {
                // export declares only IOException, so the checked document exception is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            if (pl2.hasNextSubtask()) {
                pl2.beginNextSubtask();
            }
        }
    }

    /**
     * Writes one block of columns. It first writes an optional numbers line and ruler built from
     * the reference row. Then it writes one line per row, starting with the consensus if there is
     * one: a padded name, residues split into groups with highlight spans, and an optional
     * right-hand ungapped position.
     */
    private void writeAlignmentRows(SequenceAlignmentDocument alignment, SequenceDocument consensus, CountingWriter writer, int blockStart, int blockWidth, PatentFormatOptions options, Map<Integer, SequenceGapInformation> sequenceGapInformation, Deque<Pair<Interval, Color>> highlightDeque, ProgressListener progressListener) throws IOException {
        // One progress subtask per row, counting the consensus row when present.
        CompositeProgressListener pl2 = new CompositeProgressListener(progressListener, alignment.getNumberOfSequences() + (consensus == null ? 0 : 1));
        SequenceDocument reference;
        if (consensus == null) {
            assert options.getReferenceSequenceIndex() >= 0;
            reference = alignment.getSequence(options.getReferenceSequenceIndex());
        } else {
            reference = consensus;
        }
        int groupSize = options.getGroupSize();

        if (options.isShowRuler() || options.getNumbering().above) {
            // With ungapped numbering, the ruler uses the reference row's gap map, so gap columns
            // get no number; the consensus is cached under key -1.
            SequenceGapInformation gapInformation = options.isUngappedNumbering() ? getGapInformation(sequenceGapInformation, consensus == null ? options.getReferenceSequenceIndex() : -1, reference) : null;

            // Build up the ruler and the position numbers for the current block
            StringBuilder residuesBuilder = new StringBuilder();
            StringBuilder numbersBuilder = options.getNumbering().above ? new StringBuilder() : null;
            // The count is capped by the reference's remaining length so the final partial block
            // gets a ruler only as long as its residues.
            appendResidues(blockStart, Math.min(blockWidth, reference.getSequenceLength() - blockStart), groupSize, residuesBuilder, numbersBuilder, gapInformation);
            if (numbersBuilder != null) {
                FormatUtils.writeLine(numbersBuilder, writer, options.getNameWidth(), blockWidth, numbersBuilder.length(), -1, -1, -1);
            }
            if(options.isShowRuler()) {
                FormatUtils.writeLine(residuesBuilder, writer, options.getNameWidth(), blockWidth, residuesBuilder.length(), -1, -1, -1);
            }
        }

        pl2.beginSubtask();
        Stack<Pair<Interval, Color>> intervalCache = new Stack<>();
        // Row -1 is the consensus. Before each row, the writer count is compared with the maximum,
        // so a block may be cut off part-way through its rows.
        for (int sequenceIndex = consensus == null ? 0 : -1; sequenceIndex < alignment.getNumberOfSequences() && (options.getMaxOutputLength() <= 0 || writer.getCount() <= options.getMaxOutputLength()); sequenceIndex++) {
            // The consensus row and the chosen reference row are both treated as the reference for
            // highlighting.
            boolean isReference = sequenceIndex == -1 || sequenceIndex == options.getReferenceSequenceIndex();

            SequenceDocument sequence = sequenceIndex < 0 ? consensus : alignment.getSequence(sequenceIndex);
            assert sequence != null;

            if (options.isShowNames() && options.getNameWidth() > 0) {
                // HTML tags are stripped, and the name is cut to the name width and then
                // left-justified with spaces. Example: width 10 and "seqA" give "seqA" followed by
                // six spaces.
                String name = StringUtilities.stripHtmlTags(sequence.getName(), false);
                if (name.length() > options.getNameWidth()) {
                    name = name.substring(0, options.getNameWidth());
                }
                writer.write(String.format("%-" + options.getNameWidth() + "s", name));
            }

            StringBuilder residuesBuilder = new StringBuilder();
            // The highlight opener is either a class-based span or an inline span with the
            // configured foreground and background colours.
            String highlightTag = options.isUseStyleClasses() ? String.format("<span%s>", " class=\"hlt\"") : FormatUtils.openSpan(options.getHighlightForeground(), options.getHighlightBackground());
            // With colour highlighting, the whole reference row sits inside one highlight span,
            // closed after the column loop.
            if (isReference && options.isColorHighlighting()) {
                residuesBuilder.append(highlightTag);
            }

            Interval interval = highlightDeque.isEmpty() ? null : highlightDeque.peekFirst().getItemA();
            boolean spanOpen = false;

            final int endPos = Math.min(sequence.getSequenceLength(), blockStart + blockWidth);
            int spaces = 0;
            Boolean prevResidueHighlighted = null;
            Boolean nextResidueHighlighted = null;
            for (int columnIndex = blockStart; columnIndex < endPos; columnIndex++) {
                // On leaving an interval, the span is closed and the interval is moved to
                // intervalCache so later rows can reuse it. The same column is then re-tested
                // against the next interval, so an adjacent interval opens without a gap.
                boolean inInterval = interval != null && interval.contains(columnIndex);
                if (inInterval != spanOpen) {
                    if (spanOpen) {
                        residuesBuilder.append(FormatUtils.closeSpan());
                        intervalCache.push(highlightDeque.removeFirst());
                        interval = highlightDeque.isEmpty() ? null : highlightDeque.peekFirst().getItemA();
                        inInterval = interval != null && interval.contains(columnIndex);
                    }
                    if (inInterval) {
                        residuesBuilder.append(FormatUtils.foregroundSpan(highlightDeque.peekFirst().getItemB()));
                    }
                }
                spanOpen = inInterval;
                // A space goes before every column that is a multiple of groupSize, in absolute
                // alignment coordinates, except at the block start. Example: groupSize 10 and
                // blockStart 60 give spaces before columns 70, 80 and so on. The span is closed
                // and reopened around the space only where a highlight run is open across it,
                // which keeps the tags balanced.
                if (groupSize > 0 && columnIndex > blockStart && columnIndex % groupSize == 0) {
                    if (options.isColorHighlighting() && (isReference || Boolean.TRUE.equals(prevResidueHighlighted) && Boolean.TRUE.equals(nextResidueHighlighted))) {
                        residuesBuilder.append("</span>");
                    }
                    residuesBuilder.append(' ');
                    if (options.isColorHighlighting() && (isReference || Boolean.TRUE.equals(prevResidueHighlighted) && Boolean.TRUE.equals(nextResidueHighlighted))) {
                        residuesBuilder.append(highlightTag);
                    }
                    // spaces tells writeLine how many visible separator characters were added.
                    spaces++;
                }

                // isHighlighted compares upper-cased residues, so this case option only changes
                // what is shown.
                char residue = FormatUtils.changeCase(sequence.getCharSequence().charAt(columnIndex), options.getCase());
                if (options.isHighlightResidues() && !isReference) {
                    // The lookahead from the previous column is reused as the current result, so
                    // isHighlighted runs about once per column. The next column's result decides
                    // whether the span closes after this residue, so spans open only at the start
                    // of a highlighted run and close at its end.
                    boolean currentResidueHighlighted = nextResidueHighlighted == null ? isHighlighted(options, reference, sequence, columnIndex) : nextResidueHighlighted;
                    nextResidueHighlighted = (columnIndex + 1) < endPos ? isHighlighted(options, reference, sequence, columnIndex + 1) : null;
                    if (currentResidueHighlighted) {
                        if (options.isColorHighlighting() && (prevResidueHighlighted == null || !prevResidueHighlighted)) {
                            residuesBuilder.append(highlightTag);
                        }
                        residuesBuilder.append(residue);
                        if (options.isColorHighlighting() && (nextResidueHighlighted == null || !nextResidueHighlighted)) {
                            residuesBuilder.append("</span>");
                        }
                    } else {
                        // Without colour, residues that are not highlighted become '.', while gaps
                        // stay '-'; with colour, every residue is shown and only the spans mark
                        // matches.
                        residuesBuilder.append(options.isColorHighlighting() || residue == '-' ? residue : '.');
                    }
                    prevResidueHighlighted = currentResidueHighlighted;
                } else {
                    residuesBuilder.append(residue);
                }
            }

            if (isReference && options.isColorHighlighting()) {
                residuesBuilder.append("</span>");
            }
            if (spanOpen) {
                residuesBuilder.append(FormatUtils.closeSpan());
            }

            final SequenceGapInformation gapInformation;
            final int pos;
            final int positionsWidth;
            // pos is the ungapped number of the row's last residue in this block. If the block
            // reaches the row's end, it is the full ungapped length; otherwise it is the ungapped
            // index of the last column or the residue before it, plus one. The column width is the
            // gapped length's digit count plus 2, e.g. length 1234 gives 6.
            if (options.getNumbering().right) {
                gapInformation = getGapInformation(sequenceGapInformation, sequenceIndex, sequence);
                pos = endPos == sequence.getSequenceLength() ? gapInformation.getUngappedSequenceLength() : gapInformation.getUngappedIndexOfThisOrPreviousResidue(endPos - 1) + 1;
                positionsWidth = String.valueOf(sequence.getSequenceLength()).length() + 2;
            } else {
                pos = -1;
                positionsWidth = -1;
            }

            // The padded width is blockWidth plus one space per group boundary, e.g. 60 columns in
            // groups of 10 give 60 + 59 / 10 = 65. The visible width passed is the residues
            // written plus their spaces.
            FormatUtils.writeLine(residuesBuilder, writer, 0, blockWidth + (groupSize < 0 ? 0 : (blockWidth - 1) / groupSize), endPos - blockStart + spaces, -1, pos, positionsWidth);
            if (pl2.hasNextSubtask()) {
                pl2.beginNextSubtask();
            }
            // Before every row but the last, the cached intervals are popped back onto the front,
            // so the next row sees the same highlights in the same order. After the last row,
            // consumed intervals stay removed, and an interval open at the block end is dropped
            // unless it also covers the next block's first column.
            if (sequenceIndex < alignment.getNumberOfSequences() - 1) {
                while (!intervalCache.isEmpty()) {
                    highlightDeque.addFirst(intervalCache.pop());
                }
            } else {
                if (spanOpen && !interval.contains(endPos)) {
                    highlightDeque.pop();
                }
            }
        }
        // A blank line separates blocks.
        writer.write(System.lineSeparator());
    }

    private boolean isHighlighted(PatentFormatOptions options, SequenceDocument reference, SequenceDocument sequence, int columnIndex) {
        // Both residues are upper-cased before comparison, so case never changes which columns
        // match; the rule comes from HighlightWhat, given the alphabet and the chosen mode.
        return HighlightWhat.shouldHighlight(FormatUtils.changeCase(sequence.getCharSequence().charAt(columnIndex), PatentFormatOptions.Case.Upper), FormatUtils.changeCase(reference.getCharSequence().charAt(columnIndex), PatentFormatOptions.Case.Upper), options.isNucleotide(), options.getHighlightWhat());
    }

    /**
     * Built lazily and cached per row index, using the row's own gap information when it is a
     * provider.
     */
    private SequenceGapInformation getGapInformation(Map<Integer, SequenceGapInformation> sequenceGapInformation, Integer sequenceIndex, SequenceDocument sequence) {
        SequenceGapInformation gapInformation = sequenceGapInformation.get(sequenceIndex);
        if (gapInformation == null) {
            if (sequence instanceof SequenceGapInformation.Provider) {
                gapInformation = ((SequenceGapInformation.Provider) sequence).getSequenceGapInformation(true);
            } else {
                gapInformation = SequenceGapInformation.forSequenceDocument(sequence);
            }
            sequenceGapInformation.put(sequenceIndex, gapInformation);
        }
        return gapInformation;
    }

    /**
     * Builds the ruler and, optionally, the numbers line, with group spaces in the same places as
     * the residue rows. Each multiple-of-ten number is padded to the ruler's current length, so it
     * starts over that position's ruler mark. Gap columns get index -1, which gives a '.' mark and
     * no number.
     */
    private void appendResidues(int startIndex, int count, int indexInset, StringBuilder residuesBuilder, StringBuilder numbersBuilder, SequenceGapInformation gapInformation) {
        for (int residueIndex = startIndex; residueIndex < startIndex + count; residueIndex++) {
            if (indexInset > 0 && residueIndex > startIndex && residueIndex % indexInset == 0) {
                residuesBuilder.append(' ');
                if (numbersBuilder != null) {
                    numbersBuilder.append(' ');
                }
            }
            int index = gapInformation == null ? residueIndex : (gapInformation.isGap(residueIndex) ? -1 : gapInformation.getUngappedIndexOfThisOrNextResidue(residueIndex));
            if (numbersBuilder != null && index >= 0 && (index + 1) % 10 == 0) {
                FormatUtils.padTo(numbersBuilder, residuesBuilder.length());
                numbersBuilder.append(index + 1);
            }

            char rulerChar = rulerChar(index);
            residuesBuilder.append(rulerChar);
        }
    }

    /**
     * Writes the header, then feeds each residue index to every row renderer. Whenever the residue
     * or translation row fills, it writes the line group: numbers, ruler, residues, labels below,
     * translation and annotations, then a blank line.
     */
    private void writeSingleSequence(SequenceDocument sequence, CountingWriter writer, PatentFormatOptions options) throws IOException {
        writeHeader(sequence, writer, options);
        if (options.isHtmlFormat()) {
            if (options.isUseStyleClasses()) {
                writer.write(String.format("<span%s>", " class=\"sequence\"") + "<pre>");
            } else {
                writer.write("<span style=\"white-space:pre; font-family: monospace; font-size:12px\">");
            }
        }
        // The label offset is 3 for protein shown as three-letter codes and 1 otherwise, and
        // labels are padded to the residue row's current column minus this offset.
        int residueNumsOverhang = !options.isNucleotide() && options.isThreeLetterCodes() ? 3 : 1;

        ViewerSet viewers = new ViewerSet(options, sequence);

        List<RowRenderer> rows = viewers.getRows();
        SequenceRow residueRow = viewers.getResidueRow();

        StringBuilder residueBuilder = options.isShowRuler() ? new StringBuilder() : null;
        StringBuilder numbersBuilder = residueBuilder != null && options.getNumbering().above ? new StringBuilder() : null;
        StringBuilder labelBuilder = options.getNumbering().below || options.getNumbering().above ? new StringBuilder() : null;
        int rowWidth = residueRow.getLineLength();
        for (int residueIndex = 0; residueIndex < sequence.getSequenceLength(); residueIndex++) {
            final int countLocal = residueIndex;// effectively final copy for the lambda
            // Every row gets the same residue index, which keeps the rows in step column by
            // column.
            rows.forEach(row -> row.appendSymbol(countLocal));
            // A label is placed at residue 1 and at every numbering interval after it.
            if (labelBuilder != null && (residueIndex == 0 || (residueIndex + 1) % options.getNumberingInterval(false) == 0)) {
                FormatUtils.padTo(labelBuilder, residueRow.getCurrentColumn() - residueNumsOverhang);
                labelBuilder.append(residueIndex + 1);
            }
            if (residueBuilder != null) {
                // The ruler gains a space once the residue row's column passes the ruler length
                // plus one, so the ruler follows the residue row's group spacing.
                if ((residueRow.getCurrentColumn() - 1) > residueBuilder.length()) {
                    residueBuilder.append(' ');
                }
                if (numbersBuilder != null && (residueIndex + 1) % 10 == 0) {
                    FormatUtils.padTo(numbersBuilder, residueBuilder.length());
                    numbersBuilder.append(residueIndex + 1);
                }

                char rulerChar = rulerChar(residueIndex);
                if (!options.isNucleotide() && options.isThreeLetterCodes()) {
                    // For three-letter codes, each ruler mark is centred in a three-column slot.
                    residueBuilder.append(' ').append(rulerChar).append(' ');
                } else {
                    residueBuilder.append(rulerChar);
                }
            }

            if (residueRow.isLineFull() || (viewers.hasTranslationRow() && viewers.getTranslationRow().isLineFull())) {
                // overhang reserves room for left-hand numbers. The left column is the name width,
                // or at least the overhang when left numbering applies to residues or, for
                // nucleotides, to the translation.
                int overhang = options.getNumberWidth() + 1;
                int lineWidth = !options.getNumbering().left && (!options.isNucleotide() || !options.getTranslationNumbering().left) ? options.getNameWidth() : Math.max(options.getNameWidth(), overhang);
                if (residueBuilder != null) {
                    if (numbersBuilder != null) {
                        FormatUtils.writeLine(numbersBuilder, writer, lineWidth, rowWidth, numbersBuilder.length(), -1, -1, overhang);
                    }
                    FormatUtils.writeLine(residueBuilder, writer, lineWidth, rowWidth, residueBuilder.length(), -1, -1, overhang);
                } else if (labelBuilder != null && labelBuilder.length() > 0) {
                    if (options.getNumbering().above) {
                        FormatUtils.writeLine(labelBuilder, writer, lineWidth, rowWidth, labelBuilder.length(), -1, -1, overhang);
                    }
                }
                residueRow.writeTo(writer, lineWidth, rowWidth, overhang);

                if (labelBuilder != null && labelBuilder.length() > 0) {
                    if (options.getNumbering().below) {
                        FormatUtils.writeLine(labelBuilder, writer, lineWidth, rowWidth, labelBuilder.length(), -1, -1, overhang);
                    }
                }
                if (viewers.hasTranslationRow()) {
                    viewers.getTranslationRow().writeTo(writer, lineWidth, rowWidth, overhang);
                }
                if (viewers.hasAnnotationRow()) {
                    viewers.getAnnotationRow().writeTo(writer, lineWidth, rowWidth, overhang);
                }
                writer.write(System.lineSeparator());
                // Clearing the builders makes the next line's ruler and labels start again at
                // column zero.
                FormatUtils.clearAll(residueBuilder, numbersBuilder, labelBuilder);
            }
            // The limit is checked after every residue, so a sequence may stop part-way.
            if (options.getMaxOutputLength() > 0 && writer.getCount() >= options.getMaxOutputLength()) {
                break;
            }
        }
        if (options.isHtmlFormat()) {
            writer.write((options.isUseStyleClasses() ? "</pre>" : "") + "</span>" + System.lineSeparator());
        }
    }

    /**
     * Writes the name and then the description, each with HTML stripped and wrapped in heading
     * tags for HTML output; an empty or null description writes nothing.
     */
    private void writeHeader(SequenceDocument sequence, Writer writer, PatentFormatOptions options) throws IOException {
        if (options.isShowNames()) {
            if (options.isHtmlFormat()) {
                writer.write("<h2>");
            }
            writer.write(StringUtilities.stripHtmlTags(sequence.getName(), true));
            if (options.isHtmlFormat()) {
                writer.write("</h2>" + System.lineSeparator() + System.lineSeparator());
            } else {
                writer.write(System.lineSeparator() + System.lineSeparator());
            }
        }
        if (options.isShowDescriptions()) {
            String description = StringUtilities.stripHtmlTags(sequence.getDescription(), true);
            if (description != null && !description.isEmpty()) {
                if (options.isHtmlFormat()) {
                    writer.write("<h3>");
                }
                writer.write(description);
                if (options.isHtmlFormat()) {
                    writer.write("</h3>\n\n" + System.lineSeparator() + System.lineSeparator());
                } else {
                    writer.write(System.lineSeparator() + System.lineSeparator());
                }
            }
        }
    }

    /**
     * Marks 1-based positions: every 10th gets '|', every other 5th gets ':', the rest get '-',
     * and gaps (negative index) get '.'. Example: index 4 gives ':', 9 gives '|', 14 gives ':'.
     */
    private char rulerChar(int residueIndex) {
        char rulerChar;
        if (residueIndex < 0) {
            rulerChar = '.';
        } else {
            if ((residueIndex + 1) % 10 == 0) {
                rulerChar = '|';
            } else if ((residueIndex + 1) % 5 == 0) {
                rulerChar = ':';
            } else {
                rulerChar = '-';
            }
        }
        return rulerChar;
    }

    /**
     * Forwards each write or append to out and adds the number of characters passed, so the count
     * is in characters, not encoded bytes.
     */
    private class CountingWriter extends Writer {
        Writer out;
        int count = 0;

        CountingWriter(Writer out) {
            this.out = out;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            out.write(cbuf, off, len);
            count += len;
        }

        @Override
        public void write(String str) throws IOException {
            out.write(str);
            count += str.length();
        }

        public void write(int c) throws IOException {
            out.write(c);
            count++;
        }

        public void write(char cbuf[]) throws IOException {
            out.write(cbuf);
            count += cbuf.length;
        }

        public void write(String str, int off, int len) throws IOException {
            out.write(str, off, len);
            count += len;
        }

        public Writer append(CharSequence csq) throws IOException {
            Writer writer = out.append(csq);
            count += csq.length();
            return writer;
        }

        public Writer append(CharSequence csq, int start, int end) throws IOException {
            Writer writer = out.append(csq, start, end);
            // Only the chars from start to end are counted, matching the part forwarded.
            count += end - start;
            return writer;
        }

        public Writer append(char c) throws IOException {
            Writer writer = out.append(c);
            count++;
            return writer;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        int getCount() {
            return count;
        }
    }
}
