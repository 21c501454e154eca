/*
 * Builds a read-only FASTA text view of sequences or an alignment for the host's document viewer.
 * The constructor first estimates the character count from document fields, without loading any
 * sequence, and shows a message instead if that exceeds ten million. Otherwise it loads the
 * sequences, sums their real lengths and checks the same limit again. It then writes each sequence
 * as a '>' header line followed by upper-cased residues wrapped at LINE_LENGTH. Whichever
 * component is built is stored once and handed back by getComponent.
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jebl.util.ProgressListener;

/**
 * Each instance is built for one Type and one selection, and all of its work happens in the
 * constructor.
 */
class FastaViewer extends DocumentViewer {

    /**
     * Set once by the constructor to either the FASTA text or the too-big message, and returned by
     * getComponent.
     */
    private JComponent component;
    /**
     * Number of residues per output line; the last line of a sequence may be shorter.
     */
    private static final int LINE_LENGTH = 80;


    /**
     * For ALIGNMENT it reads only the first document, since that Type's signature accepts exactly
     * one. Otherwise it collects the sequences of the Type's alphabet from all documents. A
     * DocumentOperationException yields null.
     */
    private static List<? extends SequenceDocument> getSequences(FastaViewerPlugin.Type type, AnnotatedPluginDocument... viewerDocuments) {
        try {
            if(type == FastaViewerPlugin.Type.ALIGNMENT) {
                return ((SequenceAlignmentDocument) viewerDocuments[0].getDocument()).getSequences();
            }
            return SequenceUtilities.getSequences(viewerDocuments, type ==  FastaViewerPlugin.Type.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    /**
     * A missing or non-numeric field value reads as 0, so such a document adds nothing to the
     * estimate.
     */
    private static long getFieldLong(AnnotatedPluginDocument apd, DocumentField df) {
        Object fieldValue = apd.getFieldValue(df);
        if(fieldValue instanceof Number) {
            return ((Number)fieldValue).longValue();
        }
        return 0L;
    }

    FastaViewer(FastaViewerPlugin.Type type, AnnotatedPluginDocument... viewerDocuments) {


        // Estimate the size from document fields before loading any sequences
        long approximateLength = 0;
        for (AnnotatedPluginDocument document : viewerDocuments) {
            if(type == FastaViewerPlugin.Type.ALIGNMENT) {
                if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    // Alignment size is column count times row count, taking the larger of the
                    // protein and nucleotide counts as the row count. Example: length 1,000 with
                    // 50 nucleotide sequences gives 50,000.
                    approximateLength += getFieldLong(document, DocumentField.SEQUENCE_LENGTH) * Math.max(getFieldLong(document, DocumentField.PROTEIN_SEQUENCE_COUNT), getFieldLong(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT));
                }
            }
            else {
                if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    if(type == FastaViewerPlugin.Type.NUCLEOTIDE) {
                        approximateLength += getFieldLong(document, DocumentField.NUCLEOTIDES_COUNT);
                    }
                    else if(type == FastaViewerPlugin.Type.PROTEIN) {
                        // Proteins are estimated as count times minimum length, so the figure can
                        // fall below the real total. Example: 20 proteins with minimum length 300
                        // give 6,000.
                        approximateLength += getFieldLong(document, DocumentField.PROTEIN_SEQUENCE_COUNT) * getFieldLong(document, DocumentField.MINIMUM_SEQUENCE_LENGTH);
                    }
                }
                else {
                    // A single-sequence document contributes its own length.
                    approximateLength += getFieldLong(document, DocumentField.SEQUENCE_LENGTH);
                }
            }
        }
        // Limit of ten million characters, checked before any sequence is loaded.
        if (approximateLength > 10000000) {
              component = createTooBigComponent(approximateLength);
          } else {
              List<? extends SequenceDocument> sequences = getSequences(type, viewerDocuments);
              StringBuilder fastaBuilder = new StringBuilder();
              // The estimate can undercount, through minimum lengths and missing fields read as 0,
              // so the real lengths are summed and the same limit is applied before any text is
              // built.
              long totalLength = 0;
              for (SequenceDocument document : sequences) {
                  totalLength += document.getSequenceLength();
              }
              if(totalLength > 10000000) {
                  component = createTooBigComponent(totalLength);
              }
              else {
                  for (SequenceDocument document : sequences) {
                      fastaBuilder.append(">").append(document.getName()).append("\n");
                      // The header carries the document name, and the residues are upper-cased
                      // before output.
                      CharSequence sequence = CharSequenceUtilities.asUpperCase(document.getCharSequence());
                      // Slices the sequence into LINE_LENGTH chunks. A length of 170 gives lines
                      // of 80, 80 and 10, and an empty sequence gives only the header line.
                      for (int i=0; i < sequence.length(); i+=LINE_LENGTH) {
                          fastaBuilder.append(sequence.subSequence(i, Math.min(i+LINE_LENGTH, sequence.length()))).append("\n");
                      }
                  }
                  component = createTextComponent(fastaBuilder.toString());
              }

        }
    }

    /**
     * The message shows whichever count tripped the limit, either the estimate or the real total,
     * comma formatted.
     */
    private JComponent createTooBigComponent(long approximateLength) {
        return createTextComponent("The sequence(s) are too big ("+StringUtilities.commaFormat(approximateLength)+" characters) to display in the fasta viewer - try exporting to fasta format directly instead.");
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Non-editable monospaced text keeps columns aligned. It is wrapped in a scroll pane whose
     * scrollbars appear only as needed.
     */
    private static JComponent createTextComponent(String text) {
        JTextArea result = new JTextArea(text);
        result.setFont(new Font("Monospaced", Font.PLAIN, 12));
        result.setEditable(false);
        return new JScrollPane(result, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) ;
    }
}
