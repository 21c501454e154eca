/*
 * Builds the Design with Existing page: a radio choice between designing a partner for one
 * existing primer and designing a probe for an existing forward/reverse pair. Each choice is
 * linked to its own indented sub-page of document selectors. The DesigningFor enum ties each radio
 * value to its key and to the Primer3 settings that say which oligos to pick. Getters return the
 * first document picked in a selector, or null when the selector is disabled or empty.
 * getPrimer3Tags maps the current radio value back through the enum.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.JPanel;

public class DesignWithExistingOptions extends OptionsWithCitation {
    public static final String DESIGNING_FOR_KEY = "designingForOption";

    /**
     * Package-visible so DesignTaskOptions can read the designing-for choice and include this
     * option in its visible options list.
     */
    final RadioOption<OptionValue> designingForOption;

    /**
     * Not final because they are assigned inside the anonymous Options initializers in the
     * constructor, and Java does not let an inner class assign a final field of the enclosing
     * class.
     */
    private DocumentSelectionOption existingPrimer;
    private DocumentSelectionOption existingPairLeft;
    private DocumentSelectionOption existingPairRight;

    public DesignWithExistingOptions() {
        // Order matters: index 0 (partner for existing) is the default and is tied to the
        // single-primer sub-page, while index 1 (probe for pair) is tied to the pair sub-page.
        OptionValue[] designingForValues = new OptionValue[] {DesigningFor.PARTNER_FOR_EXISTING.toOptionValue(), DesigningFor.PROBE_FOR_PAIR.toOptionValue()};
        designingForOption = this.addRadioOption(DESIGNING_FOR_KEY, "", designingForValues, designingForValues[0], Options.Alignment.VERTICAL_ALIGN);
        // The anonymous instance initializer runs during this constructor, so existingPrimer is
        // set before createPanel or addDependent can use it.
        Options existingPrimerOptions = new Options(this.getClass()) {
            {
                existingPrimer = this.addPrimerSelectionOption(EXISTING_PRIMER_KEY, "Existing:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<Class<? extends AnnotatedPluginDocument>>emptyList());
            }

            @Override
            protected JPanel createPanel() {
                JPanel mainPanel = new JPanel();
                Box horizontal = Box.createHorizontalBox();

                // The 50-pixel strut indents the selector horizontally within its panel.
                horizontal.add(Box.createHorizontalStrut(50));
                horizontal.add(existingPrimer.getComponent());
                mainPanel.add(horizontal);
                return mainPanel;
            }
        };
        this.addChildOptions("existingPrimerOptions", "", "", existingPrimerOptions);
        // Links the single-primer sub-page to the partner-for-existing value. The pair sub-page is
        // linked to the probe value the same way below.
        designingForOption.addDependent(designingForValues[0], existingPrimerOptions, true);

        Options existingPairOptions = new Options(this.getClass()) {
            {
                // Both selectors start empty and have an empty document-type list.
                existingPairLeft = this.addPrimerSelectionOption(EXISTING_PAIR_LEFT_KEY, "Forward:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<Class<? extends AnnotatedPluginDocument>>emptyList());
                existingPairRight = this.addPrimerSelectionOption(EXISTING_PAIR_RIGHT_KEY, "Reverse:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<Class<? extends AnnotatedPluginDocument>>emptyList());
            }

            @Override
            protected JPanel createPanel() {
                JPanel mainPanel = new JPanel();
                Box horizontal = Box.createHorizontalBox();
                horizontal.add(Box.createHorizontalStrut(50));
                Box vertical = Box.createVerticalBox();
                vertical.add(existingPairLeft.getComponent());
                vertical.add(existingPairRight.getComponent());
                horizontal.add(vertical);
                mainPanel.add(horizontal);
                return mainPanel;
            }
        };
        this.addChildOptions("existingPairOptions", "", "", existingPairOptions);
        designingForOption.addDependent(designingForValues[1], existingPairOptions, true);
    }

    private static final String EXISTING_PRIMER_KEY = "existingPrimerOption";
    private static final String EXISTING_PAIR_LEFT_KEY = "existingPairLeftOption";
    private static final String EXISTING_PAIR_RIGHT_KEY = "existingPairRightOption";

    @Nullable
    public AnnotatedPluginDocument getExistingPrimer() {
        return getSelectedDocument(this.existingPrimer);
    }

    @Nullable
    public AnnotatedPluginDocument getExistingPairLeft() {
        return getSelectedDocument(this.existingPairLeft);
    }

    @Nullable
    public AnnotatedPluginDocument getExistingPairRight() {
        return getSelectedDocument(this.existingPairRight);
    }

    /**
     * Shared by the three getters. A disabled selector yields null even if it still holds
     * documents, and when several documents are chosen only the first is returned.
     */
    @Nullable
    private AnnotatedPluginDocument getSelectedDocument(DocumentSelectionOption option) {
        if(!option.isEnabled()) {
            return null;
        }
        List<AnnotatedPluginDocument> docs = option.getDocuments();
        return docs.isEmpty() ? null : docs.get(0);
    }

    public void setDesigningFor(DesigningFor design){
        designingForOption.setValueFromString(design.getOptionKey());
    }

    /**
     * Matches the radio value's name against each constant's key. A value with no matching
     * constant throws IllegalStateException.
     */
    public DesigningFor getDesigningFor(){
        for (DesigningFor designing : DesigningFor.values()) {
            if(designingForOption.getValue().getName().equals(designing.getOptionKey())) {
                return designing;
            }
        }
        throw new IllegalStateException("Unknown label for designing for option: " + designingForOption.getValue().getName());
    }

    /**
     * Wraps the single document as the selector's value, replacing any earlier selection.
     */
    public void setExistingPrimer(AnnotatedPluginDocument document) {
        existingPrimer.setValue(new DocumentSelectionOption.FolderOrDocuments(document));
    }

    public void setExistingPairLeft(AnnotatedPluginDocument document) {
        existingPairLeft.setValue(new DocumentSelectionOption.FolderOrDocuments(document));
    }

    public void setExistingPairRight(AnnotatedPluginDocument document) {
        existingPairRight.setValue(new DocumentSelectionOption.FolderOrDocuments(document));
    }

    /**
     * Taken from the enum, so these public keys are the same strings used for the radio values.
     */
    public static final String PARTNER_FOR_EXISTING_KEY = DesigningFor.PARTNER_FOR_EXISTING.getOptionKey();
    public static final String PROBE_FOR_PAIR_KEY = DesigningFor.PROBE_FOR_PAIR.getOptionKey();

    /**
     * Each constant carries its radio value key, its label text, and the Primer3 pick flags for
     * that mode.
     */
    public enum DesigningFor {
        PARTNER_FOR_EXISTING("partnerForExisting", "Design a primer to match an existing one") {
            @Override
            public Primer3Settings getwhatToPickTags() {
                // A new settings object is built on each call, with left and right primers picked
                // but no internal oligo.
                Primer3Settings settings = new Primer3Settings();
                settings.set(Primer3Tags.PICK_LEFT_PRIMER, true);
                settings.set(Primer3Tags.PICK_RIGHT_PRIMER, true);
                settings.set(Primer3Tags.PICK_INTERNAL_OLIGO, false);
                return settings;
            }
        },
        PROBE_FOR_PAIR("probeForPair", "Design a probe for a pair of primers") {
            @Override
            public Primer3Settings getwhatToPickTags() {
                // Same as the partner mode, except that the internal oligo (the probe) is also
                // picked.
                Primer3Settings settings = new Primer3Settings();
                settings.set(Primer3Tags.PICK_LEFT_PRIMER, true);
                settings.set(Primer3Tags.PICK_RIGHT_PRIMER, true);
                settings.set(Primer3Tags.PICK_INTERNAL_OLIGO, true);
                return settings;
            }
        };

        private final String optionValueKey;
        private final String description;

        DesigningFor(String optionValueKey, String description){
            this.optionValueKey = optionValueKey;
            this.description = description;
        }

        public OptionValue toOptionValue() {
            return new OptionValue(optionValueKey, description);
        }

        public String getOptionKey(){
            return optionValueKey;
        }

        public abstract Primer3Settings getwhatToPickTags();
    }

    /**
     * Throws IllegalStateException if the radio value matches no constant.
     */
    public Primer3Settings getPrimer3Tags(){
        return getDesigningFor().getwhatToPickTags();
    }
}
