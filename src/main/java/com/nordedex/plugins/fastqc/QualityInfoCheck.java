/*
 * Reads a list document's read count and with-quality count once, at construction, and says
 * whether every read has quality. The operation's selection signature uses it to gate report
 * creation, and the viewer uses it to explain why a report cannot be made.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

@SuppressWarnings("RedundantIfStatement")
final class QualityInfoCheck {
    /**
     * -1 when the field is missing or not an Integer.
     */
    private final int nucleotideSequencesWithQualityCount;
    private final int nucleotideSequenceCount;

    private QualityInfoCheck(AnnotatedPluginDocument annotatedSequenceListDocument) {
        nucleotideSequencesWithQualityCount = readCountField(annotatedSequenceListDocument, DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
        nucleotideSequenceCount = readCountField(annotatedSequenceListDocument, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
    }

    @SuppressWarnings("StaticMethodOnlyUsedInOneClass")
    public static QualityInfoCheck forDocument(AnnotatedPluginDocument annotatedSequenceListDocument) {
        return new QualityInfoCheck(annotatedSequenceListDocument);
    }

    boolean allReadsHaveQuality() {
        // Example: 100 reads with 100 having quality gives true; 100 with 98 gives false; a
        // missing quality count gives false.
        return !(nucleotideSequencesWithQualityCount == -1 || nucleotideSequenceCount != nucleotideSequencesWithQualityCount);
    }

    String getProblemMessage() {
        if (allReadsHaveQuality()) {
            // There is no problem message when every read has quality.
            return null;
        }
        StringBuilder message = new StringBuilder();
        message.append("<html>");
        message.append("<b>All reads must have quality information to create a QC report.</b> ");
        // A count of 0 or -1 gives the "none" sentence; otherwise the gap is reported, for example
        // 100 - 98 gives "2 reads...".
        if (nucleotideSequencesWithQualityCount <= 0) {
            message.append("None of the reads in this list have quality information.");
        } else {
            message.append(nucleotideSequenceCount - nucleotideSequencesWithQualityCount);
            message.append(" reads in this list do not have quality information.");
        }
        message.append("</html>");
        return message.toString();
    }

    private static int readCountField(AnnotatedPluginDocument annotatedSequenceListDocument, DocumentField field) {
        Object fieldValue = annotatedSequenceListDocument.getFieldValue(field);
        return fieldValue instanceof Integer ? (Integer)fieldValue : -1;
    }
}
