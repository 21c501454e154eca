/*
 * Builds the sequence viewer's display controls. Consensus and highlighting groups are attached
 * first, then a holder options object carries the nucleotide, complement and translation
 * checkboxes, an "on" combo box for alignments, and the translation sub-options. Listeners on
 * these controls refresh the properties options and call onOptionsChanged. The translation
 * checkbox also updates annotations and re-checks whether the translation sub-options are enabled.
 * createPanel lays the same option components out in one compact panel, and the accessors pass
 * queries such as genetic code and frame through to the translation options. toXml and setFromXml
 * save and restore only the translation sub-options.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.PanelUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.BestFrameTracker;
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
    /**
     * Set by setExpandedTarget and read by expandTranslation; both fields stay null until
     * setExpandedTarget has been called.
     */
    private AbstractExpandableOptions expandableOptions;
    private String expandableKey;

    public final BooleanOption complementOption;
    public final BooleanOption translationOption;

    /**
     * Last frame reported by the tracker's listener, returned by getBestFrame; it stays 0 until
     * the first callback.
     */
    private int bestFrame = 0;
    private BestFrameTracker bestFrameTracker = new BestFrameTracker(new BestFrameTracker.FrameListener() {
        public void onBestFrameChanged(int bestFrame) {
            DebugLog.log("bestFrame=" + bestFrame);
            SequenceViewDisplayOptions.this.bestFrame = bestFrame;
        }
    });

    public final SequenceViewerTranslationOptions translationOptions;
    public final BooleanOption nucleotidesOption;

    private final Options.ComboBoxOption<OptionValue> translationOnOption;

    /**
     * Choices for the "on" combo box; isAllSequencesSelected compares the selected value against
     * allSequencesValue.
     */
    private static final OptionValue consensusAndReferenceValue = new OptionValue("consensusAndReference", "Consensus & Reference"),
            consensusValue = new OptionValue("consensus", "Consensus"),
            allSequencesValue = new OptionValue("allSequences", "All Sequences");
    /**
     * Separate options object grouping nucleotides, complement, translation and the translation
     * sub-options, so the whole group can be hidden and disabled with one call for protein data;
     * toXml also checks its visibility.
     */
    final Options translationHolderOptions;

    /**
     * Inner panel that createPanel fills with the nucleotide, complement and translation rows
     * before nesting it in the returned panel.
     */
    OptionsPanel optionsPanel = new OptionsPanel(false, false);

    SequenceViewDisplayOptions(final SequenceViewerDescriptor info,
                               SequenceViewerManager manager,
                               final SequenceViewerPropertiesOptions propertiesOptions,
                               SequenceViewerLayoutOptions layoutOptions,
                               SequenceViewerConsensusOptions consensusOptions,
                               SequenceViewerHighlightingOptions highlightingOptions) {
        super(info, manager);

        // Consensus and highlighting only apply to alignments, so both are hidden for other
        // documents.
        consensusOptions.setVisible(info.alignment);
        highlightingOptions.setVisible(info.alignment);
        // Compact layout adds the two groups as plain child options; otherwise they become
        // collapsible sections.
        if (GuiUtils.useCompactLayout()) {
            addChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensusOptions, false);
            addChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlightingOptions, false);
        }
        else {
            addCollapsibleChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensusOptions, false, false);
            addCollapsibleChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlightingOptions, false, false);
        }

        translationHolderOptions = new AbstractSequenceViewerOptions(info, manager);
        
        nucleotidesOption = translationHolderOptions.addBooleanOption("showNucleotides", "Nucleotides", true);
        // Sets the value reported while the option is disabled to false, so protein views, where
        // it is disabled, read false.
        nucleotidesOption.setDisabledValue(false);
        nucleotidesOption.setEnabled(!info.protein);
        nucleotidesOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {                          
                propertiesOptions.refreshProperties();
                onOptionsChanged();
            }
        });

        complementOption = translationHolderOptions.addBooleanOption("showComplement", "Complement", false);
        complementOption.setDisabledValue(false);
        complementOption.setEnabled(!info.protein);
        complementOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                propertiesOptions.refreshProperties();
                onOptionsChanged();
            }
        });
        // Complement follows the nucleotides checkbox: it is enabled only while nucleotides is
        // checked.
        nucleotidesOption.addDependent(complementOption, true);

        translationOption = translationHolderOptions.addBooleanOption("showTranslation", "Translation", false);
        translationOption.setDisabledValue(false);
        translationOption.setEnabled(!info.protein);
        translationOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Toggling translation updates annotations and refreshes properties, then
                // re-evaluates whether the translation sub-options are enabled, and only then
                // notifies listeners.
                SequenceViewDisplayOptions.this.manager.annotations.update();
                propertiesOptions.refreshProperties();
                
                updateTranslationEnabled();
                onOptionsChanged();
            }
        });

        // The "on" choice exists only for alignments; for other documents translationOnOption is
        // null, and isAllSequencesSelected treats that as all sequences.
        if (info.alignment) {
            // The first entry is "Consensus & Reference" when the alignment has a reference and
            // "Consensus" otherwise; the second entry is always "All Sequences".
            List<OptionValue> possibleValues = Arrays.asList(info.reference ? consensusAndReferenceValue : consensusValue, allSequencesValue);
            Options.OptionValue defaultTranslationOption = possibleValues.get(0);
            // For example, a contig of 3 sequences keeps possibleValues.get(0), while a contig of
            // 2 or a non-contig alignment of 10 starts on All Sequences.
            if(!info.contig || info.sequenceCount <= 2) {
                defaultTranslationOption = allSequencesValue; // only a contig of more than 2 sequences defaults to the reference/consensus
            }
        translationOnOption = translationHolderOptions.addComboBoxOption("showTranslationOn", "on",
                possibleValues, defaultTranslationOption);
        // The combo box is enabled only while translation is checked.
        translationOption.addDependent(translationOnOption, true);
        translationOnOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                    onOptionsChanged();
            }
        });
        } else {
            translationOnOption = null;
        }

        translationOptions = new SequenceViewerTranslationOptions(info, this.manager);
        translationHolderOptions.addChildOptions("translation", null, null, translationOptions, false);

        // Protein data hides and disables the whole group, and toXml then returns null.
        translationHolderOptions.setVisible(!info.protein);
        translationHolderOptions.setEnabled(!info.protein);

        if (GuiUtils.useCompactLayout()) {
            addChildOptions("translationHolder", null, null, translationHolderOptions, false);
        }
        else {
            addCollapsibleChildOptions("translationHolder", "<html><b>Complement & Translation</b></html>", null, translationHolderOptions,false, false);
        }

        // Sets the initial enabled state of the translation sub-options; later changes come
        // through the translation checkbox listener.
        updateTranslationEnabled();
        propertiesOptions.setDisplayOptions(this);
    }

    /**
     * For non-nucleotide data this always returns true; for nucleotide data it follows the
     * checkbox.
     */
    public boolean shouldShowNucleotides() {
        return !manager.isNucleotide() || nucleotidesOption.getValue();
    }

    /**
     * Nucleotide data defers to shouldShowNucleotides; other data reads the numbering controls'
     * showAll option instead.
     */
    public boolean isNucleotideVisible() {
        if(manager.isNucleotide()) {
            return shouldShowNucleotides();
        }
        else {
            return manager.controls.numbering.showAll.getValue();
        }
    }

    protected JPanel createPanel() {
        // A dedicated annotations viewer gets an empty panel, so none of these controls are shown
        // there.
        if(manager.isDedicatedAnnotationsViewer()) {
            return new JPanel();
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3, 0, 0, 0));
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);
        
        // The preferred height of a default JSpinner is used as a common row height for every
        // checkbox placed below.
        final int HEIGHT = new JSpinner().getPreferredSize().height;
        
        SequenceViewerConsensusOptions consensusOptions = manager.controls.consensusOptions;
        if(consensusOptions.isVisible()) {
            JCheckBox cb = (JCheckBox)consensusOptions.visibilityOption.getComponent();
            cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, HEIGHT));
            panel.addSpanningComponent(consensusOptions.getPanel());
        }
        SequenceViewerHighlightingOptions highlightingOptions = manager.controls.highlightingOptions;
        if(highlightingOptions.isVisible() && !GuiUtils.useCompactLayout()) {
            // Consensus and highlighting visibility were both set from info.alignment in the
            // constructor, so visible highlighting implies visible consensus.
            assert consensusOptions.isVisible();
            JCheckBox cb = (JCheckBox)highlightingOptions.highlightingOption.getComponent();
            cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, HEIGHT));
            panel.addDivider();
            panel.addSpanningComponent(highlightingOptions.getPanel());
        }
        
        if(translationHolderOptions.isVisible()) {
            JCheckBox nt = (JCheckBox)nucleotidesOption.getComponent();
            nt.setFont(nt.getFont().deriveFont(Font.BOLD));
            nt.setPreferredSize(new Dimension(nt.getPreferredSize().width, HEIGHT));

            JCheckBox com = (JCheckBox)complementOption.getComponent();
            com.setFont(com.getFont().deriveFont(Font.BOLD));
            com.setPreferredSize(new Dimension(com.getPreferredSize().width, HEIGHT));

            JCheckBox trans = (JCheckBox)translationOption.getComponent();
            trans.setFont(trans.getFont().deriveFont(Font.BOLD));
            // Clearing the preferred size first makes getPreferredSize compute the natural width
            // again, rather than returning a size fixed by an earlier call.
            trans.setPreferredSize(null);
            trans.setPreferredSize(new Dimension(trans.getPreferredSize().width, HEIGHT));


            // A divider is added only when the highlighting section was added above, using the
            // same condition.
            if(highlightingOptions.isVisible() && !GuiUtils.useCompactLayout()) {
                panel.addDivider();
            }

            optionsPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
            optionsPanel.setVerticalSpacing(0, 0);
            optionsPanel.setHorizontallyCompact(true);

            optionsPanel.addSpanningComponent(nt);
            optionsPanel.addSpanningComponent(com);

            optionsPanel.addDivider();

            // Puts the translation checkbox on the left; for alignments, an "on " label and the
            // combo box fill the centre.
            GPanel checkBoxAndComboBoxPanel = new GPanel(new BorderLayout());
            checkBoxAndComboBoxPanel.add(trans, BorderLayout.WEST);
            if(translationOnOption != null) {
                JComboBox comboBox = (JComboBox)translationOnOption.getComponent();

                GPanel checkBoxAndLabelAndComboboxPanel = new GPanel(new BorderLayout());

                checkBoxAndLabelAndComboboxPanel.add(new GLabel("on "), BorderLayout.WEST);
                checkBoxAndLabelAndComboboxPanel.add(comboBox);

                checkBoxAndComboBoxPanel.add(checkBoxAndLabelAndComboboxPanel, BorderLayout.CENTER);
            }
            checkBoxAndComboBoxPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
            optionsPanel.addSpanningComponent(checkBoxAndComboBoxPanel);


            // Indents the translation sub-options 5 pixels on each side and draws them inside a
            // rounded border titled "Translation Options".
            JPanel translationOptionsPanel = new JPanel(new BorderLayout());
            translationOptionsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
            translationOptions.setHorizontallyCompact(true);
            JPanel trpanel = translationOptions.getPanel();
            trpanel.setBorder(new OptionsPanel.RoundedLineBorder("Translation Options", false));
            translationOptionsPanel.add(trpanel, BorderLayout.CENTER);

            optionsPanel.addSpanningComponent(translationOptionsPanel);


            panel.addSpanningComponent(optionsPanel);

        }

        
        return panel;
    }

    public void setExpandedTarget(AbstractExpandableOptions panelOptions, String name) {
        this.expandableOptions = panelOptions;
        this.expandableKey = name;

    }

    void updateTranslationEnabled() {
        // The translation sub-options stay enabled when translation is on, when custom colours
        // exist, or when the document is not an alignment. For example, an alignment with
        // translation off and no custom colours disables them.
        translationOptions.setEnabled((Boolean) this.translationOption.getValue() || manager.colors.hasCustomColors() || !manager.isAlignment());
    }

    public void expandTranslation() {
        // Needs setExpandedTarget to have been called first; otherwise expandableOptions is null
        // and this throws NullPointerException.
        expandableOptions.setExpanded(expandableKey, true, true);
        PanelUtilities.reveal(translationOptions.getPanel());
    }
    
    public boolean isAllSequencesSelected() {
        // A null combo box, which happens for non-alignments, counts as all sequences.
        return translationOnOption == null || translationOnOption.getValue().equals(allSequencesValue);
    }

    public int getBestFrame() {
        return bestFrame;
    }

    public void refreshTranslation() {
        translationOptions.refreshTranslation();
    }

    public void onLoad() {
        //nothing for now
    }

    public void resetTranslationOptions() {
        translationOptions.restoreGeneticCode();
    }

    public OptionValue getTranslationMode() {
        return translationOptions.relativeToOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return translationOptions.geneticCodeOption.getValue().getGeneticCode();
    }

    public SequenceViewerTranslationFrameOption getTranslationFrame() {
        return translationOptions.frameOption.getValue();
    }

    public void setTranslationFrame(SequenceViewerTranslationFrameOption frame) {
        translationOptions.frameOption.setValue(frame);
    }

    public OptionValue getTranslationSelection() {
        return translationOptions.relativeToReference;
    }

    public void updateTranslationFrames() {
        translationOptions.colorOptions.updateFrames();
    }

    public Element toXml() {
        if(translationHolderOptions.isVisible()) {
            // Saved under the element name "translation" together with the major version;
            // setFromXml looks for a child with the same name.
            return translationOptions.valuesToXML(Geneious.getMajorVersion(), "translation", true);
        }
        return null;
    }

    public void setFromXml(Element root) {
        Element translationElement = root.getChild("translation");
        if(translationElement != null) {
            // Works on a clone, so removing the genetic code entry leaves the caller's element
            // unchanged.
            translationElement = (Element)translationElement.clone();
            List<Element> children = translationElement.getChildren();
            // Only the first child whose name attribute is "geneticCode" is removed, so the
            // genetic code is not restored from saved XML while other translation values are.
            for(Element child : children) {
                if("geneticCode".equals(child.getAttributeValue("name"))) {
                    translationElement.removeContent(child);
                    break;
                }
            }
            translationOptions.valuesFromXML(translationElement);
        }
    }
}
