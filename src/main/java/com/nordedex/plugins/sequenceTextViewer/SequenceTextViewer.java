/*
 * Renders sequence documents as monospaced plain text in a read-only, scrollable text area.
 * Annotated documents are first flattened into a sequence array, with alignments expanded into
 * their member sequences. The sequence constructor then does all the layout once and stores the
 * finished component, which getComponent returns. Each row is a name padded to a shared width
 * followed by the raw sequence. When every sequence has the same length and there are at least
 * two, a marker line above the rows puts '*' under each column where every row covering that
 * column agrees with the first row.
 */
package com.nordedex.plugins.sequenceTextViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class SequenceTextViewer extends DocumentViewer {

    /**
     * Built once in the constructor and never replaced, so getComponent always returns this same
     * instance.
     */
    private JComponent scrollPane;

    public SequenceTextViewer(AnnotatedPluginDocument... annotatedDocuments) {
        // Annotated documents are reduced to plain sequences first, so both constructors share one
        // layout path.
        this(extractSequences(annotatedDocuments));
    }

    public SequenceTextViewer(SequenceDocument... sequenceDocuments) {

        boolean isAlignment = true;
        int numberOfSequences = sequenceDocuments.length;
        String[] sequenceStrings = new String[numberOfSequences];//Used when formatting the aligned format of the viewer
                        
        int longestNameLength = 0;
        // One pass caches each sequence string and finds the widest name, which later sets the
        // column where every sequence starts.
        for(int i=0; i<numberOfSequences; i++) {
            sequenceStrings[i] = sequenceDocuments[i].getSequenceString();
            longestNameLength = Math.max(longestNameLength, sequenceDocuments[i].getName().length());
        }

        // The first sequence's length sets the column count used for the gap scans and the marker
        // line.
        int max = sequenceStrings[0].length();
        //Treat the sequences as an alignment only if they all have the same length
        for(int i=1; i<numberOfSequences; i++) {
            if(sequenceStrings[i].length() != max){
                isAlignment = false;
            }
        }

        StringBuilder text = new StringBuilder();

        /* Get the list of start and end points for sequences. An all-gap
        sequence gets start max-1 and end 0.
         */
        int[] starts = new int[numberOfSequences];
        int[] ends = new int[numberOfSequences];
        // A row counts toward a column only between its first and last non-gap character, so
        // leading and trailing '-' padding doesn't spoil a match. For "--AC-" with max 5, start is
        // 2 and end is 3.
        for(int i=0; i<numberOfSequences; i++) {
            String seq = sequenceStrings[i];
            int startIdx = max-1;
            for(int j=0; j<max; j++) {
                if(seq.charAt(j) != '-') {
                    startIdx = j;
                    break;
                }
            }
            int endIdx = 0;
            for(int j=max-1; j>=0; j--) {
                if(seq.charAt(j) != '-') {
                    endIdx = j;
                    break;
                }
            }
            starts[i] = startIdx;
            ends[i] = endIdx;
        }

        /* Add a line at the top marking identical columns if it is an alignment */
        if(isAlignment && numberOfSequences>1) {
            // The padding matches the name column width, so each marker sits over its sequence
            // column.
            for(int i=0; i<longestNameLength+1; i++) {
                text.append(' ');
            }
            for(int i=0; i<max; i++) {
                // Row 0 always counts as a match with itself, and the other rows count only where
                // they cover column i. For example, rows "AC-G" and "-CTG" (row 1 covers columns
                // 1..3) give the marker line "** *": column 0 skips row 1, and column 2 compares
                // '-' with 'T'.
                int targets = 1;
                int hits = 1;
                char target = sequenceStrings[0].charAt(i);
                for(int j=1; j<numberOfSequences; j++) {
                    if(i < starts[j] || i > ends[j] ) continue;

                    targets++;
                    char c = sequenceStrings[j].charAt(i);
                    if(target == c) {
                        hits++;
                    }
                }
                if(hits!=targets) {
                    text.append(' ');
                }else {
                    text.append('*');
                }
            }
            text.append("\n");
        }

        /* Add each sequence to the bottom */
        for(int i=0; i<numberOfSequences; i++) {

            String name = sequenceDocuments[i].getName();
            text.append(name);
            int nameLength = name.length();
            // Pads to longestNameLength+1, so every sequence starts one column past the longest
            // name. With the names "ab" and "abcd", "ab" gets 3 spaces and "abcd" gets 1.
            for(int j=0; j<longestNameLength+1 - nameLength; j++) {
                text.append(' ');
            }
            text.append(sequenceStrings[i]);
            text.append("\n");
        }

        scrollPane = createTextView(text.toString());
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    /**
     * An alignment document contributes each of its sequences in order, and a document that is
     * itself a sequence is added directly. A null document, or a document of any other kind, adds
     * nothing.
     */
    private static SequenceDocument[] extractSequences(AnnotatedPluginDocument... annotatedDocuments) {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if(document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document;
                for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                    sequenceDocuments.add(alignmentDocument.getSequence(i));
                }
            }
            if (document instanceof SequenceDocument) {
                sequenceDocuments.add((SequenceDocument)document);
            }
        }

        return sequenceDocuments.toArray(new SequenceDocument[sequenceDocuments.size()]);
    }


    private static JComponent createTextView(String alignedSeq){
        JTextArea textArea = new JTextArea(alignedSeq);
        // A monospaced font keeps every character one column wide, so the marker line and the name
        // padding line up.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setEditable(false);
        return new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }
}
