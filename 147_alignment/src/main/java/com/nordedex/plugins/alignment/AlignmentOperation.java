/*
 * Builds one menu action that aligns sequences of a single alphabet with the program's built-in
 * aligner. The constructor fixes the action's name, shortcut and menu slot. getOptions and
 * performOperation split the selection the same way: a lone alignment is realigned from its own
 * rows, and anything else is gathered as separate sequences. Both pass the result to
 * AlignmentImplementation, getOptions to build the options panel and performOperation to run the
 * alignment with those options. The static position counter is shared by every instance, so the
 * order of construction decides the order in the menu.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.AlignmentUtilities;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

/**
 * DocumentOperation that perform an alignment of sequences of a given alphabet
 *
*/

class AlignmentOperation extends DocumentOperation {
    /**
     * Decides which sequences AlignmentSequences takes from the selection, and is part of the
     * name, the selection signatures and the unique id.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Passed into the name, the signatures and the id, so the two values of this flag give two
     * distinct operations for the same alphabet.
     */
    private final boolean matchIfAlsoMatchesForOtherSequenceType;
    private final GeneiousActionOptions actionOptions;
    public static final String GUIDE_TREE_SKIPPED = "guideTreeSkipped";
    /**
     * Shared by all instances and never reset; each constructor takes the current value and then
     * raises it, so the first operation gets 0.35, the second 0.351, and so on.
     */
    private static double position = 0.35;

    AlignmentOperation(Icons alignmentIcon, SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherSequenceType) {
        this.alphabet = alphabet;
        this.matchIfAlsoMatchesForOtherSequenceType = matchIfAlsoMatchesForOtherSequenceType;
        // The platform's menu-shortcut modifier plus Shift plus A; every instance built by this
        // constructor is given this same keystroke.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
        String name = AlignmentUtilities.getOperationName(com.nordedex.geneious.common.Program.name(), alphabet, matchIfAlsoMatchesForOtherSequenceType);
        String description = "Align sequences using the implementation built in to " + com.nordedex.geneious.common.Program.name();
        this.actionOptions = new GeneiousActionOptions(name, description, alignmentIcon, GeneiousActionOptions.Category.Alignment);
        this.actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, position);
        position += 0.001;
        this.actionOptions.setInMainToolbar(true).setInPopupMenu(true).setShortcutKey(keyStroke).setProOnly(false);
    }

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return null;
    }

    /**
     * Returning true has the framework load the selected documents before getOptions, which reads
     * their classes and sequences through AlignmentSequences.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        AlignmentSequences alignmentSequences;
        boolean refine;
        // Refine mode applies only to exactly one selected alignment; one plain sequence list, or
        // several documents of any kind, go to the collecting constructor with refine false.
        if (annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            alignmentSequences = new AlignmentSequences(annotatedDocuments[0], alphabet);
            refine = true;
        }
        else {
            alignmentSequences = new AlignmentSequences(annotatedDocuments, alphabet);
            refine = false;
        }

        List<SequenceDocument> sequenceDocuments = alignmentSequences.getSequenceDocuments();
        // getAlignmentOptions takes an array, so the collected list is copied into one of exactly
        // its size.
        SequenceDocument[] sequenceDocumentArray = sequenceDocuments.toArray(new SequenceDocument[sequenceDocuments.size()]);
        return AlignmentImplementation.getAlignmentOptions(sequenceDocumentArray, refine);
    }


    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentUtilities.getSelectionSignatures(alphabet, matchIfAlsoMatchesForOtherSequenceType, 2);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AlignmentSequences alignmentSequences;
        String alignmentName = null;
        // Same split as getOptions; a name for the result is looked up only when exactly one
        // document is selected, and alignmentName stays null for larger selections.
        if (SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass()) && annotatedDocuments.length == 1) {
            alignmentSequences = new AlignmentSequences(annotatedDocuments[0], alphabet);
            alignmentName = SequenceAlignmentUtilities.getAlignmentName(annotatedDocuments[0]);
        }
        else {
            alignmentSequences = new AlignmentSequences(annotatedDocuments, alphabet);
            if (annotatedDocuments.length == 1) {
                alignmentName = SequenceAlignmentUtilities.getAlignmentName(annotatedDocuments[0]);
            }
        }

        DefaultAlignmentDocument alignmentDocument = AlignmentImplementation.doAlignment(alignmentSequences.getSequenceDocuments(), alignmentSequences.getReferencedDocuments(), progressListener, alignmentName, (AlignmentOptions)options);
        // A null from doAlignment is returned as null rather than as an empty list.
        if(alignmentDocument == null){
            return null;
        }
        return DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }

    public String getUniqueId() {
        // Built from the program name, alphabet and flag, so the four variants made by the plugin
        // each get a different id.
        return AlignmentUtilities.getUniqueId(Program.name(), alphabet, matchIfAlsoMatchesForOtherSequenceType);
    }
}
