/*
 * Builds the display section of the sequence viewer options. Consensus and highlighting groups
 * appear only for alignments, and a holder groups the Nucleotides, Complement and Translation
 * checkboxes with the translation settings, all hidden and disabled for protein sequences.
 * Checkbox changes refresh the properties options and notify listeners. The translation checkbox
 * also invalidates the viewer's annotation types and recomputes whether translation settings are
 * enabled. Accessors expose the translation mode, genetic code and frame, and the translation
 * settings are written to and read from XML, leaving out the genetic code on restore. Simplified
 * interface mode adds groups as plain children instead of collapsible ones.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ScrollUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.translation.BestFrameTracker;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.InterfaceMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

public class SequenceViewDisplayOptions extends AbstractSequenceViewerOptions {

    public final Options.BooleanOption nucleotidesOption;
    /**
     * Set through setExpandableParent; revealTranslationOptions dereferences it, so that call must
     * come first.
     */
    private AbstractExpandableOptions expandableParent;
    private String expandableKey;
    public final BooleanOption complementOption;
    public final BooleanOption translationOption;
    public final SequenceViewerTranslationOptions translationOptions;
    /**
     * Parent of the three display checkboxes and the translation settings, shown and enabled only
     * for non-protein sequences.
     */
    final Options translationHolderOptions;
    /**
     * Created once with the object and filled by createPanel when the translation holder is
     * visible.
     */
    OptionsPanel displayPanel = new OptionsPanel(false, false);

    SequenceViewDisplayOptions(final OptionsContext context, SequenceViewer sequenceViewer, final SequenceViewerPropertiesOptions propertiesOptions, SequenceViewerLayoutOptions layoutOptions, SequenceViewerConsensusOptions consensusOptions, SequenceViewerHighlightingOptions highlightingOptions) {
        super(context, sequenceViewer);


        // Consensus and highlighting only apply to alignments, so both are hidden otherwise.
        consensusOptions.setVisible(context.isAlignment);
        highlightingOptions.setVisible(context.isAlignment);


        if(InterfaceMode.isSimplified()) {
            addChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensusOptions, false);
            addChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlightingOptions, false);
        }
        else {
            addCollapsibleChildOptions("consensus", "<html><b>Consensus</b></html>", null, consensusOptions, false, false);
            addCollapsibleChildOptions("highlighting", "<html><b>Highlighting</b></html>", null, highlightingOptions, false, false);
        }

        this.translationHolderOptions =  new AbstractSequenceViewerOptions(context, sequenceViewer);


        nucleotidesOption = translationHolderOptions.addBooleanOption("showNucleotides", "Nucleotides", true);
        nucleotidesOption.setDisabledValue(false);
        // Nucleotide display is disabled for protein sequences; the same rule is applied to the
        // complement and translation checkboxes.
        nucleotidesOption.setEnabled(!context.isProtein);
        nucleotidesOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                propertiesOptions.refresh();
                notifyChanged();
            }
        });

        complementOption = translationHolderOptions.addBooleanOption("showComplement", "Complement", false);
        complementOption.setDisabledValue(false);
        complementOption.setEnabled(!context.isProtein);
        complementOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                propertiesOptions.refresh();
                notifyChanged();
            }
        });
        // Makes the complement checkbox depend on the nucleotides checkbox.
        nucleotidesOption.addDependent(complementOption, true);

        translationOption = translationHolderOptions.addBooleanOption("showTranslation", "Translation", false);
        translationOption.setDisabledValue(false);
        translationOption.setEnabled(!context.isProtein);
        translationOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The annotation type list is invalidated before the properties refresh, and
                // translation enablement is recomputed before listeners hear of the change.
                SequenceViewDisplayOptions.this.sequenceViewer.annotationTypes.invalidate();
                propertiesOptions.refresh();
                updateTranslationEnabled();
                notifyChanged();
            }
        });

        translationOptions = new SequenceViewerTranslationOptions(context, this.sequenceViewer);

        translationHolderOptions.addChildOptions("translation", null, null, translationOptions, false);

        translationHolderOptions.setVisible(!context.isProtein);
        translationHolderOptions.setEnabled(!context.isProtein);

        if(InterfaceMode.isSimplified()) {
            addChildOptions("translationHolder", null, null, translationHolderOptions, false);
        }
        else {
            addCollapsibleChildOptions("translationHolder", "<html><b>Complement & Translation</b></html>", null, translationHolderOptions, false, false);
        }

        // Run once here so the translation settings' enabled state matches the starting checkbox
        // values before any change fires.
        updateTranslationEnabled();
        // Done last, once every option above exists, since the properties options then hold a
        // reference to this object.
        propertiesOptions.setDisplayOptions(this);
    }

    public boolean shouldShowNucleotides() {
        // Outside a nucleotide view this is always true; inside one it follows the Nucleotides
        // checkbox.
        return !sequenceViewer.isNucleotideView() || (Boolean)nucleotidesOption.getValue();
    }

    public boolean isSequenceShown() {
        // Nucleotide views use the Nucleotides checkbox; other views use the general show-sequence
        // option.
        if(sequenceViewer.isNucleotideView()) {
            return shouldShowNucleotides();
        }
        else {
            return((Boolean)sequenceViewer.viewerOptions.generalOptions.showSequenceOption.getValue());
        }
    }

    @Override
    protected JPanel createPanel() {
        // A disposed viewer gets an empty panel instead of one built from its options.
        if(sequenceViewer.isDisposed()) {
            return new JPanel();
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3, 0, 0, 0));
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);

        // A spinner's preferred height is used as the common row height, so checkboxes line up
        // with spinner rows in the same panel.
        final int buttonHeight = new JSpinner().getPreferredSize().height;

        SequenceViewerConsensusOptions consensusOptions = sequenceViewer.viewerOptions.consensusOptions;
        if(consensusOptions.isVisible()) {
            JCheckBox component = (JCheckBox) consensusOptions.enabledOption.getComponent();
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, buttonHeight));
            panel.addSpanningComponent(consensusOptions.getPanel());
        }

        SequenceViewerHighlightingOptions highlightingOptions = sequenceViewer.viewerOptions.highlightingOptions;
        if(highlightingOptions.isVisible() && !InterfaceMode.isSimplified()) {
            // Highlighting visibility and consensus visibility both come from context.isAlignment,
            // so highlighting being shown implies consensus is shown.
            assert consensusOptions.isVisible();

            JCheckBox component = (JCheckBox) highlightingOptions.enabledOption.getComponent();
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, buttonHeight));
            panel.addDivider();
            panel.addSpanningComponent(highlightingOptions.getPanel());
        }

        if(translationHolderOptions.isVisible()) {
            JCheckBox component = (JCheckBox) nucleotidesOption.getComponent();
            component.setFont(component.getFont().deriveFont(Font.BOLD));
            component.setPreferredSize(new Dimension(component.getPreferredSize().width, buttonHeight));

            JCheckBox component3 = (JCheckBox) complementOption.getComponent();
            component3.setFont(component3.getFont().deriveFont(Font.BOLD));
            component3.setPreferredSize(new Dimension(component3.getPreferredSize().width, buttonHeight));

            JCheckBox component2 = (JCheckBox) translationOption.getComponent();
            component2.setPreferredSize(new Dimension(component2.getPreferredSize().width, buttonHeight));
            component2.setFont(component2.getFont().deriveFont(Font.BOLD));

            // A divider goes between sections only when the highlighting section was added above.
            if(highlightingOptions.isVisible() && !InterfaceMode.isSimplified()) {
                panel.addDivider();
            }

            displayPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
            displayPanel.setVerticalSpacing(0, 0);
            displayPanel.setHorizontallyCompact(true);

            displayPanel.addSpanningComponent(component);
            displayPanel.addSpanningComponent(component3);
            displayPanel.addDivider();

            displayPanel.addSpanningComponent(component2);
            final JPanel itemsHolderPanel = new JPanel(new BorderLayout());
            // The translation settings are inset 5 pixels on each side inside a titled rounded
            // border.
            itemsHolderPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
            translationOptions.setHorizontallyCompact(true);
            final JPanel translationPanel = translationOptions.getPanel();
            translationPanel.setBorder(new OptionsPanel.RoundedLineBorder("Translation Options", false));
            itemsHolderPanel.add(translationPanel, BorderLayout.CENTER);

            displayPanel.addSpanningComponent(itemsHolderPanel);

            panel.addSpanningComponent(displayPanel);
        }

        return panel;
    }

    public void setExpandableParent(AbstractExpandableOptions expandableParent, String expandableKey) {
        this.expandableParent = expandableParent;
        this.expandableKey = expandableKey;
    }

    void updateTranslationEnabled() {
        // Translation settings are enabled when the Translation checkbox is on, when there are
        // translated annotations, or when the viewer has no sequences.
        translationOptions.setEnabled(((Boolean)translationOption.getValue()) || sequenceViewer.annotationOptions.hasTranslatedAnnotations() || !sequenceViewer.hasSequences());
    }

    public void revealTranslationOptions() {
        // Expands the stored parent section first, then scrolls so the translation settings panel
        // is in view.
        expandableParent.setExpanded(expandableKey, true, true);
        ScrollUtilities.scrollIntoView(translationOptions.getPanel());
    }

    /**
     * Written only by the frame tracker's listener below; 0 until the first frame change.
     */
    private int bestFrame = 0;
    public int getBestFrame() {
        return bestFrame;
    }

    private BestFrameTracker frameTracker =new BestFrameTracker(new BestFrameTracker.Listener() {
        @Override
        public void frameChanged(final int activeFrame) {
            DebugLog.log("bestFrame=" + activeFrame);
            bestFrame = activeFrame;
        }
    });

    public void expandTranslationOptions() {
        translationOptions.expand();
    }

    public void onAttached() {

    }

    public void refreshTranslationState() {
        translationOptions.refreshState();
    }

    public OptionValue getFrameOptionValue() {
        return (OptionValue)translationOptions.translationModeOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption)translationOptions.geneticCodeOption.getValue()).getGeneticCode();
    }

    public SequenceViewerTranslationFrameOption getTranslationFrame() {
        return (SequenceViewerTranslationFrameOption)translationOptions.frameOption.getValue();
    }

    public void setTranslationFrame(final SequenceViewerTranslationFrameOption frameOption) {
        translationOptions.frameOption.setValue(frameOption);
    }

    public OptionValue getTranslationOptionValue() {
        return translationOptions.defaultModeValue;
    }

    public void clearTranslationCache() {
        translationOptions.translationCache.clear();
    }

    public Element getTranslationXml() {
        // Returns null when the translation holder is hidden, as for protein sequences.
        if(translationHolderOptions.isVisible()) {
            return translationOptions.valuesToXML("translation");
        }
        return null;
    }

    public void setTranslationXml(final Element xml) {
        // Does nothing when there is no translation child. The child is cloned so removing the
        // genetic code entry leaves the caller's element unchanged, and only the first entry named
        // geneticCode is removed before the values are loaded.
        Element translationXml = xml.getChild("translation");
        if(translationXml!=null) {
            translationXml = (Element)translationXml.clone();
            // The genetic code is not restored from saved translation settings
            for (Object expandedElement : translationXml.getChildren()) {
                Element expandedElementTyped = (Element)expandedElement;
                if("geneticCode".equals(expandedElementTyped.getAttributeValue("name"))) {
                    translationXml.removeContent(expandedElementTyped);
                    break;
                }
            }

            translationOptions.valuesFromXML(translationXml);
        }
    }
}
