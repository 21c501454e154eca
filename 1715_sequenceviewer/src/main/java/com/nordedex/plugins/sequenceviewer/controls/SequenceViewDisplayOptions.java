/*
 * Builds the display section of a sequence viewer's options. It holds consensus and highlighting
 * sections, shown only for alignments, plus a "Complement & Translation" holder. That holder has
 * checkboxes for nucleotides, complement and translation, a combo choosing which sequences are
 * translated (alignments only), and the detailed translation options. The constructor wires change
 * listeners that refresh the properties options and redraw the viewer, then registers this object
 * with those properties options. createPanel lays the controls out by hand in OptionsPanels. The
 * other methods read or set values in translationOptions, save and load them as XML, and expand
 * the translation section through the parent given to setExpandableParent.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.TranslationFrameTracker;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.GuiUtils;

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

public class SequenceViewDisplayOptions extends AbstractSequenceViewerOptions {

    public final Options.BooleanOption nucleotidesOption;
    /**
     * Null unless the view is an alignment; isTranslationOnAllSequences and createPanel check for
     * that.
     */
    private final Options.ComboBoxOption<Options.OptionValue> translationOnOption;
    /**
     * Set only by setExpandableParent, which must be called before expandTranslation or that
     * method has no parent to expand.
     */
    private AbstractExpandableOptions expandableParent;
    private String expandKey;

    public final Options.BooleanOption complementOption;

    public final Options.BooleanOption translationOption;
    public final SequenceViewerTranslationOptions translationOptions;

    /**
     * Holds the options for complement and translation
     */
    final Options translationHolder;

    /**
     * Holds the nucleotide, complement and translation rows that createPanel builds and adds as
     * one block.
     */
    OptionsPanel spanningPanel = new OptionsPanel(false, false);

    /**
     * The three values offered by translationOnOption; only one of the first two appears,
     * depending on whether the alignment has a reference.
     */
    private static final Options.OptionValue CONSENSUS_AND_REFERENCE = new Options.OptionValue("consensusAndReference", "Consensus & Reference");
    private static final Options.OptionValue CONSENSUS = new Options.OptionValue("consensus", "Consensus");
    private static final Options.OptionValue ALL_SEQUENCES = new Options.OptionValue("allSequences", "All Sequences");


    SequenceViewDisplayOptions(SequenceViewDescriptor info, SequenceViewerManager manager, SequenceViewerPropertiesOptions propertiesOptions, SequenceViewerLayoutOptions layoutOptions, SequenceViewerConsensusOptions consensus, SequenceViewerHighlightingOptions highlighting) {
        super(info, manager);
        // Consensus and highlighting are visible only for alignments; createPanel relies on both
        // flags coming from the same value.
        consensus.setVisible(info.isAlignment);
        highlighting.setVisible(info.isAlignment);
        // The simple layout adds the sections as plain children; otherwise they are collapsible
        // sections with bold titles.
        if(GuiUtils.isSimpleLayout()) {
            addChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensus, false);
            addChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlighting, false);
        }
        else {
            addCollapsibleChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensus, false, false);
            addCollapsibleChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlighting, false, false);
        }

        translationHolder = new AbstractSequenceViewerOptions(info, manager);

        nucleotidesOption = translationHolder.addBooleanOption("showNucleotides", "Nucleotides", true);
        // Disabled for protein views, with false given as the option's disabled value.
        nucleotidesOption.setDisabledValue(false);
        nucleotidesOption.setEnabled(!info.isProtein);
        nucleotidesOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                propertiesOptions.refresh();
                updateViewer();
            }
        });

        complementOption = translationHolder.addBooleanOption("showComplement", "Complement", false);
        complementOption.setDisabledValue(false);
        complementOption.setEnabled(!info.isProtein);
        complementOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                propertiesOptions.refresh();
                updateViewer();
            }
        });
        // Complement is registered as a dependent of the nucleotides checkbox.
        nucleotidesOption.addDependent(complementOption, true);

        translationOption = translationHolder.addBooleanOption("showTranslation", "Translation", false);
        translationOption.setDisabledValue(false);
        translationOption.setEnabled(!info.isProtein);
        // Besides refreshing properties and redrawing, toggling translation refreshes the
        // annotation manager and recomputes whether the detailed translation options are enabled.
        translationOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                sequenceViewer.annotationManager.refresh();
                propertiesOptions.refresh();
                updateTranslationEnabled();
                updateViewer();

            }
        });

        if (info.isAlignment) {
            // With a reference the choices are [Consensus & Reference, All Sequences]; without one
            // they are [Consensus, All Sequences].
            List<Options.OptionValue> translationOptionValues = Arrays.asList(info.isReference ? CONSENSUS_AND_REFERENCE : CONSENSUS, ALL_SEQUENCES);
            // The first choice is the default only for contigs with more than two sequences: a
            // 3-sequence contig defaults to Consensus, while a 2-sequence contig or any non-contig
            // alignment defaults to All Sequences.
            Options.OptionValue defaultValue =
                    info.isContig && info.sequenceCount > 2 ? translationOptionValues.get(0) : ALL_SEQUENCES;
            this.translationOnOption = translationHolder.addComboBoxOption("showTranslationOn", 
                                                                           "on",
                                                                           translationOptionValues,
                                                                           defaultValue);
            // The combo is a dependent of the translation checkbox and only redraws the viewer
            // when it changes.
            translationOption.addDependent(this.translationOnOption, true);
            this.translationOnOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateViewer();
                }
            });
        } else {
            translationOnOption = null;
        }

        translationOptions = new SequenceViewerTranslationOptions(info, sequenceViewer);
        translationHolder.addChildOptions("translation", null, null, translationOptions, false);
        // Protein views hide and disable the whole holder, which also skips the translation block
        // in createPanel and makes getTranslationXml return null.
        translationHolder.setVisible(!info.isProtein);
        translationHolder.setEnabled(!info.isProtein);
        if(GuiUtils.isSimpleLayout()) {
            addChildOptions("translationHolder", null, null, translationHolder, false);
        }
        else {
            addCollapsibleChildOptions("translationHolder", "<html><b>Complement & Translation</b></html>", null, translationHolder, false, false);
        }

        // Sets the initial enabled state of the translation options once every option exists.
        updateTranslationEnabled();
        // Registration comes last, after all the final fields above have been assigned.
        propertiesOptions.setDisplayOptions(this);

    }

    public boolean shouldShowNucleotides() {
        // True whenever the viewer has no nucleotide sequences, whatever the checkbox says;
        // otherwise the checkbox value decides.
        return !sequenceViewer.hasNucleotideSequences() || (Boolean)nucleotidesOption.getValue();
    }

    /**
     * With nucleotide sequences the answer comes from shouldShowNucleotides; otherwise it comes
     * from the general options' complement setting.
     */
    public boolean isComplementShown() {
        if (sequenceViewer.hasNucleotideSequences()) {
            return shouldShowNucleotides();
        }
        return ((Boolean)sequenceViewer.viewerOptions.generalOptions.showComplementOption.getValue());
    }

    @Override
    protected JPanel createPanel() {
        // When the viewer hides its options panel, an empty panel is returned and none of the
        // layout below is built.
        if (sequenceViewer.hidesOptionsPanel()) {
        	return new JPanel();
        }

        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3, 0, 0, 0));
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);

        // make all check boxes the same height as a spinner
        int preferredCheckBoxHeight = new JSpinner().getPreferredSize().height;

        // Each checkbox placed in this panel is given a spinner's height so rows line up.
        SequenceViewerConsensusOptions consensusOptions = sequenceViewer.viewerOptions.consensusOptions;
        if (consensusOptions.isVisible()) {
            JCheckBox component = (JCheckBox)consensusOptions.showConsensusOption.getComponent();
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, preferredCheckBoxHeight));

          panel.addSpanningComponent(consensusOptions.getPanel());
        }

        SequenceViewerHighlightingOptions highlightingOptions = sequenceViewer.viewerOptions.highlightingOptions;
        if (highlightingOptions.isVisible() && !GuiUtils.isSimpleLayout()) {
            // Highlighting and consensus visibility are both set from info.isAlignment in the
            // constructor, so highlighting cannot be visible alone.
            assert(consensusOptions.isVisible());
            JCheckBox component = (JCheckBox)highlightingOptions.highlightOption.getComponent();
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, preferredCheckBoxHeight));

            panel.addDivider();
            panel.addSpanningComponent(highlightingOptions.getPanel());
        }


        // The translation block is built only when the holder is visible, that is, for non-protein
        // views.
        if (translationHolder.isVisible()) {
            JCheckBox component = (JCheckBox)nucleotidesOption.getComponent();
            component.setFont(component.getFont().deriveFont(Font.BOLD));
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, preferredCheckBoxHeight));


            JCheckBox component1 = (JCheckBox)complementOption.getComponent();
            component1.setFont(component1.getFont().deriveFont(Font.BOLD));
            component1.setPreferredSize(new Dimension(component1.getPreferredSize().width, preferredCheckBoxHeight));


            JCheckBox component2 = (JCheckBox)translationOption.getComponent();
            component2.setFont(component2.getFont().deriveFont(Font.BOLD));
            // Clearing the preferred size first means the width read next is the computed one
            // after the bold font, before the height is pinned.
            component2.setPreferredSize(null);
            component2.setPreferredSize(new Dimension(component2.getPreferredSize().width, preferredCheckBoxHeight));

            // A divider is added only when the highlighting section was placed above, so it
            // separates the two blocks.
            if (highlightingOptions.isVisible() && !GuiUtils.isSimpleLayout()) {
                panel.addDivider();
            }

            spanningPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
            spanningPanel.setVerticalSpacing(0, 0);
            spanningPanel.setHorizontallyCompact(true);

            // Rows in order: nucleotides, complement, a divider, then the translation checkbox
            // with its "on" combo when present.
            spanningPanel.addSpanningComponent(component);
            spanningPanel.addSpanningComponent(component1);

            spanningPanel.addDivider();

            GPanel translationPanel = new GPanel(new BorderLayout());

            translationPanel.add(component2, BorderLayout.WEST);

            if (translationOnOption != null) {
                JComboBox translationOnBox = (JComboBox)translationOnOption.getComponent();
                GPanel temp = new GPanel(new BorderLayout());
                temp.add(new GLabel("on "), BorderLayout.WEST);
                temp.add(translationOnBox);
                translationPanel.add(temp, BorderLayout.CENTER);
            }
            translationPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

            spanningPanel.addSpanningComponent(translationPanel);

            JPanel outerTranslationPanel = new JPanel(new BorderLayout());
            outerTranslationPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
            // The detailed translation options are drawn compact, inside a rounded border titled
            // "Translation Options" with 5 pixels of padding on each side.
            translationOptions.setHorizontallyCompact(true);
            JPanel translationOptionsPanel = translationOptions.getPanel();

            translationOptionsPanel.setBorder(new OptionsPanel.RoundedLineBorder("Translation Options", false));

            outerTranslationPanel.add(translationOptionsPanel, BorderLayout.CENTER);
            spanningPanel.addSpanningComponent(outerTranslationPanel);

            panel.addSpanningComponent(spanningPanel);
        }



        return panel;
    }

    public void setExpandableParent(AbstractExpandableOptions parent, String expandKey) {
        expandableParent = parent;
        this.expandKey = expandKey;
    }

    void updateTranslationEnabled() {
        // Enabled if translation is checked, or the viewer's translation state is enabled, or the
        // viewer has no translatable sequences; with translation unchecked, the state off and
        // translatable sequences present, it is disabled.
        translationOptions.setEnabled((Boolean)translationOption.getValue() || sequenceViewer.translationState.isEnabled() || !sequenceViewer.hasTranslatableSequences());
    }

    public void expandTranslation() {
        // Expands this section in the parent and then scrolls or reveals the detailed translation
        // panel.
        expandableParent.setExpanded(expandKey, true, true);
        com.nordedex.components.ComponentVisibility.reveal(translationOptions.getPanel());
    }

    public boolean isTranslationOnAllSequences() {
        // True for non-alignment views, where the combo is null, or when the combo is set to All
        // Sequences.
        return translationOnOption == null || translationOnOption.getValue().equals(ALL_SEQUENCES);
    }

    public void refreshTranslationOptions() {
        translationOptions.repaintColorOptions();
    }

    public void afterLoad() {

    }

    public void updateTranslationOptions() {
        translationOptions.onTranslationChanged();
    }

    public Options.OptionValue getTranslationOnValue() {
        // Reads relativeToOption from the detailed translation options, not translationOnOption.
        return (Options.OptionValue)translationOptions.relativeToOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption)translationOptions.geneticCodeOption.getValue()).getGeneticCode();
    }

    public SequenceViewerTranslationFrameOption getTranslationFrame() {
         return (SequenceViewerTranslationFrameOption)translationOptions.frameOption.getValue();
    }

    public void setTranslationFrame(SequenceViewerTranslationFrameOption translationFrame) {
        translationOptions.frameOption.setValue(translationFrame);
    }

    public Options.OptionValue getTranslationMode() {
        // Returns the REFERENCE_VALUE constant whatever the current settings are.
        return translationOptions.REFERENCE_VALUE;
    }

    public void resetTranslationState() {
        translationOptions.colorOptions.reset();
    }

    public Element getTranslationXml() {
        // Translation settings are saved under the name "translation" only when the holder is
        // visible; otherwise the result is null.
        if(translationHolder.isVisible()) {
            return translationOptions.valuesToXML(Geneious.getMajorVersion(), "translation", true);
        }
        return null;        
    }


    public void setTranslationXml(Element element) {
        // Works on a clone so the caller's element is unchanged. The first child whose name
        // attribute is "geneticCode" is removed, so the current genetic code is kept while the
        // other translation settings load. A missing "translation" child leaves everything as it
        // is.
        Element translation = element.getChild("translation");
        if(translation != null) {
            Element filtered = (Element)translation.clone();
            // remove genetic code from saved values
            for(Element child : (List<Element>)filtered.getChildren()) {
                if("geneticCode".equals(child.getAttributeValue("name"))) {
                    filtered.removeContent(child);
                    break;
                }
            }


            translationOptions.valuesFromXML(filtered);

        }

    }

    /**
     * Holds 0 until the tracker first reports a best frame.
     */
    private int bestFrame = 0;

    public int getBestFrame() {
        return bestFrame;
    }

    /**
     * The tracker's callback logs the new best frame and stores it in bestFrame, which
     * getBestFrame returns.
     */
    private TranslationFrameTracker bestFrameTracker = new TranslationFrameTracker(new TranslationFrameTracker.TranslationFrameListener() {
        public void bestFrameChanged(int bestFrame) {
            DebugLog.debug("bestFrame=" + bestFrame);
            SequenceViewDisplayOptions.this.bestFrame = bestFrame;
        }
    });

    
}
