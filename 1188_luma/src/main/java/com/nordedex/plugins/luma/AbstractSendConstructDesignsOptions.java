/*
 * Builds the options panel for sending construct designs to Luma. The constructor adds the common
 * options first. It then adds a warning row that is visible only if some input document carries a
 * Luma note, and a checkbox that controls a nested set of predicted-product options. Last comes a
 * strict-fragment toggle that only developer builds show. Callers read the user's choices through
 * the getters after the dialog closes. The predicted-product and genetic-code getters return null
 * unless the checkbox is ticked, so callers must handle null.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNotes;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.predictedproducts.PredictedProductOptions;
import com.nordedex.plugins.luma.predictedproducts.ProductPredictor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.JComponent;

import jebl.evolution.sequences.GeneticCode;

public abstract class AbstractSendConstructDesignsOptions extends Options {
    /**
     * HTML text shown by the help button beside the predicted-product checkbox; the br tags keep
     * each line short in the tooltip-style dialog.
     */
    private static final String predictedProductHelpText =
            "<html>Submit the DNA regions that will translate to the expected amino acid products of the<br>" +
                    "constructs being sent. The translations will be sent to Luma and used to link constructs<br>" +
                    "to proteins.<br><br>" +
                    "The resulting translations must be 100% identical to registered chains for this<br>" +
                    "link to be established.</html>";
    private final CheckBoxWithHelpOption predictedProductCheckBox;
    private final BooleanOption strictFragmentCheckingOption;
    private final PredictedProductOptions predictedProductOptions;

    /**
     * Both boolean flags are passed unchanged to PredictedProductOptions, which decides how they
     * affect product detection.
     */
    public AbstractSendConstructDesignsOptions(AnnotatedPluginDocument[] documents, boolean defaultToAutoDetectProducts,
                                               boolean disableAutodetectStrategyIfNoAnnotations) throws DocumentOperationException {
        super(AbstractSendConstructDesignsOptions.class);
        LumaOptionsUtilities.addCommonOptions(this);

        List<AnnotatedPluginDocument> docsWithMetadata = new ArrayList<>();
        for (AnnotatedPluginDocument doc : documents) {
            DocumentNotes docNotes = doc.getDocumentNotes(false);
            // A document counts as previously submitted when it has a note of this type. One such
            // document is enough to show the warning.
            if (docNotes.getNote("dotmaticsLuma") != null) {
                docsWithMetadata.add(doc);
            }
        }
        Options warningLabel = new Options(AbstractSendConstructDesignsOptions.class);
        warningLabel.beginAlignHorizontally("", false);
        warningLabel.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        warningLabel.addHelpButton("Re-submission help", "<html>All constructs in your set will be submitted and assigned new Luma IDs even if they have been submitted previously." +
                "<br><br></html>");
        warningLabel.endAlignHorizontally();
        addChildOptions("label", null, null, warningLabel);
        // With an empty input array, or no annotated documents, the list stays empty and the
        // warning row is hidden.
        warningLabel.setVisible(!docsWithMetadata.isEmpty());

        predictedProductCheckBox = addCustomOption(new CheckBoxWithHelpOption("submitPredictedTranslation",
                "Submit predicted product(s)", false, "Submit predicted product(s)", predictedProductHelpText));
        predictedProductOptions = new PredictedProductOptions(documents, defaultToAutoDetectProducts,
                disableAutodetectStrategyIfNoAnnotations);
        addChildOptions("submitPredictedTranslations", "", "", predictedProductOptions);
        // Makes the predicted-product sub-options depend on the checkbox, so they follow its value
        // rather than standing alone.
        predictedProductCheckBox.addChildOptionsDependent(predictedProductOptions, true, true);
        strictFragmentCheckingOption = addBooleanOption("strictCheckingOfFragments", "Enable strict checking of fragments", false);
        // Developer builds show the option; other builds hide it, so it keeps its default of false
        // unless a value was stored.
        strictFragmentCheckingOption.setHidden(!PrivateApiUtilities.showDevOnlyTools());
    }

    /**
     * Get the predicted products from the selected options.
     * @return null if predicted products were not enabled.
     */
    @Nullable
    ProductPredictor getPredictedProducts(AnnotatedPluginDocument[] documents) throws DocumentOperationException  {
        // The array is converted before the checkbox is tested, so the conversion also runs when
        // the method returns null.
        List<AnnotatedPluginDocument> documentList = Arrays.stream(documents).toList();
        if(!isSubmitPredictedTranslation()) {
            return null;
        }
        return predictedProductOptions.getProductPredictor(documentList);
    }

    public String getNameValue() {
        // Reads an option called "name", which this class never adds itself; it relies on the
        // common options added in the constructor containing it.
        return getValueAsString("name");
    }

    public boolean isSubmitPredictedTranslation() {
        return predictedProductCheckBox.getValue();
    }

    public boolean isStrictFragmentChecking() {
        return strictFragmentCheckingOption.getValue();
    }

    @Nullable
    public GeneticCode getGeneticCode() {
        if (!isSubmitPredictedTranslation()) {
            return null;
        }
        return predictedProductOptions.getGeneticCode();
    }

    /**
     * Boolean option drawn as a checkbox with a help button to its right. It replaces the usual
     * label-plus-control layout, so the checkbox carries its own text.
     */
    private static class CheckBoxWithHelpOption extends Option<Boolean, JComponent> {

        private final String helpTitle;
        private final String helpMessage;

        private GCheckBox checkBox;
        /**
         * Set while a value is being pushed into or out of the checkbox. The item listener then
         * ignores its own echo, which stops setValue and setSelected from calling each other in a
         * loop.
         */
        private boolean suppressEvents = false;


        CheckBoxWithHelpOption(String optionName, String label, boolean defaultValue, String helpTitle, String helpMessage) {
            super(optionName, label, defaultValue);
            this.helpTitle = helpTitle;
            this.helpMessage = helpMessage;
        }

        @Override
        public String getDisplayedLabel() {
            // Null because the checkbox already shows the label text, and a second label would
            // duplicate it.
            return null;
        }

        public Boolean parseBoolean(String from) {
            return Boolean.valueOf(from);
        }

        @Override
        public String getPossibleValues() {
            // Yields the text 'true' or 'false', quoted as shown, for listing the accepted values.
            return "'" + Boolean.TRUE + "' or '" + Boolean.FALSE + "'";
        }

        @Override
        protected JComponent createComponent() {
            // Kept in a field so setComponentValue can reach the checkbox later. Until this method
            // runs the field is null.
            checkBox = new GCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.setSelected(getValue());
            checkBox.addItemListener(e -> {
                if (suppressEvents) {
                    return;
                }
                suppressEvents = true;
                // A user click stores the new value in the option. The flag is raised first, so
                // any call back into setComponentValue does not fire this listener again.
                setValue(checkBox.isSelected(), true);
                suppressEvents = false;
            });

            Box panel = Box.createHorizontalBox();
            panel.setOpaque(false);
            panel.add(checkBox);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(GuiUtilities.createHelpButton(helpTitle, helpMessage));

            return panel;
        }

        protected void setComponentValue(JComponent component, Boolean value) {
            // Before the component is created there is nothing to update; the option still holds
            // the value, and createComponent applies it through getValue.
            if (checkBox != null) {
                suppressEvents = true;
                checkBox.setSelected(value);
                suppressEvents = false;
            }
        }

        @Override
        protected void setValueOnComponent(JComponent component, Object value) {
            setComponentValue(component, (Boolean) value);
        }

        @Override
        public Object getValueFromString(String valueString) {
            // Boolean.valueOf returns true only for "true" in any letter case. Any other text,
            // including null, becomes false.
            return parseBoolean(valueString);
        }
    }
}
