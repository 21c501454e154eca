/*
 * Builds the display section of the sequence viewer controls, which holds consensus, highlighting
 * and a complement-and-translation block. The constructor adds consensus and highlighting as child
 * options, either plain or collapsible depending on
 * GuiUtils.isUseOldStyleControlsInSequenceView(). It then builds a nested holder with the
 * complement and translation checkboxes plus SequenceViewerTranslationOptions, and registers this
 * object with the layout options and with TranslationFrame. createPanel lays the visible sections
 * into one compact panel, with dividers between them. Most other public methods pass through to
 * translationOptions for the frame, genetic code, colors and XML state; focusTranslationOptions
 * relies on setExpandableOptions having been called first.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ComponentFlasher;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.TranslationFrame;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewDisplayOptions extends AbstractSequenceViewerOptions {

    /**
     * Set only by setExpandableOptions; focusTranslationOptions dereferences both fields, so
     * calling it before the setter fails.
     */
    private AbstractExpandableOptions expandableOptions;
    private String expandableIdentifier;

    public final Options.BooleanOption showComplement;
    public final Options.BooleanOption showTranslation;

    private final SequenceViewerTranslationOptions translationOptions;
    /**
     * A separate holder so the complement checkbox, translation checkbox and translation
     * sub-options can be shown, hidden and enabled as one unit.
     */
    final Options complementTranslationOptions;

    /**
     * Created once with the object and filled in createPanel with the two checkboxes and the
     * translation sub-options panel.
     */
    OptionsPanel translationPanel = new OptionsPanel(false, false);

    private int bestFrame = 0;
    private TranslationFrame bestTranslationFrame = new TranslationFrame(new TranslationFrame.TranslationFrameListener() {
    }
    );

    SequenceViewDisplayOptions(final SequenceDescriptor descriptor,
                               final SequenceViewerController manager, SequenceViewerPropertiesOptions propertiesOptions,
                               SequenceViewerLayoutOptions layout, SequenceViewerConsensusOptions consensus, SequenceViewerHighlightingOptions highlighting) {
        super(descriptor, manager);
        // Consensus and highlighting are shown only for alignments; createPanel checks isVisible()
        // before adding either panel.
        consensus.setVisible(descriptor.alignment);
        highlighting.setVisible(descriptor.alignment);
        if (GuiUtils.isUseOldStyleControlsInSequenceView()) {
            addChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensus, false);
            addChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlighting, false);
        } else {
            addCollapsibleChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensus, false, false);
            addCollapsibleChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlighting, false, false);
        }

        // A plain AbstractSequenceViewerOptions instance used only as a container; the two
        // checkboxes are added to it rather than to this object.
        complementTranslationOptions = new AbstractSequenceViewerOptions(descriptor, manager);

        showComplement = complementTranslationOptions.addBooleanOption("showComplement", "Complement", false);
        // Complement and translation apply only to nucleotides, so both are disabled for protein
        // descriptors, with false as their disabled value.
        showComplement.setDisabledValue(false);
        showComplement.setProOnly(true);
        showComplement.setEnabled(!descriptor.protein);
        showComplement.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Updates the view first, then TranslationFrame re-checks its name options, since
                // complement rows affect what is drawn.
                settingsChanged();
                TranslationFrame.checkShowNamesOptions();
            }
        });

        showTranslation = complementTranslationOptions.addBooleanOption("showTranslation", "Translation", false);
        showTranslation.setDisabledValue(false);
        showTranslation.setProOnly(true);
        showTranslation.setEnabled(!descriptor.protein);
        showTranslation.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                // Turning translation on or off also makes the annotation manager rebuild its
                // translations before the enabled state of the sub-options is re-evaluated.
                manager.annotationManager.updateTranslations();
                TranslationFrame.checkShowNamesOptions();

                checkTranslationEnabled();

            }
        }
        );


        translationOptions = new SequenceViewerTranslationOptions(descriptor, manager);
        // The translation sub-options sit inside the holder with no label, directly under the two
        // checkboxes.
        complementTranslationOptions.addChildOptions("translation", null, null, translationOptions, false);
        complementTranslationOptions.setVisible(!descriptor.protein);
        complementTranslationOptions.setEnabled(!descriptor.protein);

        if (GuiUtils.isUseOldStyleControlsInSequenceView()) {
            addChildOptions("translationHolder", null, null, complementTranslationOptions, false);
        } else {
            this.addCollapsibleChildOptions("translationHolder", "<html><b>Complement & Translation</b></html>", null, complementTranslationOptions, false, false);
        }

        // Passes this object to the layout options so they can reach the complement and
        // translation settings.
        layout.setComplementAndTranslationOptions(this);

        // Run once here so the sub-options' enabled state matches the initial checkbox value and
        // color scheme before any change event fires.
        checkTranslationEnabled();

        // Registered statically on TranslationFrame, which calls back into these options.
        TranslationFrame.setComplementAndTranslationOptions(this);

    }

    @Override
    protected JPanel createPanel() {
        // Both this panel and translationPanel use no border padding except 3 px on top, zero
        // vertical spacing and a compact width, so the sections stack tightly.
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3, 0, 0, 0));
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);

        // A JSpinner's preferred height becomes the row height for every section's header
        // checkbox, so checkbox rows line up with spinner rows.
        int height = new JSpinner().getPreferredSize().height;

        final SequenceViewerConsensusOptions consensus = manager.controls.consensus;
        if (consensus.isVisible()) {
            final JCheckBox showConsensusComp = (JCheckBox) consensus.showConsensus.getComponent();
            showConsensusComp.setPreferredSize(new Dimension(showConsensusComp.getPreferredSize().width, height));
            panel.addSpanningComponent(consensus.getPanel());
        }

        final SequenceViewerHighlightingOptions highlighting = manager.controls.highlighting;
        // Highlighting is drawn here only with the new-style controls; with old-style controls it
        // is left out of this panel.
        if (highlighting.isVisible() && !GuiUtils.isUseOldStyleControlsInSequenceView()) {
            assert consensus.isVisible(); // get rid of divider if not
            final JCheckBox showHighlightingComp = (JCheckBox) highlighting.showHighlighting.getComponent();
            showHighlightingComp.setPreferredSize(new Dimension(showHighlightingComp.getPreferredSize().width, height));
            panel.addDivider();
            panel.addSpanningComponent(highlighting.getPanel());

        }

        if (complementTranslationOptions.isVisible()) {
            final JCheckBox showComplement = (JCheckBox) this.showComplement.getComponent();
            // The complement and translation checkboxes are bolded and given the shared row height
            // so they read as section headers.
            showComplement.setFont(showComplement.getFont().deriveFont(Font.BOLD));
            showComplement.setPreferredSize(new Dimension(showComplement.getPreferredSize().width, height));

            final JCheckBox showTranslation = (JCheckBox) this.showTranslation.getComponent();
            showTranslation.setPreferredSize(new Dimension(showTranslation.getPreferredSize().width, height));
            showTranslation.setFont(showTranslation.getFont().deriveFont(Font.BOLD));

            // A divider goes before the translation block only when the highlighting section was
            // drawn above it.
            if (highlighting.isVisible() && !GuiUtils.isUseOldStyleControlsInSequenceView()) {
                panel.addDivider();
            }

            translationPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
            translationPanel.setVerticalSpacing(0, 0);
            translationPanel.setHorizontallyCompact(true);

            translationPanel.addSpanningComponent(showComplement);
            translationPanel.addDivider();
            translationPanel.addSpanningComponent(showTranslation);
            translationPanel.addSpanningComponent(translationOptions.getPanel());
            panel.addSpanningComponent(translationPanel);

        }
        return panel;
    }

    public void setExpandableOptions(AbstractExpandableOptions expandableOptions, String expandableIdentifier) {
        this.expandableOptions = expandableOptions;
        this.expandableIdentifier = expandableIdentifier;
    }

    /**
     * The whole complement-and-translation block is disabled when the viewer shows amino acids or
     * when bases are hidden.
     */
    public void setHidingBases(boolean hideBases) {
        complementTranslationOptions.setEnabled(!manager.isAminoAcid() && !hideBases);
    }

    void checkTranslationEnabled() {
        // The sub-options stay enabled when translation is shown or when the color scheme uses
        // translation colors, so frame and genetic code can drive coloring even with the
        // translation row off.
        translationOptions.setEnabled((Boolean) showTranslation.getValue() || manager.colorScheme.usesTranslationColors());
    }

    public void focusTranslationOptions() {
        // Expands the enclosing section by its identifier, then flashes the translation panel to
        // draw the eye to it.
        expandableOptions.setExpanded(expandableIdentifier, true);
        ComponentFlasher.flashComponent(translationOptions.getPanel());
    }

    public int getBestFrame() {
        return bestFrame;
    }

    public void repaintColorsCombo() {
        translationOptions.repaintColorsCombo();
    }

    public void translationAnnotationPresenceChanged() {
    }

    public void geneticCodeOrSequencesChanged() {
        translationOptions.geneticCodeOrSequencesChanged();
    }

    public Options.OptionValue getFrameRelativeTo() {
        // The casts rely on the option types held by translationOptions; a value of another type
        // would throw ClassCastException.
        return (Options.OptionValue) translationOptions.relativeTo.getValue();
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption) translationOptions.geneticCode.getValue()).getGeneticCode();
    }

    public SequenceViewerTranslationFrameOption getFrame() {
        return (SequenceViewerTranslationFrameOption) translationOptions.frame.getValue();
    }

    public void setFrame(SequenceViewerTranslationFrameOption frame) {
        translationOptions.frame.setValue(frame);
    }

    public Options.OptionValue getRelativeToReferenceValue() {
        // Returns the reference field of translationOptions itself rather than reading the
        // relativeTo option.
        return translationOptions.reference;
    }

    public void ensureColorsSet() {
        translationOptions.colors.ensureColorsSet();
    }

    public Element translationOptionsToXml() {
        // Only nucleotide views have a visible holder, so protein views write nothing and the
        // caller receives null.
        if (complementTranslationOptions.isVisible()) {
            return translationOptions.valuesToXML("translation");
        }
        return null;
    }

    public void translationOptionsFromXml(Element element) {
        // Reads the "translation" child of the given element; if it is absent, the current values
        // are left unchanged, but element itself must not be null.
        Element translationElement = element.getChild("translation");
        if (translationElement != null) {
            translationOptions.valuesFromXML(translationElement);
        }
    }

}
