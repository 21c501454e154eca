/*
 * Builds the options panel and validation for finding restriction sites in nucleotide sequences,
 * on top of the shared restriction analysis options. The constructor passes no annotated documents
 * and turns the optional selection into a one-based base range. compactOptions picks the layout.
 * The compact layout shows a fixed-width enzyme set combo next to an activity icon, which is
 * hidden once the enzyme set cache reports an update. The full layout shows a labelled combo and a
 * minimum-length panel.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.cloning.EnzymeSetDocumentCache;
import com.nordedex.plugins.cloning.range.BaseRange;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public final class RestrictionSiteFinderOptions extends RestrictionAnalysisOptions {
    public RestrictionSiteFinderOptions(List<NucleotideSequenceDocument> sequenceDocuments, SequenceAnnotationGenerator.SelectionRange selection, boolean compactOptions) throws DocumentOperationException {
        super(Collections.<AnnotatedPluginDocument>emptyList(), sequenceDocuments, getSelectionRange(selection), compactOptions, false);
    }
    
    private static BaseRange getSelectionRange(SequenceAnnotationGenerator.SelectionRange selection) {
        if (selection == null) { return null; }
        // Selection residues are zero-based, so each end is shifted by one; residues 0 to 9 become
        // the range 1 to 10. A null selection yields a null range.
        return new BaseRange(selection.getFirstSelectedResidue() + 1, selection.getLastSelectedResidue() + 1);
    }

    @Override
    public String verifyOptionsAreValid() {
        // A null return marks the options as valid, while any non-null string is the message shown
        // instead; an empty enzyme list is the only rejected case here.
        if (enzymes().isEmpty()) return "You must select at least one restriction enzyme to use.";
        return null;
    }

    private JComponent getEnzymeSetComboPanel(JComboBox enzymeSetComboBox) {
        Box buttonPanel = new Box(BoxLayout.X_AXIS);
        buttonPanel.add(enzymeSetComboBox);
        // The icon is visible from creation until the listener below fires; nothing in this class
        // shows it again afterwards.
        final JComponent activityIcon = AnimatedIcon.getActivityIcon().createComponent();
        buttonPanel.add(new JLabel("  "));
        buttonPanel.add(activityIcon);

        SimpleListener enzymesUpdatedListener = new SimpleListener() {
            public void objectChanged() {
                activityIcon.setVisible(false);
            }
        };
        EnzymeSetDocumentCache.getCache().addDocumentsUpdatedListener(enzymesUpdatedListener);
        // The listener is handed to the option so a reference to it is held while the options
        // object lives.
        enzymeSetDocumentOption.keepReferenceToListenerUntilOptionsGarbageCollected(enzymesUpdatedListener);
        return buttonPanel;
    }

    @Override
    protected JPanel _createPanel() {
        OptionsPanel mainPanel = new OptionsPanel(!compactOptions, !compactOptions);
        if (compactOptions) {
            mainPanel.setHorizontallyCompact(true);
        }

        if (compactOptions) {
            mainPanel.addSpanningComponent(new GLabel(enzymeSetDocumentOption.getLabel()));
            JComboBox enzymeSetComboBox = (JComboBox)enzymeSetDocumentOption.getComponent();
            // Setting both maximum and preferred width to 170 while keeping the current height
            // stops the combo from stretching across the compact panel.
            enzymeSetComboBox.setMaximumSize(new Dimension(170, enzymeSetComboBox.getPreferredSize().height));
            enzymeSetComboBox.setPreferredSize(new Dimension(170, enzymeSetComboBox.getPreferredSize().height));
            mainPanel.addSpanningComponent(getEnzymeSetComboPanel(enzymeSetComboBox), false, GridBagConstraints.WEST);
        } else {
            mainPanel.addComponentWithLabel(enzymeSetDocumentOption.getLabel(), enzymeSetDocumentOption.getComponent(), false);
            mainPanel.addGap();
        }

        mainPanel.addSpanningComponent(getMatchCountPanel(), false, GridBagConstraints.WEST);
        // The minimum-length panel appears only in the full layout.
        if (!compactOptions) {
            mainPanel.addSpanningComponent(getMinimumLengthPanel(), false, GridBagConstraints.WEST);
        }

        mainPanel.addSpanningComponent(getExcludedRangePanel(), false, GridBagConstraints.WEST);
        mainPanel.addSpanningComponent(getEnzymeTableLabel(), false,  GridBagConstraints.CENTER);

        return mainPanel;
    }

    @Override
    boolean enzymeSetIsFromEnzymeDocument() {
        // This finder always reports its enzyme set as coming from an enzyme document.
        return true;
    }
}
