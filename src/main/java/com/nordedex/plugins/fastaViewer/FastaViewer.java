/*
 * Renders sequences as FASTA text in a read-only monospaced scroll pane, upper-cased and broken
 * into 80-character lines. The constructor first estimates the total size from document fields
 * without loading any sequence data. If that estimate exceeds 10,000,000 characters, it shows a
 * message instead. Otherwise it loads the sequences through getSequencesForType, sums their real
 * lengths and checks the same limit again before building the text. The component is built once in
 * the constructor and then only returned by getComponent.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import jebl.util.ProgressListener;

class FastaViewer extends DocumentViewer {
    private JComponent componentView;
    private static final int LINE_WIDTH = 80;

    /**
     * For an alignment, only the first document is read and all of its rows are returned. For the
     * other types, every document's sequences of the matching alphabet are gathered. The result is
     * null when loading throws DocumentOperationException.
     */
    private static List<? extends SequenceDocument> getSequencesForType(FastaViewerPlugin.Type type, AnnotatedPluginDocument... docs) {
        try {
            if (type == FastaViewerPlugin.Type.ALIGNMENT) {
                return ((SequenceAlignmentDocument)docs[0].getDocument()).getSequences();
            } else {
                return SequenceUtilities.getSequences(docs, type == FastaViewerPlugin.Type.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
            }
        } catch (DocumentOperationException e) {
            return null;
        }

    }

    /**
     * Missing or non-numeric field values count as 0, so a document with unknown size adds nothing
     * to the estimate.
     */
    private static long getFieldLongValue(AnnotatedPluginDocument doc, DocumentField field) {
        Object value = doc.getFieldValue(field);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0;
    }

    FastaViewer(FastaViewerPlugin.Type type, AnnotatedPluginDocument... docs) {
        long totalSize = 0;
        for (AnnotatedPluginDocument doc : docs) {
            if(type == FastaViewerPlugin.Type.ALIGNMENT) {
                if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    // Estimated as alignment length times the larger sequence count. For example,
                    // length 1,000 with 50 protein rows and 0 nucleotide rows gives 50,000.
                    totalSize += getFieldLongValue(doc, DocumentField.SEQUENCE_LENGTH) * Math.max(getFieldLongValue(doc, DocumentField.PROTEIN_SEQUENCE_COUNT), getFieldLongValue(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT));
                }
            }else if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                if (type == FastaViewerPlugin.Type.NUCLEOTIDE) {
                    totalSize += getFieldLongValue(doc, DocumentField.NUCLEOTIDES_COUNT);
                } else if(type == FastaViewerPlugin.Type.PROTEIN) {
                    // Protein lists are estimated as sequence count times the shortest length. For
                    // example, 20 sequences with a minimum length of 300 give 6,000.
                    totalSize += getFieldLongValue(doc, DocumentField.PROTEIN_SEQUENCE_COUNT) * getFieldLongValue(doc, DocumentField.MINIMUM_SEQUENCE_LENGTH);
                }
            }else{
                // Any other document counts by its own sequence length.
                totalSize += getFieldLongValue(doc, DocumentField.SEQUENCE_LENGTH);
            }
        }
        // One limit, 10,000,000 characters, serves both the field estimate and the real total
        // below.
        final int MAX_LENGTH = 10000000;
        
        if(totalSize > MAX_LENGTH) {
            componentView = createTooLargeComponent(totalSize);
        }else {
            List<? extends SequenceDocument> sequences = getSequencesForType(type, docs);
            StringBuilder fasta = new StringBuilder();
            long length = 0;
            for (SequenceDocument sequence : sequences) {
                length += sequence.getSequenceLength();
            }
            // This second check uses actual lengths, because the estimate can fall short: missing
            // fields count as 0, and protein lists use the minimum length.
            if(length > MAX_LENGTH) {
                componentView = createTooLargeComponent(length);
            }else {
                for (SequenceDocument sequence : sequences) {
                    fasta.append(">").append(sequence.getName()).append("\n");
                    CharSequence seq = CharSequenceUtilities.asUpperCase(sequence.getCharSequence());
                    // A 170-residue sequence yields lines covering 0–80, 80–160 and 160–170. An
                    // empty sequence yields only its header line.
                    for (int i = 0; i < seq.length(); i = i + LINE_WIDTH) {
                        fasta.append(seq.subSequence(i, Math.min(i + LINE_WIDTH, seq.length()))).append("\n");
                    }
                }
                componentView = createTextComponent(fasta.toString());
            }
        }
    }

    private JComponent createTooLargeComponent(long length) {
        // The count is shown comma-formatted, so 12000000 appears as 12,000,000.
        return createTextComponent("The sequence(s) are too big (" + StringUtilities.commaFormat(length) + " characters) to display in the fasta viewer - try exporting to fasta format directly instead.");
    }

    public JComponent getComponent() {
        return componentView;
    }

    private static JComponent createTextComponent(String fasta) {
        JTextArea textArea = new JTextArea(fasta);
        // The 12-point size passes through GuiUtilities scaling before use.
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, GuiUtilities.getScaledValue(12)));
        textArea.setEditable(false);
        return new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }


}
