/*
 * Options for digesting nucleotide sequences. On top of the shared enzyme table and filters, it
 * adds a radio choice between two sources: the cut sites already annotated on the sequence, or
 * scanning the sequence with a chosen enzyme set. The constructor wires a listener that swaps the
 * table's contents and disables the enzyme chooser and filters whenever the annotated source is
 * chosen. createPanel lays out the radio buttons beside the chooser. digest() reads the current
 * radio choice and table selection and returns the sorted, distinct cut positions for one
 * sequence.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import com.nordedex.components.GPanel;
import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.restrictionAnalysis.EnzymeSet;
import com.nordedex.plugins.restrictionAnalysis.Match;
import com.nordedex.plugins.restrictionAnalysis.RestrictionAnalysisUtilities;
import com.nordedex.plugins.restrictionAnalysis.RestrictionEnzyme;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

/**
 * Set of answers for the digestion options. This provides both the user interface to show the dialog,
 * and it also allows the caller to call digest() on it.
 */
public final class DigestOptions extends RestrictionAnalysisOptions {
    /**
     * Radio choice between annotatedCutSitesOption and candidateEnzymesOption2; both the listener
     * and digest() compare its value with annotatedCutSitesOption to pick the cut-site source.
     */
    private final Options.RadioOption digestSourceOption;
    public final Options.OptionValue annotatedCutSitesOption;
    public final Options.OptionValue candidateEnzymesOption2 = new Options.OptionValue("candidateEnzymes", "Enzyme set: ");

    /**
     * @param docList the sequence documents to be digested.
     */
    public DigestOptions(List docList, final List candidateEnzymesDocuments) {
        super(candidateEnzymesDocuments);
        SimpleListener annotatedCutSiteListener = null;

        // The annotated cut positions option is only enabled for a single sequence with annotated cut sites.
        boolean enabled = false;
        // Annotated sites are read only when exactly one document is given, and the listener is
        // built only if that sequence has at least one enzyme site; otherwise enabled stays false
        // and the annotated choice is created disabled.
        if (docList.size() == 1) {
            final Map<RestrictionEnzyme, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation> cutSitesByEnzyme = RestrictionAnalysisUtilities.getEnzymeSites((NucleotideSequenceDocument)docList.get(0));
            if (!cutSitesByEnzyme.isEmpty()) {
                // The listener reads digestSourceOption and annotatedCutSitesOption through the
                // enclosing instance when it runs, so it must not be called before both final
                // fields are assigned below.
                annotatedCutSiteListener = new SimpleListener(){
                    public void objectChanged() {
                        final boolean annotatedCutSitesSelected = (digestSourceOption.getValue()).equals(annotatedCutSitesOption);
                        candidateEnzymesOption.setEnabled(!annotatedCutSitesSelected);
                        restrictCuttersOption.setEnabled(!annotatedCutSitesSelected);
                        restrictHittersOption.setEnabled(!annotatedCutSitesSelected);

                        // With annotated sites chosen, the table holds only the annotated enzymes
                        // and the map goes to the table format; switching back reloads the chosen
                        // document's enzyme set, and both paths select every row.
                        if(annotatedCutSitesSelected)
                            setEnzymes(cutSitesByEnzyme.keySet(), cutSitesByEnzyme);
                        else
                            setEnzymeSet(((EnzymeSetDocumentOption$Value) candidateEnzymesOption.getValue()).getDocument().getEnzymeSet());

                    }
                };
                enabled = true;
            }
        }
        annotatedCutSitesOption = new Options.OptionValue("annotatedCutSites", "Annotated cut positions",
                null, enabled);

        // The annotated choice is passed as the default value even when it was created disabled.
        digestSourceOption = this.addRadioOption("digestionSource",
                "Digest using: ",
                new Options.OptionValue[]{ annotatedCutSitesOption , candidateEnzymesOption2 },
                annotatedCutSitesOption,
                Options.Alignment.VERTICAL_ALIGN);
        // Called once directly, so the table contents and enabled states match the default choice
        // before the user changes anything.
        if (annotatedCutSiteListener != null) {
            digestSourceOption.addChangeListener(annotatedCutSiteListener);
            annotatedCutSiteListener.objectChanged();
        }
    }

    public JPanel createAdvancedPanel() {

        final JScrollPane p = new JScrollPane(enzymeTable);
        final JPanel pl = new JPanel(new BorderLayout());
        pl.add(p);
        return pl;
    }

    @Override
    public JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        // Button 0, the annotated choice, gets its own labelled row; button 1, the enzyme-set
        // choice, sits left of the document chooser so the two read as one line.
        java.util.List<AbstractButton> radioButtons = digestSourceOption.getRadioButtons();
        panel.addComponentWithLabel("Digest using", radioButtons.get(0), false);
        JPanel pl = new GPanel(new BorderLayout(5,5));
        pl.add(radioButtons.get(1), BorderLayout.WEST);
        pl.add(this.candidateEnzymesOption.getComponent(), BorderLayout.CENTER);
        panel.addComponent(pl, false);
        for(int i = 2; i < radioButtons.size(); i++){
            JPanel pl1 = new GPanel(new BorderLayout(5,5));
            AbstractButton button = radioButtons.get(i);
            pl1.add(radioButtons.get(1), BorderLayout.WEST);
            panel.addComponent(pl1, false);
        }
        panel.addSeparator();
        final JLabel countLabel = new JLabel();
        countLabel.setBorder(new EmptyBorder(5,0,0,0));
        // Keeps the count label in step with the table selection; the direct call with null sets
        // the first text, e.g. 1 gives "1 enzyme selected" and 3 gives "3 enzymes selected".
        final ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                final int numSelected = getSelectedCount();
                final String nEnzymes = numSelected == 1 ? "" : "s";
                countLabel.setText(numSelected + " enzyme" + nEnzymes + " selected");
            }
        };
        enzymeTable.getSelectionModel().addListSelectionListener(listener);
        listener.valueChanged(null);

        panel.addComponentWithAlignment(this.createCutterPanel(), false, 17);

        // Create the hitters panel
        panel.addComponentWithAlignment(this.createHitterPanel(), false, 17);
        panel.addComponentWithAlignment(countLabel, false, 10);
        return panel;
    }

    public java.util.List digest(NucleotideSequenceDocument sequence) {
        // Either collect the annotated cut positions of the selected enzymes,
        // or scan the sequence for the recognition pattern of each selected enzyme.
        final EnzymeSet selectedEnzymeSet = this.getSelectedEnzymeSet();
        // Annotated path: each selected enzyme's annotation is looked up in a map freshly read
        // from this sequence and converted to cut positions; the HashSet merges positions shared
        // by several enzymes before sorting.
        if(digestSourceOption.getValue().equals(annotatedCutSitesOption)){
            final Map<RestrictionEnzyme, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation> cutSitesByEnzyme = RestrictionAnalysisUtilities.getEnzymeSites(sequence);
            Set<CutPosition> cutResultSet = new HashSet<CutPosition>();
            for (RestrictionEnzyme enzyme : (Iterable<RestrictionEnzyme>) selectedEnzymeSet) {
                cutResultSet.addAll(RestrictionAnalysisUtilities.getAnnotationCutPositions(cutSitesByEnzyme.get(enzyme)));
            }
            LinkedList<CutPosition> cutResults = new LinkedList<CutPosition>(cutResultSet);
            Collections.sort(cutResults);
            return cutResults;
        }
        final String sequenceString = sequence.getSequenceString();
        final List<CutPosition> allCutPositions = new LinkedList<CutPosition>();
        // Scan path: enzymes are grouped by recognition pattern so each pattern is searched only
        // once; findMatches gets the hit range, which is 1 to Integer.MAX_VALUE when hit filtering
        // is off.
        for (RestrictionPattern pattern : (Set<RestrictionPattern>)selectedEnzymeSet.getPatterns()) {
            // Find all enzymes which have this recognition pattern.
            final java.util.List<RestrictionEnzyme> enzymes = selectedEnzymeSet.getEnzymes(pattern);
            // Keys of the enzymes already processed for this pattern.
            final Set<Object> alreadyCutEnzymes = new HashSet<Object>();
            // Any non-null isCircular field counts as circular, whatever its value.
            final boolean isCircular = sequence.getFieldValue("isCircular") != null;
            List<Match> matches = RestrictionAnalysisUtilities.findMatches(pattern, sequenceString, isCircular, getMinimumHits(), getMaximumHits());
            // Adds the cut positions of every match to allCutPositions
            for (final RestrictionEnzyme enzyme : enzymes) {
                // Enzymes sharing a key are handled once, so a duplicate adds no second copy of
                // the same cuts.
                if(alreadyCutEnzymes.contains(enzyme.getKey())) continue;
                alreadyCutEnzymes.add(enzyme.getKey());
                for(Match match: matches) {
                    assert(match.getStart() >= 0 && match.getStart() < sequenceString.length());
                    // Don't assert this for circular sequences, causes exception since
                    // match.getEnd() is > length of sequence
                    assert(isCircular || (match.getEnd() >= 0 && match.getEnd() <= sequenceString.length()));
                    // Each cut position of the enzyme is placed relative to the match, so an
                    // enzyme with two cut positions and three matches contributes six entries.
                    for (CutPosition position : (List<CutPosition>) enzyme.getCutPositions()) {
                        allCutPositions.add(match.getCutPosition(position));
                    }
                }
            }
        }
        // Positions from different patterns or enzymes can coincide, so the HashSet removes
        // duplicates before the ascending sort.
        LinkedList<CutPosition> cutResults = new LinkedList<CutPosition>(new HashSet<CutPosition>(allCutPositions));
        // Sort lowest to highest.
        Collections.sort(cutResults);

        return cutResults;
    }
}
