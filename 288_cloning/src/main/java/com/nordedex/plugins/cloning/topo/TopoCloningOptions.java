/*
 * Holds the TOPO cloning settings: the cloning type, an overlap used only for the directional
 * type, and whether to save results in a named subfolder. At construction it extracts the
 * nucleotide sequences from the given documents and keeps them. updateSummary then classifies each
 * of them with TopoCloningSequence, lists the vectors and collects warnings as HTML. Changing the
 * type or overlap reruns that summary, which also sets the hasNoVectors flag read by
 * verifyOptionsAreValid. The summary pane is created on demand by a component factory and
 * refreshed whenever it exists.
 */
package com.nordedex.plugins.cloning.topo;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class TopoCloningOptions extends Options {

    public static final OptionValue taOption = new OptionValue("TA", "TA Cloning");
    public static final OptionValue bluntOption = new OptionValue("BLUNT", "Blunt Cloning");
    public static final OptionValue directionalOption = new OptionValue("DIRECTIONAL", "Directional with overlap:");
    /**
     * Nucleotide sequences taken from the documents given at construction; the list is empty for
     * the general options.
     */
    private List<? extends SequenceDocument> sequences;
    final RadioOption<OptionValue> typeOption;
    final StringOption overlapOption;
    /**
     * Latest summary text, read both when the pane is created and when it is refreshed.
     */
    private String summaryHtml = "";
    /**
     * Stays null until the custom component has been created, and until then updateSummary only
     * stores the HTML.
     */
    private JTextPane summaryPane;
    /**
     * True when the last summary found no vectors, in which case verifyOptionsAreValid reports an
     * error.
     */
    private boolean hasNoVectors;
    private final BooleanOption saveInSubfolderOption;
    private final StringOption subFolderOption;

    public TopoCloningOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        typeOption = addRadioOption("type", "",
                new OptionValue[] {taOption, bluntOption, directionalOption},
                bluntOption, Alignment.VERTICAL_ALIGN);
        typeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        overlapOption = addStringOption("overlap","","CACC");
        overlapOption.setFillHorizontalSpace(false);
        // The overlap field is enabled only while the directional type is selected.
        typeOption.addDependent(directionalOption, overlapOption, true);

        addLabel(" ");
        Option summary = addCustomComponent(new TopoCloningSummary());
        summary.setSpanningComponent(true);
        summary.setFillHorizontalSpace(true);
        summary.setVerticalWeight(1);

        beginAlignHorizontally(null, false);
        // The checkbox is on by default only for more than two sequences: three sequences give
        // true, two give false.
        saveInSubfolderOption = addBooleanOption("saveInSubfolder", "Save in sub-folder", sequences.size() > 2);
        subFolderOption = addStringOption("subFolder", "", "TOPO Results", "Name of the Subfolder");
        subFolderOption.setFillHorizontalSpace(false);
        // The subfolder name field is enabled only while the checkbox is ticked.
        saveInSubfolderOption.addDependent(subFolderOption, true);
        endAlignHorizontally();

        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                updateSummary();
            }
        };
        typeOption.addChangeListener(simpleListener);
        overlapOption.addChangeListener(simpleListener);
        // Running the listener once computes the first summary, so summaryHtml and hasNoVectors
        // are set before any pane is built or validation runs.
        simpleListener.objectChanged();
    }

    /**
     * Uses the same classification as performOperation, so the summary shows which sequences will
     * become vectors. A sequence that fails to classify adds its error message as a warning and is
     * skipped.
     */
    public void updateSummary() {
        List<String> vectorNames = new ArrayList<String>();
        List<String> vectorSequenceDirectionWarnings = new ArrayList<String>();

        for(SequenceDocument sequence : sequences) {
            TopoCloningSequence newSequence;
            try {
                newSequence = new TopoCloningSequence(sequence, getType() == directionalOption ? getOverlap() : null, getType());
            } catch(DocumentOperationException e) {
                vectorSequenceDirectionWarnings.add(e.getMessage());
                continue;
            }
            if(newSequence.getState() == TopoCloningSequence.SequenceState.VECTOR) {
                vectorNames.add(newSequence.getName());
                if(newSequence.hasInvalidTopoSite()) {
                    vectorSequenceDirectionWarnings.add("'" + newSequence.getName() + "' contains an annotated region that couldn't be identified as valid TOPO-site motif ((C/T)CCTTAAGG(G/A)). If it is supposed to be an insert please remove the annotation.");
                }
            } else {
                // A non-vector is flagged when it carries a TOPO site, because it will still be
                // used as an insert.
                if(newSequence.hasTopoSite()) {
                    vectorSequenceDirectionWarnings.add("<br>'" + newSequence.getName() + "' contains a TOPO site but will be used as an insert. If it is meant to be a vector then you must make the sequence circular.");
                }
            }
        }

        StringBuilder summaryBuilder = new StringBuilder("<html>");

        if(vectorNames.isEmpty()) {
            hasNoVectors = true;
            summaryBuilder.append("<b><font color=\"red\">No Vectors Found</font></b><br>");
        }
        else {
            hasNoVectors = false;
            summaryBuilder.append("<b><font color=\"green\">Vectors:</font></b><br>");
            for(String vectorName : vectorNames) {
                summaryBuilder.append(vectorName).append("<br>");
            }
            summaryBuilder.append("<br><font color=\"gray\">All other sequences are treated as inserts and will be inserted into each vector.</font>");
        }

        // The orientation note appears only for TA and blunt cloning, and only when vectors exist.
        if(getType()!= directionalOption && !hasNoVectors) {
            summaryBuilder.append("<br><font color=\"gray\">Inserts will be inserted in the currently provided orientation only.</font>");
        }

        if(!vectorSequenceDirectionWarnings.isEmpty()) {
            // Without vectors, the warnings follow the red 'No Vectors Found' line directly, with
            // no heading.
            if(!hasNoVectors) {
                summaryBuilder.append("<br><br><b><font color=\"red\">Warnings:</font></b><br>");
            }
            for(String warning : vectorSequenceDirectionWarnings) {
                summaryBuilder.append(warning).append("<br><br>");
            }

        }

        summaryBuilder.append("</html>");
        summaryHtml = summaryBuilder.toString();

        // Once the pane exists, the text is set through ThreadUtilities.invokeNowOrLater and then
        // scrolled back to the top, so each new summary is shown from its start.
        if(summaryPane != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    summaryPane.setText(summaryHtml);
                    scrollSummaryToTop();
                }
            });
        }
    }

    private void scrollSummaryToTop() {
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                summaryPane.scrollRectToVisible(new Rectangle(1,1,1,1));
            }
        });
    }

    /**
     * Builds the scrollable summary and stores its pane, after which updateSummary refreshes that
     * pane directly. The pane starts with the summary that is current when it is created.
     */
    private class TopoCloningSummary implements ComponentFactory {
        public Component createComponent() {
            summaryPane = GTextPane.createHtmlPane(summaryHtml);
            scrollSummaryToTop();

            JScrollPane scrollPane = new JScrollPane(summaryPane);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setPreferredSize(new Dimension(450,150));
            scrollPane.getViewport().setBackground(Color.WHITE);
            return scrollPane;
        }
    }

    /**
     * A null result means no error was found; the only check is that at least one vector was
     * classified.
     */
    public String verifyOptionsAreValid() {
        if(hasNoVectors) {
            return "No vectors were found!";
        }
        return null;
    }

    public OptionValue getType() {
        return typeOption.getValue();
    }

    /**
     * Throws IllegalStateException unless the directional type is selected, so callers check
     * getType first.
     */
    public String getOverlap() {
        if(getType() != directionalOption) {
            throw new IllegalStateException("You have to select 'DIRECTIONAL' to retrieve the overlap.");
        }

        return overlapOption.getValue();
    }

    public boolean isSaveInSubfolder() {
        return saveInSubfolderOption.getValue();
    }

    /**
     * Returns null unless the document's database is writable and a subfolder name is set.
     * Otherwise the path is computed from that name and the writable service.
     */
    public String getSubfolderPath(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        if (database instanceof WritableDatabaseService) {
            WritableDatabaseService service = (WritableDatabaseService) database;
            if(subFolderOption.getValue() != null) {
                return FileUtils.a(subFolderOption.getValue(), service, false);
            }
        }
        return null;
    }
}
