/*
 * Renders a text preview of two sequence documents meeting at a cut site, with the top document's
 * right end against the bottom document's left end; either document may be null. The constructor
 * works out the cut interval, the widest position-number width and a FragmentGeometry once.
 * buildLabels then asks FragmentLabeler, EndLabeler and OverhangSequences for rows, pads them with
 * the same left and right blanks, and wraps some of them in bold tags.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CutSitePreview {
    private final NucleotideSequenceDocument topDocument;
    private final NucleotideSequenceDocument bottomDocument;
    private final int overhangWidth;
    private final FragmentGeometry geometry;
    private final boolean flipped;

    public CutSitePreview(NucleotideSequenceDocument topDocument, NucleotideSequenceDocument bottomDocument, boolean flipped) {
        this.topDocument = topDocument;
        this.bottomDocument = bottomDocument;
        this.flipped = flipped;
        // The document fields must be set before findCutInterval reads them, and overhangWidth
        // must be assigned before computeGeometry reads it; a missing cut interval counts as width
        // 0.
        SequenceAnnotationInterval cutInterval = findCutInterval();
        this.overhangWidth = OverhangLength.maxOverhang(topDocument, bottomDocument, cutInterval == null ? 0 : cutInterval.getLength());
        this.geometry = computeGeometry(cutInterval);
    }

    private FragmentGeometry computeGeometry(SequenceAnnotationInterval cutInterval) {
        int cutSiteWidth = cutInterval == null ? 0 : cutInterval.getLength();
        // The inner flank length is the padding width minus the cut-site width, but at least 1.
        // For example, overhangWidth 3 gives padding 3, so a 4-base site yields max(3, 5) - 4 = 1,
        // and no site yields 3.
        int internalPadding = Math.max(paddingWidth(this.overhangWidth), cutSiteWidth + 1) - cutSiteWidth;
        int leftLength = clampLength(this.topDocument, internalPadding);
        int rightLength = clampLength(this.bottomDocument, internalPadding);
        // True when there is no cut interval, or when whether the interval runs left to right
        // disagrees with whether the top document is missing; it becomes the geometry's flipped
        // flag.
        boolean linear = cutInterval == null || (cutInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) != (this.topDocument == null);
        return new FragmentGeometry(leftLength, cutSiteWidth, rightLength, linear);
    }

    private int clampLength(NucleotideSequenceDocument document, int desiredLength) {
        return Math.min(document == null ? 0 : document.getSequenceLength(), desiredLength);
    }

    private SequenceAnnotationInterval findCutInterval() {
        if (this.topDocument == null) {
            return new OverhangPair(this.bottomDocument).getLeftEnd();
        }
        return new OverhangPair(this.topDocument).getRightEnd();
    }

    /**
     * Returns six rows: a label, cut markers, two sequence rows, then bolded cut markers and a
     * bolded label. When flipped, the bottom document supplies the first label and the top
     * document the last.
     */
    public List<String> buildLabels() {
        FragmentLabeler fragmentLabeler = new FragmentLabeler(this.geometry, this.overhangWidth);
        EndLabeler endLabeler = new EndLabeler(this.geometry);
        List<String> rows = buildMiddleRows();
        String labelTop = fragmentLabeler.describeDocument(!this.flipped, this.flipped ? this.bottomDocument : this.topDocument);
        String labelBottom = fragmentLabeler.describeDocument(this.flipped, this.flipped ? this.topDocument : this.bottomDocument);
        return Arrays.asList(labelTop, padRow(endLabeler.describeCuts(!this.flipped)), rows.get(0), rows.get(1), bold(padRow(endLabeler.describeCuts(this.flipped))), bold(labelBottom));
    }

    /**
     * joinRow passes true for the top-document half and false for the other half, so the top half
     * is bolded when flipped and the bottom half otherwise; the separating space appears only when
     * both halves have visible letters.
     */
    private String emphasise(String str, boolean sameFlip) {
        return sameFlip == this.flipped ? bold(str) : str;
    }

    private static String bold(String str) {
        return "<b>" + str + "</b>";
    }

    private List<String> buildMiddleRows() {
        List<String> middles = new ArrayList<>();
        List<String> top = topStrand();
        List<String> bottom = alignedSequences();
        middles.add(joinRow(top.get(0), bottom.get(0)));
        middles.add(joinRow(top.get(1), bottom.get(1)));
        return middles;
    }

    private String joinRow(String top, String bottom) {
        return leftPadding() + emphasise(top, true) + ((top.trim().length() == 0 || bottom.trim().length() == 0) ? "" : " ") + emphasise(bottom, false) + rightPadding();
    }

    private List<String> alignedSequences() {
        if (this.bottomDocument == null) {
            return bottomPadding();
        }
        return OverhangSequences.describeEnds(false, this.bottomDocument.getSequenceString().toUpperCase(), this.geometry);
    }

    private List<String> topStrand() {
        if (this.topDocument == null) {
            return topPadding();
        }
        return OverhangSequences.describeEnds(true, this.topDocument.getSequenceString().toUpperCase(), this.geometry);
    }

    private List<String> topPadding() {
        List<String> worker = paddingRow();
        if (!this.geometry.flipped) {
            Collections.reverse(worker);
        }
        return worker;
    }

    private List<String> bottomPadding() {
        List<String> worker = paddingRow();
        if (this.geometry.flipped) {
            Collections.reverse(worker);
        }
        return worker;
    }

    private List<String> paddingRow() {
        return Arrays.asList(TextLayout.blank(this.geometry.innerLength*2), "");
    }

    private static int paddingWidth(int overhang) {
        return (overhang / 2) + 2;
    }

    /**
     * The left and right padding add up to overhangWidth - 1 (for example, 4 gives 1 and 2), which
     * leaves room to centre position numbers over the outermost letters.
     */
    private String leftPadding() {
        return TextLayout.blank((this.overhangWidth - 1) / 2);
    }

    private String rightPadding() {
        return TextLayout.blank(this.overhangWidth / 2);
    }

    private String padRow(String inner) {
        return leftPadding() + inner + rightPadding();
    }
}
