package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.ListIterator;
import java.util.stream.IntStream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

/**
 * Builds text-formatted sequence for a {@link SequenceDocument}.  Takes into account display options for
 * formatting (i.e. like case), plus highlighting regions (defined as a list of colored intervals).
 *
 */
@SuppressWarnings("WeakerAccess")
public class SequenceRenderer implements RowRenderer {

    private final SequenceDocument sequence;
    private final ListIterator<Pair<Interval, Color>> regionIterator;
    private Pair<Interval, Color> currentRegion;


    private final PatentFormatOptions options;
    private final StringBuilder buffer;
    private TranslationRenderer translator;

    private final boolean complement;
    private int symbolCount = 0;
    private int spacerCount = 0;
    private final int totalLength;  //Includes spaces between symbol groups.
    private final int stride;       //1 or 3 columns per symbol.
    private int groupSize;
    private int groupOffset;
    private int lastPosition = 0;
    private boolean inRegion = false;

    /**
     * Identity table indexed by the complement's code character, which must be below 128. Only t
     * and T are remapped, for RNA.
     */
    private final char[] complementTable = new char[128];

    {
        IntStream.range(0, complementTable.length).forEach(i -> complementTable[i] = (char) i);
    }

    SequenceRenderer(SequenceDocument seqDoc, PatentFormatOptions options, boolean complement) {
        this.sequence = seqDoc;
        this.options = options;
        this.regionIterator = FormatUtils.removeOverlaps(options.getColouredRegions(null)).listIterator();
        this.currentRegion = regionIterator.hasNext() ? regionIterator.next() : null;
        this.buffer = new StringBuilder();
        this.translator = null;
        this.complement = complement;
        if (SequenceUtilities.isRna(seqDoc.getCharSequence())) {
            complementTable['t'] = 'u';
            complementTable['T'] = 'U';
        }
        //Compute total line length.
        if (!options.isShowTranslation() && options.isThreeLetterCode()) {
            totalLength = options.getLineWidth() * 4 - 1;
            stride = 3;
            groupSize = 1;
        } else {
            if (options.isCodingSequence() && options.isGroupByCodon()) {
                groupSize = 3;
            } else {
                groupSize = options.getGroupSize();
            }
            stride = 1;
            // One spacer between groups. Example: width 60 with groups of 10 gives 6 groups, 5
            // spacers and a total of 65.
            int chunks = groupSize > 0 ? (int) Math.ceil((double) options.getLineWidth() / groupSize) - 1 : 0;
            totalLength = options.getLineWidth() + chunks;
        }
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTranslator(TranslationRenderer translator) {
        this.translator = translator;
    }

    @Override
    public void appendSymbol(int position) {
        // The translator's grouping takes precedence, so spacers line up with codons in every row.
        if (translator != null) {
            groupSize = translator.getGroupSize();
            groupOffset = translator.getGroupOffset();
        }
        // A spacer goes before a symbol that starts a new group, never at the start of a row.
        if (symbolCount > 0 && groupSize > 0 && ((symbolCount - groupOffset) % groupSize == 0)) {
            buffer.append(' ');
            ++spacerCount;
        }
        boolean wasInRegion = inRegion;
        this.inRegion = currentRegion != null && currentRegion.getKey().contains(position);
        // On leaving a region its span is closed and the iterator moves on by one region. The next
        // region may start at this same position, so it is reopened here.
        if (wasInRegion != inRegion) {
            if (wasInRegion) {
                buffer.append(FormatUtils.closeSpan());
                currentRegion = regionIterator.hasNext() ? regionIterator.next() : null;
                this.inRegion = currentRegion != null && currentRegion.getKey().contains(position);
            }
            if (inRegion) {    //Enter new region.
                buffer.append(FormatUtils.foregroundSpan(currentRegion.getValue()));
            }
        }
        if (!options.isShowTranslation() && options.isThreeLetterCode()) {
            // A character with no amino acid state writes nothing but still counts as a symbol.
            AminoAcidState state = AminoAcids.getState(sequence.getCharSequence().charAt(position));
            if (state != null) {
                buffer.append(state.getThreeLetterName());
            }
        } else {
            char symbol = sequence.getCharSequence().charAt(position);
            if (complement) {
                NucleotideState ns = Nucleotides.getState(symbol);
                if (ns != null) {
                    // The complement's code passes through the table so RNA shows U instead of T.
                    symbol = complementTable[Nucleotides.getComplementaryState(ns).getCode().charAt(0)];
                }
            }
            buffer.append(FormatUtils.changeCase(symbol, options.getSequenceCase()));
        }
        lastPosition = position;
        ++symbolCount;
    }

    /** Number of output columns used by the current row, including spacers. **/
    public int getOutputLength() {
        return symbolCount * stride + spacerCount;
    }

    @Override
    public boolean isLineEnd() {
        final int outputLength = getOutputLength();
        // A row ends at the last base, when it is full, or when the next symbol would need a
        // spacer with only one column left.
        return lastPosition == sequence.getSequenceLength() - 1 ||
                outputLength == totalLength ||
                (groupSize > 0 && ((symbolCount - groupOffset) % groupSize == 0) && outputLength + 1 == totalLength);
    }

    /**
     * @param out Output to receive this row.
     * @param codingSpaces Padding space for the sequence position (required when the end position prints but not the beginning of the line, or vice-versa).
     * @param chunk The length of a full row of sequence data.
     * @param endPad Space for start bases in the reverse frame (this will be added to the end of the sequence row for forward frames in order to maintain regular spacing of the end num).
     */
    @Override
    public void writeRow(Writer out, int codingSpaces, int chunk, int endPad) throws IOException {
        // The open span is closed so each row's HTML is balanced; it is reopened after the buffer
        // is cleared.
        if (inRegion) {
            buffer.append(FormatUtils.closeSpan());
        }
        // Positions are 0-based, so the start is lastPosition-symbolCount+2. Example: a row
        // holding 0..59 is numbered 1 to 60. Complement rows get no numbers.
        FormatUtils.writeLine(buffer, out, codingSpaces, chunk, getOutputLength(),
                options.getNumbering().showStart && !complement ? lastPosition - symbolCount + 2 : -1,
                options.getNumbering().showEnd && !complement ? lastPosition + 1 : -1,
                endPad);
        symbolCount = 0;
        spacerCount = 0;
        //Carry the group offset over to the next row.
        groupOffset = FormatUtils.wrapOffset(groupOffset, symbolCount, groupSize);
        FormatUtils.clearAll(buffer);
        if (inRegion) {
            buffer.append(FormatUtils.foregroundSpan(currentRegion.getValue()));
            //We will close the span at the end of the line if necessary.
        }
    }
}
