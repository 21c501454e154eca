/*
 * Builds the options shown when sending construct designs to Luma: a name field, a warning row
 * that appears when any given document already carries Luma metadata, a check box with a help
 * button that switches the nested predicted-product options on, and a strict-fragment toggle that
 * only appears with dev-only tools. Callers read the choices through the getters. Predicted
 * products and the genetic code come back only while the check box is ticked, and are then
 * delegated to PredictedProductOptions. Subclasses pick the two auto-detect flags that the
 * constructor passes on.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.predictedproducts.PredictedProductOptions;
import com.nordedex.plugins.luma.predictedproducts.ProductSpecifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.JComponent;

import jebl.evolution.sequences.GeneticCode;

/**
 * Subclasses supply the two predicted-product flags through the constructor.
 */
public abstract class AbstractSendConstructDesignsOptions extends Options {

    /**
     * The backslash line endings join source lines without a break, so the help shows line breaks
     * only where the br tags are.
     */
    private static final String predictedProductHelp = """
            <html>Submit the DNA regions that will translate to the expected amino acid products of the<br>\
            constructs being sent. The translations will be sent to Luma and used to link constructs<br>\
            to proteins.<br><br>The resulting translations must be 100% identical to registered chains for this<br>link\
             to be established.</html>""";
    private final CheckBoxWithHelpOption submitPredictedOption;
    private final Options.BooleanOption strictFragmentChecking;
    private final PredictedProductOptions predictedProductOptions;

    /**
     * The same documents and both flags go unchanged to PredictedProductOptions, and its
     * DocumentOperationException propagates out of this constructor.
     */
    public AbstractSendConstructDesignsOptions(
            AnnotatedPluginDocument[] documents,
            boolean defaultToAutoDetectProducts,
            boolean disableAutodetectStrategyIfNoAnnotations
    ) throws DocumentOperationException {
        super(AbstractSendConstructDesignsOptions.class);
        LumaOptions.addNameOption(this);
        List<AnnotatedPluginDocument> docsAlreadyUploaded = new ArrayList<>();
        // A document counts as already uploaded when it has a note of type "dotmaticsLuma". An
        // empty array leaves the list empty and the warning hidden.
        for(var doc : documents) {
            var noteAtt = doc.getDocumentNotes(false).getNote("dotmaticsLuma");
            if(noteAtt != null) {
                docsAlreadyUploaded.add(doc);
            }
        }
        // The warning is its own child Options, so its label, icon and help button sit on one
        // horizontal row that can be shown or hidden as a unit.
        Options reuploadWarningOptions = new Options(AbstractSendConstructDesignsOptions.class);
        reuploadWarningOptions.beginAlignHorizontally("", false);
        reuploadWarningOptions.addLabelWithIcon("Some sequences already have Luma meta-data",
                StandardIcons.warning.getIcons());
        reuploadWarningOptions.addHelpButton("Re-submission help",
                """
                        <html>All constructs in your set will be submitted and assigned new Luma IDs even if they \
                        have been submitted previously.<br><br></html>""");
        reuploadWarningOptions.endAlignHorizontally();
        addChildOptions("label", null, null,reuploadWarningOptions);
        // Visibility is decided once, here, from the documents passed in. It does not change if
        // notes are added later.
        reuploadWarningOptions.setVisible(!docsAlreadyUploaded.isEmpty());

        submitPredictedOption = addCustomOption(new CheckBoxWithHelpOption("submitPredictedTranslation",
                "Submit predicted product(s)",
                false,
                "Submit predicted product(s)",
                predictedProductHelp
        ));
        predictedProductOptions = new PredictedProductOptions(documents, defaultToAutoDetectProducts,
                disableAutodetectStrategyIfNoAnnotations);
        addChildOptions("submitPredictedTranslations", "", "", predictedProductOptions);
        // Makes the predicted-product child options depend on this check box. The box defaults to
        // unticked.
        submitPredictedOption.addChildOptionsDependent(predictedProductOptions, true, true);
        strictFragmentChecking = addBooleanOption("strictCheckingOfFragments", "Enable strict checking of fragments", false);
        // The option is hidden unless dev-only tools are shown, and its default of false still
        // holds while it is hidden.
        strictFragmentChecking.setHidden(!PrivateApiUtilities.showDevOnlyTools());
    }

    /// Returns the predicted products for the given constructs, or null if predicted products are not submitted.
    ///
    /// @param constructs the constructs for which to find predicted products
    @Nullable ProductSpecifier getPredictedProducts(AnnotatedPluginDocument[] constructs) throws DocumentOperationException {
        var docs = Arrays.stream(constructs).toList();
        // An unticked box returns null before any product detection runs, so callers treat null as
        // "submit no products".
        if(!isSubmitPredicted()) {
            return null;
        }
        return predictedProductOptions.createProductSpecifier(docs);
    }

    public String getNameValue() {
        // Reads the value under the key "name", which LumaOptions.addNameOption registered in the
        // constructor.
        return getValueAsString("name");
    }

    public boolean isSubmitPredicted() {
        return submitPredictedOption.getValue();
    }

    public boolean isStrictChecking() {
        return strictFragmentChecking.getValue();
    }

    @Nullable
    public GeneticCode getGeneticCode() {
        // Null whenever predicted products are off, matching getPredictedProducts.
        return isSubmitPredicted() ? predictedProductOptions.getGeneticCode() : null;
    }

    /**
     * A Boolean option drawn as a check box with a help button beside it in a horizontal box. The
     * suppressEvents flag stops user clicks and programmatic updates from re-triggering each
     * other.
     */
    private static class CheckBoxWithHelpOption extends Option<Boolean, JComponent> {
        private final String helpTitle;
        private final String helpMessage;
        private GCheckBox checkBox;
        private boolean suppressEvents = false;

        CheckBoxWithHelpOption(String valueName, String label, boolean defaultValue, String helpTitle, String helpMessage) {
            super(valueName, label, defaultValue);
            this.helpTitle = helpTitle;
            this.helpMessage = helpMessage;
        }

        @Override
        public String getDisplayedLabel() {
            // The label text is drawn on the check box itself in createComponent, so no separate
            // displayed label is returned.
            return null;
        }

        public Boolean parseBoolean(String valueString) {
            // Boolean.valueOf gives true only for "true" in any letter case. Every other string,
            // null included, gives false.
            return Boolean.valueOf(valueString);
        }

        @Override
        public String getPossibleValues() {
            return "'" + Boolean.TRUE + "' or '" + Boolean.FALSE + "'";
        }

        @Override
        protected JComponent createComponent() {
            // checkBox is assigned only here. Until the component exists, setCheckedOnComponent
            // does nothing and the value lives only in the option.
            checkBox = new GCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.setSelected(getValue());
            // A user click pushes the new state into the option. The flag is set around setValue,
            // so an item event echoed back during that call returns early.
            checkBox.addItemListener(e -> {
                if(suppressEvents) {
                    return;
                }
                suppressEvents = true;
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

        protected void setCheckedOnComponent(JComponent component, Boolean checked) {
            if(checkBox != null) {
                // The flag keeps the item event fired by setSelected from calling setValue a
                // second time.
                suppressEvents = true;
                checkBox.setSelected(checked);
                suppressEvents = false;
            }
        }

        @Override
        protected void setValueOnComponent(JComponent component, Object value) {
            setCheckedOnComponent(component, (Boolean)value);
        }

        @Override
        public Object getValueFromString(String valueString) {
            return parseBoolean(valueString);
        }
    }
}
