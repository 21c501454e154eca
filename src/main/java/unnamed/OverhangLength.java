/*
 * Finds how wide the position numbers near the joined ends can get. The top document's intervals
 * are walked from its right end, the bottom document's reversed intervals from its left end, and
 * the larger result is kept. A null document has no intervals and contributes 0.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class OverhangLength {
    static int maxOverhang(NucleotideSequenceDocument topDocument, NucleotideSequenceDocument bottomDocument, int cutSiteWidth) {
        int overhang = overhangForDocument(topDocument, cutSiteWidth);
        return Math.max(overhang, overhangReversed(bottomDocument, cutSiteWidth));
    }

    private static int overhangForDocument(NucleotideSequenceDocument document, int cutSiteWidth) {
        return overhangForIntervals(ExtractedRegions.extractedIntervals(document, false), cutSiteWidth);
    }

    private static int overhangForIntervals(List<SequenceAnnotationInterval> intervals, int cutSiteWidth) {
        if (intervals.isEmpty()) {
            return 0;
        }
        int lengthProcessed = 0;
        int overhang = 0;
        // Walks back from the end only until at least max(10, cut-site width + 1) letters are
        // covered, for example 10 for a 4-base site.
        for (int i = intervals.size() - 1; i >= 0 && lengthProcessed < Math.max(10, cutSiteWidth + 1); i--) {
            SequenceAnnotationInterval interval = intervals.get(i);
            overhang = Math.max(overhang, overhangForInterval(interval, lengthProcessed));
            lengthProcessed += interval.getLength();
        }
        return overhang;
    }

    private static int overhangReversed(NucleotideSequenceDocument bottomDocument, int cutSiteWidth) {
        return overhangForIntervals(ExtractedRegions.extractedIntervals(bottomDocument, true), cutSiteWidth);
    }

    private static int overhangForInterval(SequenceAnnotationInterval interval, int lengthProcessed) {
        // Takes the wider of the interval's to position and of to - lengthProcessed + 1, where the
        // second value is never taken below from.
        return Math.max(TextLayout.numberWidth(Math.max(interval.getTo() - lengthProcessed + 1, interval.getFrom())), TextLayout.numberWidth(interval.getTo()));
    }
}
