/*
 * Builds the position-label row for one document end, or a blank row of the same width when the
 * document is null.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

class FragmentLabeler {
    private final FragmentGeometry geometry;
    private final int maxOverhang;

    FragmentLabeler(FragmentGeometry geometry, int maxOverhang) {
        this.geometry = geometry;
        this.maxOverhang = maxOverhang;
    }

    String describeDocument(boolean top, NucleotideSequenceDocument document) {
        return document == null ? TextLayout.blank((this.geometry.getTotalLength() - 1) * 2 + this.maxOverhang) : describeSpan(spanFor(top, document));
    }

    // Prints the span's end positions, padded so that they line up with the sequence rows
    String describeSpan(EndSpan span) {
        // Each number is centred on its end letter, because leftPad and rightPad split width - 1
        // around it. Whatever the digit counts, the row therefore totals startOffset + endOffset +
        // span.length + maxOverhang + 1 characters, which equals the blank row's width.
        int from = span.span.getFrom();
        int to = span.span.getTo();
        int labelLength = (span.length - rightPad(TextLayout.numberWidth(from))) - leftPad(TextLayout.numberWidth(to));
        // When the numbers are too wide for the span, for example two 4-wide numbers over a span
        // length of 3 (3 - 2 - 1 = 0), a blank row is returned instead.
        if (labelLength < 1) {
            return TextLayout.blank((this.geometry.getTotalLength() - 1) * 2 + this.maxOverhang);
        }
        String prefix = TextLayout.blank((span.startOffset + leftPad(this.maxOverhang)) - leftPad(TextLayout.numberWidth(from)));
        String repeat = TextLayout.blank(labelLength);
        return (prefix + from + repeat + to) + TextLayout.blank((span.endOffset + rightPad(this.maxOverhang)) - rightPad(TextLayout.numberWidth(to)));
    }

    private EndSpan spanFor(boolean top, NucleotideSequenceDocument document) {
        return top ? EndSpan.forwardSpan(document, this.geometry) : EndSpan.reverseSpan(document, this.geometry);
    }

    int leftPad(int width) {
        return (width - 1) / 2;
    }

    int rightPad(int width) {
        return width / 2;
    }
}
