/*
 * Builds a smaller alignment from chosen sequences of a source alignment, and shows an alignment
 * to the user. createSubAlignment filters sequences by name and strips columns that are gaps in
 * all kept rows, returning a new alignment document. openViewers either opens the alignment in a
 * new application window or, when running as an applet, builds its own frame of tabbed viewers. It
 * gets those viewers by reflection through invokeViewerFactory.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Some utility code to help with generating and showing sequence alignments.
 *
 */
class SequenceAlignmentUtils {

    /**
     * Keeps source order, not the order of seqNames. Names match exactly, and a name repeated in
     * seqNames counts once, but several source sequences sharing a chosen name are all kept. At
     * least one name must match or the get(0) below fails, and every kept sequence is read up to
     * the first kept sequence's length.
     */
    public static DefaultAlignmentDocument createSubAlignment(String documentName, SequenceAlignmentDocument source, List<String> seqNames) {
        final Set<String> selectedSequencesSet = new HashSet<String>(seqNames);
        final List<String> selectedChars = new ArrayList<String>();
        final List<SequenceDocument> selectedSeqs = new ArrayList<SequenceDocument>();
        final List<StringBuilder> selectedBuilders = new ArrayList<StringBuilder>();
        // Only the first source sequence sets the output type, so all rows become nucleotide
        // sequences or all become amino acid sequences.
        boolean isNucleotides = source.getSequence(0) instanceof NucleotideSequenceDocument;
        int totalSequences = source.getNumberOfSequences();
        for(int i = 0; i < totalSequences; i++) {
            SequenceDocument maybe = source.getSequence(i);
            if(selectedSequencesSet.contains(maybe.getName())) {
                selectedChars.add(maybe.getSequenceString());
                selectedSeqs.add(maybe);
                selectedBuilders.add(new StringBuilder());
            }
        }
        final int totalInAlignment = selectedChars.size();
        int numChars = selectedChars.get(0).length();
        // columns that are gaps in every selected sequence are dropped
        for(int i = 0; i < numChars; i++) {
            boolean allGaps = true;
            for(int j = 0; j < totalInAlignment; j++) {
                final boolean thisIsGap = selectedChars.get(j).charAt(i) == '-';
                allGaps = allGaps && thisIsGap;
            }
                // When allGaps holds, no row gets this column, so the rows stay equal in length;
                // for example, A-C and A-G become AC and AG.
                for(int j = 0; j < totalInAlignment; j++) {
                    if(!allGaps) {
                        selectedBuilders.get(j).append(selectedChars.get(j).charAt(i));
                    }
                }
        }
        final List<SequenceDocument> finalSequences = new ArrayList<SequenceDocument>();
        for(int i = 0; i < totalInAlignment; i++) {
            SequenceDocument seqDoc = selectedSeqs.get(i);
            String seq = selectedBuilders.get(i).toString();
            // Name, description and creation date are carried over, and only the residue string
            // changes.
            finalSequences.add(isNucleotides?new DefaultNucleotideSequence(seqDoc.getName(), seqDoc.getDescription(), seq, seqDoc.getCreationDate()):
                    new DefaultAminoAcidSequence(seqDoc.getName(), seqDoc.getDescription(), seq, seqDoc.getCreationDate()));
        }
        return new DefaultAlignmentDocument(finalSequences.toArray(new SequenceDocument[0]),null,null,documentName);
    }

    /**
     * Looks up a public method named methodname that takes exactly SequenceDocument[] on the
     * loaded class, and calls it with a null target, so that method must be static. Any lookup,
     * access or invocation failure is rethrown wrapped in a RuntimeException.
     */
    private static DocumentViewer invokeViewerFactory(String classname, String methodname, SequenceDocument[] docs) {
        try {
            Class<?> viewerPlugin = PluginUtilities.getClass(classname);
            Method m = viewerPlugin.getMethod(methodname, new Class[]{docs.getClass()});
            return (DocumentViewer)m.invoke(null, new Object[]{docs});
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void openViewers(SequenceAlignmentDocument alignment) {
        SequenceDocument[] seqs = alignment.getSequences().toArray(new SequenceDocument[0]);
        Map<String, DocumentViewer> viewers = new LinkedHashMap<String, DocumentViewer>();
        // Tab order follows insertion into the LinkedHashMap: the text viewer under the
        // alignment's name first, then the FASTA view. An alignment named "Fasta format" would
        // share one key with the FASTA view and leave a single tab holding the FASTA viewer.
        if(Program.isRunningFromAnApplet()) {
            viewers.put(alignment.getName(), invokeViewerFactory("com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin",
                    "createSequenceTextViewer", seqs));
            viewers.put("Fasta format", invokeViewerFactory("com.nordedex.plugins.fastaViewer.FastaViewerPlugin", "createFastaViewer", seqs));
            JPanel toShow = new JPanel(new BorderLayout());
            JTabbedPane tabs = new JTabbedPane();
            for(Map.Entry<String, DocumentViewer> viewer : viewers.entrySet()) {
                tabs.addTab(viewer.getKey(), viewer.getValue().getComponent());
            }
            toShow.add(tabs, BorderLayout.CENTER);
            JFrame window = new JFrame(alignment.getName());
            window.add(toShow);
            window.setSize(800, 600);
            window.setVisible(true);
        }else {
            // Outside applet mode the alignment is wrapped as an annotated document and opened in
            // a new window of the host application.
            DocumentUtilities.openDocumentsInNewWindow(Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignment)));
        }
    }


}
