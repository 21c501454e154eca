/*
 * Builds the option panel for sending construct designs: a set-name field, a warning row shown
 * when any selected document already carries the metadata note, a checkbox with an inline help
 * button that controls the predicted-product child options, and a strict-fragment-checking flag.
 * Subclasses pass in the documents and the two auto-detection flags, which go straight to the
 * child options. The getters read the current values. computeSelectedIntervals and getGeneticCode
 * consult the child options only while the checkbox is ticked and return null otherwise, so
 * callers must handle null whenever predicted products are off.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.predictedproducts.ExtractedRegions;
import com.nordedex.plugins.luma.predictedproducts.PredictedProductOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.JComponent;

import jebl.evolution.sequences.GeneticCode;

public abstract class AbstractSendConstructDesignsOptions extends Options {
    private static final String SUBMIT_PREDICTED_PRODUCTS_HELP = """
            <html>Submit the DNA regions that will translate to the expected amino acid products of the<br>\
            constructs being sent. The translations will be sent to Luma and used to link constructs<br>\
            to proteins.<br><br>\
            The resulting translations must be 100% identical to registered chains for this<br>\
            link to be established.</html>""";
    private final CheckBoxWithHelpOption submitPredictedProductOption;
    private final BooleanOption strictCheckingOfFragments;
    private final PredictedProductOptions submitPredictedProductOptions;

    /**
     * The documents are scanned for existing metadata and are also handed to
     * PredictedProductOptions. The two booleans are not used here and only shape that child's
     * defaults.
     */
    public AbstractSendConstructDesignsOptions(
            AnnotatedPluginDocument[] documents,
            boolean defaultToAutoDetectProducts,
            boolean disableAutodetectStrategyIfNoAnnotations
    ) throws DocumentOperationException {
        super(AbstractSendConstructDesignsOptions.class);

        LumaOptionsUtils.addSetNameOption(this);

        // Collects each document whose notes include the metadata note. Afterwards only whether
        // this list is empty matters, because it decides whether the re-submission warning shows.
        final List<AnnotatedPluginDocument> documentsWithMetadata = new ArrayList<>();
        for(AnnotatedPluginDocument annDoc : documents) {
            final DocumentNote note = annDoc.getDocumentNotes(false).getNote("dotmaticsLuma");
            if(note != null) {
                documentsWithMetadata.add(annDoc);
            }
        }
        
        // The warning label and its help button share one horizontal row inside a separate Options
        // object, so a single setVisible call can hide the whole row.
        final Options labelHolder = new Options(AbstractSendConstructDesignsOptions.class);
        labelHolder.beginAlignHorizontally("", false);
        labelHolder.addLabelWithIcon(
                "Some sequences already have Luma meta-data", StandardIcons.warning.getIcons()
        );
        labelHolder.addHelpButton(
                "Re-submission help",
                "<html>All constructs in your set will be submitted and assigned new Luma IDs even if "
                        + "they have been submitted previously.<br><br></html>"
        );
        labelHolder.endAlignHorizontally();

        addChildOptions("label", null, null, labelHolder);
        // Visibility is set after the child is added. When no document was previously submitted,
        // the warning stays hidden.
        labelHolder.setVisible(!documentsWithMetadata.isEmpty());


        // The checkbox defaults to unticked, so predicted products are skipped unless the user
        // opts in.
        submitPredictedProductOption = addCustomOption(
                new CheckBoxWithHelpOption(
                        "submitPredictedTranslation",
                        "Submit predicted product(s)",
                        /* default value = */false,
                        "Submit predicted product(s)",
                        SUBMIT_PREDICTED_PRODUCTS_HELP
                )
        );

        submitPredictedProductOptions = new PredictedProductOptions(
                documents,
                defaultToAutoDetectProducts,
                disableAutodetectStrategyIfNoAnnotations
        );

        addChildOptions(
                "submitPredictedTranslations",
                "",
                "",
                submitPredictedProductOptions
        );

        // Ties the predicted-product panel to this checkbox, so its settings follow the checkbox's
        // state.
        submitPredictedProductOption.addChildOptionsDependent(submitPredictedProductOptions, true, true);

        strictCheckingOfFragments = addBooleanOption("strictCheckingOfFragments", "Enable strict checking of fragments", false);
        // This option is hidden unless developer tools are enabled. Its default is false, so users
        // who cannot see it get non-strict checking.
        strictCheckingOfFragments.setHidden(!PrivateApiUtilities.showDevOnlyTools());
    }

    /**
     * Returns null when the checkbox is unticked. Otherwise it passes region selection for the
     * given documents to the predicted-product options. The array is first turned into an
     * unmodifiable list because getResults takes a List.
     */
    @Nullable
    ExtractedRegions computeSelectedIntervals(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = Arrays.stream(documents).toList();
        if(!isSubmitPredictedProduct()) {
            return null;
        }
        return submitPredictedProductOptions.getResults(docs);
    }

    /**
     * Reads the option stored under the key "name", which LumaOptionsUtils.addSetNameOption is
     * expected to register, so the two keys must match.
     */
    public String getSetName() {
        return getValueAsString("name");
    }

    public boolean isSubmitPredictedProduct() {
        return submitPredictedProductOption.getValue();
    }

    public boolean isStrictCheckingOfFragments() {
        return strictCheckingOfFragments.getValue();
    }

    /**
     * Returns null while predicted products are off, even if a genetic code was chosen in the
     * child options.
     */
    @Nullable
    public GeneticCode getGeneticCode() {
        if(!isSubmitPredictedProduct()) {
            return null;
        }
        return submitPredictedProductOptions.getGeneticCode();
    }

    /**
     * A boolean option whose component is a checkbox followed by a help button in one horizontal
     * box, so the help sits beside the checkbox rather than on its own row.
     */
    private static class CheckBoxWithHelpOption extends Option<Boolean, JComponent> {
        private final String helpTitle;
        private final String helpMessage;
        private GCheckBox checkBox;
        /**
         * Raised while the option value and the checkbox are being synchronised, so a change
         * coming from one side is not echoed back through the other.
         */
        private boolean updatingComponent = false;

        CheckBoxWithHelpOption(String name, String label, boolean defaultValue, String helpTitle, String helpMessage) {
            super(name, label, defaultValue);
            this.helpTitle = helpTitle;
            this.helpMessage = helpMessage;
        }

        /**
         * Returns null instead of a label, because createComponent draws the label text on the
         * checkbox itself.
         */
        public String getDisplayedLabel() {
            return null;
        }

        @Override
        public Boolean getValueFromString(String stringValue) {
            // Any string other than "true", in any letter case, reads as false, and so does null.
            return Boolean.valueOf(stringValue);
        }

        public String getPossibleValues() {
            return "'" + Boolean.TRUE + "' or '" + Boolean.FALSE + "'";
        }

        /**
         * checkBox is assigned only here, so setValueOnComponent does nothing until the component
         * exists.
         */
        protected JComponent createComponent() {
            checkBox = new GCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.setSelected(getValue());
            checkBox.addItemListener(e -> {
                if (updatingComponent) {
                    return;
                }
                updatingComponent = true;
                // Stores the new state in the option. The guard makes the listener ignore any item
                // event fired while this value is being stored.
                setValue(checkBox.isSelected(), true);
                updatingComponent = false;
            });

            Box box = Box.createHorizontalBox();
            box.setOpaque(false);

            box.add(checkBox);
            box.add(Box.createHorizontalStrut(2));
            box.add(GuiUtilities.createHelpButton(helpTitle, helpMessage));

            return box;
        }

        @Override
        protected void setValueOnComponent(JComponent component, Boolean value) {
            if (checkBox != null) {
                // Raising the guard makes the listener ignore the item event that setSelected
                // fires, so a programmatic update is not stored again as if the user had made it.
                updatingComponent = true;
                checkBox.setSelected(value);
                updatingComponent = false;
            }
        }
    }
}
