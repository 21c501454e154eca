/*
 * Gathers the sequence viewer's display controls: the consensus and highlighting sections for
 * alignments, plus a "Complement & Translation" section with nucleotide, complement and
 * translation checkboxes and the nested translation settings. The constructor wires every checkbox
 * so that a change refreshes the properties options and applies the view change, then registers
 * itself with the properties options. createPanel lays these out in one compact panel with
 * checkbox heights matched to a spinner. Accessors expose the translation frame, genetic code and
 * reference choice held by the nested translation options, along with XML save and restore of
 * those settings. A best-frame tracker reports its result into a field that getBestFrame returns.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ComponentUtils;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.BestFrameTracker;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewDisplayOptions extends AbstractSequenceViewerOptions
{
    public final BooleanOption nucleotidesOption;
    /**
     * Stays null for non-alignment documents, where no "on" choice is offered.
     */
    private final ComboBoxOption<OptionValue> translationOnOption;
    private AbstractExpandableOptions expandableOptions;
    private String expandableKey;
    public final BooleanOption complementOption;
    public final BooleanOption translationOption;
    /** translation options shown in this panel's collapsible section */
    public final SequenceViewerTranslationOptions translationOptions;
    /** holds the complement and translation options */
    final Options translationGroup;
    /**
     * Kept as a field and filled inside createPanel with the nucleotide, complement and
     * translation rows and the translation options.
     */
    OptionsPanel rowPanel = new OptionsPanel(false, false);
    private static final OptionValue CONSENSUS_AND_REFERENCE =
            new OptionValue("consensusAndReference", "Consensus & Reference");
    private static final OptionValue CONSENSUS = new OptionValue("consensus", "Consensus");
    private static final OptionValue ALL_SEQUENCES = new OptionValue("allSequences", "All Sequences");
    /**
     * Supplies the default reference frame returned by getDefaultTranslationOn.
     */
    private DefaultsForDocumentSpecificOptions documentDefaults;

    SequenceViewDisplayOptions(final SequenceDocumentInfo info, final SequenceViewerManager man,
                               final SequenceViewerPropertiesOptions propertiesOptions,
                               final SequenceViewerLayoutOptions layoutOptions,
                               final SequenceViewerConsensusOptions consensusOptions,
                               final SequenceViewerHighlightingOptions highlightingOptions,
                               DefaultsForDocumentSpecificOptions documentDefaults)
    {
        super(info, man);

        this.documentDefaults = documentDefaults;

        // Both sections are visible only for alignments, which is why createPanel can assume
        // consensus is visible whenever highlighting is.
        consensusOptions.setVisible(info.isAlignment);
        highlightingOptions.setVisible(info.isAlignment);
        addCollapsibleChildOptions("consensus", "<html><b>Consensus</b></html>", null,
                consensusOptions, false, false);
        addCollapsibleChildOptions("highlighting", "<html><b>Highlighting</b></html>", null,
                highlightingOptions, false, false);

        translationGroup = new AbstractSequenceViewerOptions(info, man);

        // complement and translation are disabled for protein documents
        nucleotidesOption =
                translationGroup.addBooleanOption("showNucleotides", "Nucleotides", true);
        nucleotidesOption.setDisabledValue(false);
        // While disabled for protein documents, the option reports its disabled value of false.
        nucleotidesOption.setEnabled(!info.isProtein);
        nucleotidesOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                propertiesOptions.refresh();
                applyChanges();
            }
        });

        complementOption = translationGroup.addBooleanOption("showComplement", "Complement", false);
        complementOption.setDisabledValue(false);
        complementOption.setEnabled(!info.isProtein);
        complementOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                propertiesOptions.refresh();
                applyChanges();
            }
        });
        // The complement checkbox is enabled only while nucleotides are shown.
        nucleotidesOption.addDependent(complementOption, true);

        translationOption = translationGroup.addBooleanOption("showTranslation", "Translation", false);
        translationOption.setDisabledValue(false);
        translationOption.setEnabled(!info.isProtein);
        translationOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Translation annotations are rebuilt before the properties refresh and
                // enabled-state update, so both see the new translation setting.
                manager.annotationsManager.updateTranslationAnnotations();
                propertiesOptions.refresh();
                updateEnabledStates();
                applyChanges();
            }
        });

        if(info.isAlignment)
        {
            List<OptionValue> onOptions = Arrays.asList(
                    info.isReference ? CONSENSUS_AND_REFERENCE : CONSENSUS,
                    ALL_SEQUENCES);
            // reference or consensus for contigs with more than two sequences
            OptionValue onDefault = !info.isContig
                    || info.sequenceCount <= 2 ? ALL_SEQUENCES
                                           : onOptions.get(0);
            translationOnOption = translationGroup.addComboBoxOption("showTranslationOn", "on",
                    onOptions, onDefault);
            translationOption.addDependent(translationOnOption, true);

            translationOnOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    applyChanges();
                }
            });
        }
        else
        {
            translationOnOption = null;
        }

        translationOptions = new SequenceViewerTranslationOptions(info, manager, documentDefaults);
        translationGroup.addChildOptions("translation", null, null, translationOptions, false);
        // For protein documents the whole group is hidden and disabled; this also makes
        // createPanel skip it and toTranslationXML return null.
        translationGroup.setVisible(!info.isProtein);
        translationGroup.setEnabled(!info.isProtein);
        addCollapsibleChildOptions("translationHolder", "<html><b>Complement & Translation</b></html>", null,
                translationGroup, false, false);

        // Runs once at the end of the constructor so the translation sub-options start in the
        // right enabled state before any change listener has fired.
        updateEnabledStates();

        // Registration happens last, after every field of this object has been assigned.
        propertiesOptions.setDisplayOptions(this);
    }

    public boolean isShowingNucleotides()
    {
        // Documents that are not nucleotide always count as showing nucleotides, whatever the
        // checkbox says.
        return !manager.isNucleotide() || (Boolean)nucleotidesOption.getValue();
    }

    public boolean isComplementShown()
    {
        // for nucleotides, only return true if nucleotides also shown
        // otherwise, check the option in the layout options
        if(manager.isNucleotide())
        {
            return isShowingNucleotides();
        }
        return (Boolean)manager.controls.layoutOptions.showSequenceOption.getValue();
    }

    @Override
    protected JPanel createPanel()
    {
        // A dedicated annotations table gets an empty panel, so none of these controls appear
        // there.
        if(manager.isDedicatedAnnotationsTable()) {
            return new JPanel();
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);

        // checkboxes are given the height of a spinner
        int priorityHeight = new JSpinner().getPreferredSize().height;

        // consensus section
        SequenceViewerConsensusOptions consensusOptions = manager.controls.consensusOptions;
        if(consensusOptions.isVisible())
        {
            JCheckBox con = (JCheckBox) consensusOptions.showConsensusOption.getComponent();
            con.setPreferredSize(new Dimension(con.getPreferredSize().width, priorityHeight));
            panel.addSpanningComponent(consensusOptions.getPanel());
        }

        SequenceViewerHighlightingOptions highlightingOptions = manager.controls.highlightingOptions;
        if(highlightingOptions.isVisible())
        {
            // Holds because both sections take their visibility from the same alignment flag in
            // the constructor.
            assert consensusOptions.isVisible();

            JCheckBox high = (JCheckBox) highlightingOptions.highlightingEnabled.getComponent();
            high.setPreferredSize(new Dimension(high.getPreferredSize().width, priorityHeight));
            // Each divider is added only when the section before it was shown, so no divider sits
            // at the top of the panel.
            panel.addDivider();
            panel.addSpanningComponent(highlightingOptions.getPanel());
        }

        if(translationGroup.isVisible())
        {
            JCheckBox showNucOption = (JCheckBox) nucleotidesOption.getComponent();
            showNucOption.setFont(showNucOption.getFont().deriveFont(Font.BOLD));
            showNucOption.setPreferredSize(new Dimension(showNucOption.getPreferredSize().width, priorityHeight));

            JCheckBox complementOptionComp = (JCheckBox) complementOption.getComponent();
            complementOptionComp.setFont(complementOptionComp.getFont().deriveFont(Font.BOLD));
            complementOptionComp.setPreferredSize(new Dimension(complementOptionComp.getPreferredSize().width, priorityHeight));

            JCheckBox translationOptionComp = (JCheckBox) translationOption.getComponent();
            translationOptionComp.setFont(translationOptionComp.getFont().deriveFont(Font.BOLD));
            // The preferred size is cleared first so the width is measured again with the bold
            // font, instead of reusing a size that was fixed earlier.
            translationOptionComp.setPreferredSize(null);
            translationOptionComp.setPreferredSize(new Dimension(translationOptionComp.getPreferredSize().width, priorityHeight));
            if(highlightingOptions.isVisible())
            {
                panel.addDivider();
            }

            this.rowPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
            this.rowPanel.setVerticalSpacing(0, 0);
            this.rowPanel.setHorizontallyCompact(true);
            this.rowPanel.addSpanningComponent(showNucOption);
            this.rowPanel.addSpanningComponent(complementOptionComp);
            this.rowPanel.addDivider();
            JPanel translationAndGapRow = new GPanel(new BorderLayout());
            translationAndGapRow.add(translationOptionComp, BorderLayout.WEST);

            if(translationOnOption != null)
            {
                // Present only for alignments; it places an "on" label and the reference or
                // all-sequences combo box to the right of the translation checkbox.
                JComboBox translationOnOptionComp = (JComboBox) translationOnOption.getComponent();
                GPanel sub = new GPanel(new BorderLayout());
                sub.add(new GLabel("on "), BorderLayout.WEST);
                sub.add(translationOnOptionComp);
                translationAndGapRow.add(sub, BorderLayout.CENTER);
            }
            translationAndGapRow.setBorder(new EmptyBorder(0, 0, 0, 5));
            this.rowPanel.addSpanningComponent(translationAndGapRow);

            JPanel innerRow = new JPanel(new BorderLayout());
            // The translation options sit inside a rounded, titled border with 5 px insets on each
            // side.
            innerRow.setBorder(new EmptyBorder(0, 5, 0, 5));
            this.translationOptions.setHorizontallyCompact(true);
            JPanel transPanel = this.translationOptions.getPanel();
            transPanel.setBorder(new OptionsPanel.RoundedLineBorder("Translation Options", false));
            innerRow.add(transPanel, BorderLayout.CENTER);

            this.rowPanel.addSpanningComponent(innerRow);
            panel.addSpanningComponent(this.rowPanel);
        }

        return panel;
    }

    /**
     * Must be called before expandTranslation, which uses this pair to open the right section.
     */
    public void setExpandable(AbstractExpandableOptions e, String opt)
    {
        expandableOptions = e;
        expandableKey = opt;
    }

    void updateEnabledStates()
    {
        // Colour and display settings are enabled only while translation is ticked, but the whole
        // translation options block also stays enabled when the preference says so or the document
        // is not an alignment; for a single sequence with translation off, the block is enabled
        // while colour and display are not.
        translationOptions.translationColorOption.setEnabled((Boolean)translationOption.getValue());
        translationOptions.translationDisplayOption.setEnabled((Boolean)translationOption.getValue());
        translationOptions.setEnabled((Boolean)translationOption.getValue()
                || manager.preferences.isTranslationAlwaysEnabled()
                || !manager.isAlignment());
    }

    public void expandTranslation() {
        expandableOptions.setExpanded(expandableKey, true, true);

        // make the translation options visible
        ComponentUtils.scrollToVisible(translationOptions.getPanel());
    }

    public boolean isShowingAllSequences()
    {
        // True for non-alignment documents, which have no combo, and for alignments only when "All
        // Sequences" is selected.
        return translationOnOption == null ||
                translationOnOption.getValue().equals(ALL_SEQUENCES);
    }

    /**
     * Stays 0 until the tracker first reports a frame.
     */
    private int bestFrame = 0;
    public int getBestFrame()
    {
        return bestFrame;
    }

    private BestFrameTracker bestFrameTracker = new BestFrameTracker(new BestFrameTracker.Listener() {
        @Override
        public void bestFrameChanged(int bestFrame)
        {
            Logs.info("bestFrame=" + bestFrame);
            // The tracker's callback writes the frame into this object's field, which getBestFrame
            // then returns.
            SequenceViewDisplayOptions.this.bestFrame = bestFrame;
        }
    });

    public void refreshTranslationOptions() {
        this.translationOptions.repaintColorPreview();
    }

    public void onChange() {
    }

    public void resetTranslationState() {
        translationOptions.onGeneticCodeChanged();
    }

    public OptionValue getTranslationOn() {
        // Reads the relative-to choice of the nested translation options, not the "on" combo box
        // of this panel.
        return (OptionValue)translationOptions.relativeToOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption)translationOptions.geneticCodeOption.getValue()).getGeneticCode();
    }

    public SequenceViewerTranslationFrameOption getTranslationFrame() {
        return (SequenceViewerTranslationFrameOption)translationOptions.frameOption.getValue();
    }

    public void setTranslationFrame(SequenceViewerTranslationFrameOption translationFrameOption) {
        translationOptions.frameOption.setValue(translationFrameOption);
    }

    public OptionValue getDefaultTranslationOn() {
        return documentDefaults.referenceFrame;
    }

    public void resetTranslationCache() {
        translationOptions.translationColors.clear();
    }

    public Element toTranslationXML() {
        // Returns null whenever the translation group is hidden, which happens for protein
        // documents.
        if(translationGroup.isVisible())
        {
            return translationOptions.valuesToXML(Geneious.getMajorVersion(),"translation", true);
        }
        return null;
    }

    public void setTranslationFromXML(Element xml) {
        Element el = xml.getChild("translation");
        if(el != null)
        {
            // The element is cloned so that removing the genetic code entry does not change the
            // caller's XML.
            el = (Element) el.clone();
            for(Element opt : (List<Element>) el.getChildren())
            {
                // the genetic code option is not restored from here
                if("geneticCode".equals(opt.getAttributeValue("name")))
                {
                    el.removeContent(opt);
                    // Stopping after the first removal avoids further iteration over the children
                    // list that was just changed.
                    break;
                }
            }
            // The remaining values, everything but the genetic code, are restored into the
            // translation options.
            translationOptions.valuesFromXML(el);
        }
    }

    public void updateBestFrame() {
        // Asks the tracker to recompute; any change reaches bestFrame through the listener above.
        bestFrameTracker.update();
    }
}
