/*
 * Builds the Design with Existing page: a vertical radio option chooses between the two
 * DesigningFor modes, and each mode owns a child group of document selection options (one existing
 * primer, or a forward and reverse pair) registered as a dependent of that mode's radio value. The
 * document getters return a selection only while its option is enabled and return just the first
 * selected document. getPrimer3Settings turns the chosen mode into the Primer3 pick flags.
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

    /**
     * These fields are assigned inside the instance initializers of the anonymous child groups in
     * the constructor, so they cannot be final.
     */
    private DocumentSelectionOption primerOption;
    private DocumentSelectionOption pairLeftOption;
    private DocumentSelectionOption pairRightOption;
    public static final String DESIGNING_FOR_KEY = "designingForOption";
    final RadioOption<OptionValue> designingForOption;
    private static final String EXISTING_PRIMER_KEY = "existingPrimerOption";
    private static final String EXISTING_PAIR_LEFT_KEY = "existingPairLeftOption";
    private static final String EXISTING_PAIR_RIGHT_KEY = "existingPairRightOption";

    public DesignWithExistingOptions() {
        super();
        
        // Array order matters: element 0 is the default selection and carries the partner group,
        // while element 1 carries the pair group.
        OptionValue[] designingForValues = new OptionValue[]{DesigningFor.PARTNER_FOR_EXISTING.toOptionValue(), DesigningFor.PROBE_FOR_PAIR.toOptionValue()};
        designingForOption = addRadioOption(
                DESIGNING_FOR_KEY,
                "",
                designingForValues,
                designingForValues[0],
                Alignment.VERTICAL_ALIGN
        );

        // Anonymous Options subclass: its initializer creates the single primer selector, and
        // createPanel indents that selector with a 50-pixel horizontal strut.
        Options partnerPrimerOptions = new Options(this.getClass()) {
            {
                primerOption = addPrimerSelectionOption(EXISTING_PRIMER_KEY, "Existing:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.emptyList());
            }

            @Override
            protected JPanel createPanel() {
                JPanel panel = new JPanel();
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(50));
                box.add(primerOption.getComponent());
                panel.add(box);

                return panel;
            }
        };
        addChildOptions("existingPrimerOptions", "", "", partnerPrimerOptions);
        // Links the partner group to the first radio value.
        designingForOption.addDependent(designingForValues[0], partnerPrimerOptions, true);

        // Same pattern as above, but with forward and reverse selectors stacked vertically under
        // the same 50-pixel indent.
        Options pairOptions = new Options(this.getClass()) {
            {
                pairLeftOption = addPrimerSelectionOption(EXISTING_PAIR_LEFT_KEY, "Forward:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.emptyList());
                pairRightOption = addPrimerSelectionOption(EXISTING_PAIR_RIGHT_KEY, "Reverse:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.emptyList());
            }

            @Override
            protected JPanel createPanel() {
                JPanel panel = new JPanel();
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(50));
                Box leftAndRight = Box.createVerticalBox();
                leftAndRight.add(pairLeftOption.getComponent());
                leftAndRight.add(pairRightOption.getComponent());
                box.add(leftAndRight);
                panel.add(box);

                return panel;
            }
        };
        addChildOptions("existingPairOptions", "", "", pairOptions);
        // Links the pair group to the second radio value.
        designingForOption.addDependent(designingForValues[1], pairOptions, true);
    }

    /**
     * Returns the primer that the user selected for designing a partner to.
     * Returns null if the user has not selected to design a partner for an existing primer.
     */
    @Nullable
    public AnnotatedPluginDocument getExistingPrimer() {
        return getDocumentFrom(primerOption);
    }

    /**
     * Returns the left of the primer pair that the user selected for designing a probe to.
     * Returns null if the user has not selected to design a probe to an existing primer pair.
     */
    @Nullable
    public AnnotatedPluginDocument getExistingPairLeft() {
        return getDocumentFrom(pairLeftOption);
    }

    /**
     * Returns the right of the primer pair that the user selected for designing a probe to.
     * Returns null if the user has not selected to design a probe to an existing primer pair.
     */
    @Nullable
    public AnnotatedPluginDocument getExistingPairRight() {
        return getDocumentFrom(pairRightOption);
    }

    @Nullable
    private AnnotatedPluginDocument getDocumentFrom(DocumentSelectionOption option) {
        // A disabled selector yields null even if it still holds documents; otherwise only the
        // first selected document is returned, or null when none is selected.
        if(!option.isEnabled()) {
            return null;
        }
        List<AnnotatedPluginDocument> documents = option.getDocuments();
        return documents.isEmpty() ? null : documents.get(0);
    }

    public void setDesigningFor(DesigningFor df) {
        // Selection is made by the enum's key string, which must match the name of one of the
        // radio values built in the constructor.
        designingForOption.setValueFromString(df.getOptionKey());
    }

    public DesigningFor getDesigningFor() {
        // Matches the radio value's name against each constant's key; a name matching none throws
        // IllegalStateException instead of returning null.
        for(DesigningFor df : DesigningFor.values()) {
            if(designingForOption.getValue().getName().equals(df.getOptionKey())) {
                return df;
            }
        }
        throw new IllegalStateException("Unknown label for designing for option: " + designingForOption.getValue().getName());
    }

    public void setExistingPrimer(AnnotatedPluginDocument doc) {
        // Replaces any earlier selection with a selection holding only this document.
        primerOption.setValue(new DocumentSelectionOption.FolderOrDocuments(doc));
    }

    public void setExistingPairLeft(AnnotatedPluginDocument doc) {
        pairLeftOption.setValue(new DocumentSelectionOption.FolderOrDocuments(doc));
    }

    public void setExistingPairRight(AnnotatedPluginDocument doc) {
        pairRightOption.setValue(new DocumentSelectionOption.FolderOrDocuments(doc));
    }

    public Primer3Settings getPrimer3Settings() {
        // Builds a fresh settings object on each call from whichever mode is currently selected.
        return getDesigningFor().getwhatToPickTags();
    }

    /**
     * Each constant carries the key used as its radio value name, the label shown to the user, and
     * its own Primer3 pick flags.
     */
    public enum DesigningFor {
        PARTNER_FOR_EXISTING("partnerForExisting", "Design a primer to match an existing one") {
            @Override
            public Primer3Settings getwhatToPickTags() {
                Primer3Settings tags = new Primer3Settings();
                // Both modes pick left and right primers; they differ only in PICK_INTERNAL_OLIGO,
                // which is true for PROBE_FOR_PAIR.
                tags.set(Primer3Tags.PICK_LEFT_PRIMER, true);
                tags.set(Primer3Tags.PICK_RIGHT_PRIMER, true);
                tags.set(Primer3Tags.PICK_INTERNAL_OLIGO, false);
                return tags;
            }
        },
        PROBE_FOR_PAIR("probeForPair", "Design a probe for a pair of primers") {
            @Override
            public Primer3Settings getwhatToPickTags() {
                Primer3Settings tags = new Primer3Settings();
                tags.set(Primer3Tags.PICK_LEFT_PRIMER, true);
                tags.set(Primer3Tags.PICK_RIGHT_PRIMER, true);
                tags.set(Primer3Tags.PICK_INTERNAL_OLIGO, true);
                return tags;
            }
        };


        private final String optionValueKey;
        private final String description;

        DesigningFor(String optionValueKey, String description) {
            this.optionValueKey = optionValueKey;
            this.description = description;
        }

        /**
         * Creates a new OptionValue on each call, using the key as its name and the description as
         * its label.
         */
        public OptionValue toOptionValue() {
            return new OptionValue(optionValueKey, description);
        }

        public String getOptionKey() {
            return optionValueKey;
        }

        public abstract Primer3Settings getwhatToPickTags();

    }

    /**
     * These constants are declared after the enum so they can expose its keys.
     */
    public static final String PARTNER_OPTION_KEY = DesigningFor.PARTNER_FOR_EXISTING.getOptionKey();
    public static final String PROBE_OPTION_KEY = DesigningFor.PROBE_FOR_PAIR.getOptionKey();
}
