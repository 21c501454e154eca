/*
 * Registers an "Enzymes" viewer for nucleotide sequences and sequence lists that carry
 * "restriction site" annotations. createViewer first confirms that at least one such annotation
 * exists, then loads the sequences. It picks table format t for a single sequence or n for
 * several, and builds an EnzymeTableViewer subclass. That subclass adds two actions: extracting
 * the selected enzymes, and a toggle that switches between all enzymes and cutters only. The
 * toggle's state is kept in a user Preferences node shared by every viewer this factory creates.
 * It is applied as soon as each viewer is constructed.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.n;
import com.nordedex.plugins.cloning.restrictionanalysis.options.t;
import com.nordedex.plugins.cloning.restrictionanalysis.options.u;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;
import com.nordedex.plugins.cloning.restrictionanalysis.table.ExtractEnzymeSetAction;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class AnnotatedCutSitesViewerFactory extends DocumentViewerFactory {



    public String getName() {
        return "Enzymes";
    }

    public String getDescription() {
        return "Restriction enzymes annotated to the sequence(s)";
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("This viewer displays a table of the restriction enzymes that have been annotated ");
        helpText.append("on this sequence.<br><br>");
        helpText.append("The enzymes can be sorted by their properties by clicking on the table headers. Some ");
        helpText.append("or all of the enzymes can be saved to a separate enzyme set document by selecting them in ");
        helpText.append("the table and clicking \"Extract ");
        helpText.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        helpText.append("properties to a CSV (comma-separated values) file.<br><br>");
        helpText.append("A table of resulting restriction fragments is available in the \"Fragments\" viewer.");
        return helpText.toString();
    }

    /**
     * Accepts from one up to Integer.MAX_VALUE nucleotide sequences in a single selection.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * Returns null in two cases: when no document carries a restriction site, and when
     * SequenceUtilities.getSequences throws DocumentOperationException.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        if(!containsRestrictionSites(annotatedDocuments)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        List<SequenceDocument> sequences;
        try {
            sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            return null;
        }
        // Lists.transform returns a lazy view, so each cast happens when an element is read, not
        // here.
        List<NucleotideSequenceDocument> nucleotideSequences = Lists.transform(sequences, new Function<SequenceDocument, NucleotideSequenceDocument>() {
            public NucleotideSequenceDocument apply(SequenceDocument sequenceDocument) {
                return (NucleotideSequenceDocument) sequenceDocument;
            }
        });
        final u format;
        // Exactly one sequence gets format t built on that sequence. Two or more get format n over
        // the whole list.
        if(nucleotideSequences.size() == 1) {
            format = new t(nucleotideSequences.get(0));
        } else {
            format = new n(nucleotideSequences);
        }
        return new EnzymeTableFromCutSites(annotatedDocuments, format);
    }

    /**
     * Stops at the first document found with a site. A plain sequence is checked through its
     * annotations. A sequence list uses its summary's annotation count when the list is a
     * SequenceListSummary.Provider, which avoids walking every sequence. Otherwise each sequence
     * is checked in turn. A summary count of 0 moves straight to the next document.
     */
    private boolean containsRestrictionSites(AnnotatedPluginDocument[] annotatedDocuments) {
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            if(DocumentType.isSequence(doc)) {
                SequenceDocument sequence = (SequenceDocument)doc.getDocumentOrNull();
                if(hasRestrictionSites(sequence)) {
                    return true;
                }
            }
            else {
                // The assert is checked only when assertions are enabled. Without it, a document
                // that is neither a sequence nor a list fails at the cast below.
                assert DocumentType.isSequenceList(doc);
                //noinspection unchecked
                List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)doc.getDocumentOrNull()).getNucleotideSequences();
                if(sequences instanceof SequenceListSummary.Provider) {
                    if (((SequenceListSummary.Provider)sequences).getSummary().getNumberOfAnnotationsOfType("restriction site") != 0) {
                        return true;
                    }
                } else {
                    for(NucleotideSequenceDocument sequence : sequences) {
                        if(hasRestrictionSites(sequence)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The table starts with the full enzyme list from getEnzymes. setViewer then narrows it at
     * once to match the stored toggle state.
     */
    private class EnzymeTableFromCutSites extends EnzymeTableViewer {
        private final ShowNonCuttersAction showNonCutters;
        EnzymeTableFromCutSites(AnnotatedPluginDocument[] docs, u format) {
            super(docs, format, getEnzymes(format));
            // The toggle is created after super returns, because setViewer calls viewer.a and
            // viewer.a_3 on this already-built viewer.
            showNonCutters = new ShowNonCuttersAction(format);
            showNonCutters.setViewer(this);
        }

        @Override
        public ActionProvider getActionProvider() {
            // A fresh ExtractEnzymeSetAction is built on each call, but the single showNonCutters
            // instance is reused, so its selected state carries over between calls.
            return new TableDocumentViewer.TableActionProvider(this) {
                @Override
                public List<GeneiousAction> getOtherActions() {
                    List<GeneiousAction> otherActions = super.getOtherActions();
                    otherActions.add(new ExtractEnzymeSetAction(EnzymeTableFromCutSites.this.a(), EnzymeTableFromCutSites.this));
                    otherActions.add(showNonCutters);
                    return otherActions;
                }
            };
        }
    }

    private static boolean hasRestrictionSites(SequenceDocument sequence) {
        //noinspection unchecked
        return !SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", true).isEmpty();
    }

    /**
     * Always asks for CuttersAndNonCutters, so the constructor receives every enzyme regardless of
     * the toggle.
     */
    protected static List<m> getEnzymes(u enzymeTableFormat) {
        return enzymeTableFormat.a(u.EnzymesToShow.CuttersAndNonCutters);
    }

    /**
     * Shared by all toggles from this factory, so the last choice becomes the default for the next
     * viewer.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(AnnotatedCutSitesViewerFactory.class);
    private static final String SHOW_NON_CUTTERS_KEY = "showNonCutters";

    /**
     * Toggle whose selected state means show CuttersAndNonCutters, and whose unselected state
     * means show Cutters only.
     */
    private class ShowNonCuttersAction extends GeneiousAction.ToggleAction {
        private EnzymeTableViewer viewer;
        private final u enzymeTableFormat;

        protected ShowNonCuttersAction(u enzymeTableFormat) {
            super(new GeneiousActionOptions("Show Non-Cutters", "Show enzymes that do not cut anywhere in the sequence", IconUtilities.getIcons("non16.png")));
            this.enzymeTableFormat = enzymeTableFormat;
        }

        /**
         * The choice is saved only when onlyHasNonCuttingEnzymes is false. A viewer that forces
         * the list on therefore never overwrites the user's stored preference. The list is then
         * re-fetched for the new state and viewer.a_3 is called.
         */
        public void actionToggled(ActionEvent e, boolean isSelected) {
            if(!onlyHasNonCuttingEnzymes()) {
                PREFERENCES.putBoolean(SHOW_NON_CUTTERS_KEY, isSelected);
            }
            viewer.a(enzymeTableFormat.a(isSelected ? u.EnzymesToShow.CuttersAndNonCutters : u.EnzymesToShow.Cutters));
            viewer.a_3();
        }

        /**
         * Must run before the first toggle event, because actionToggled dereferences viewer. The
         * initial state is true when onlyHasNonCuttingEnzymes holds; otherwise it is the stored
         * value, defaulting to false. actionToggled is called directly with a null event so the
         * list matches the state at once.
         */
        void setViewer(EnzymeTableViewer viewer) {
            this.viewer = viewer;
            boolean showNonCutters = onlyHasNonCuttingEnzymes() || PREFERENCES.getBoolean(SHOW_NON_CUTTERS_KEY, false);
            setSelected(showNonCutters);
            actionToggled(null, showNonCutters);
        }

        private boolean onlyHasNonCuttingEnzymes() {
            return this.enzymeTableFormat.a();
        }
    }
}
