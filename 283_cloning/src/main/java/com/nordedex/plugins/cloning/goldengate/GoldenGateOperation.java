/*
 * Defines the Golden Gate/Type IIS cloning operation on top of the shared CloningOperation flow.
 * It supplies the menu entry, options and report document, rejects a run whose GoldenGateOptions
 * report a validation error before the shared run starts, and rebuilds options from saved XML for
 * reruns. createCombinations turns each index combination from the options into overhang choices
 * per sequence plus a backbone index for the shared code to assemble.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningCombination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class GoldenGateOperation extends CloningOperation{
    @Override
    public CloningMethod getCloningMethod(CloningOptions optionsToUse) {
        return CloningMethod.GoldenGateCloning;
    }

    @Override
    protected String getName() { return getOperationName();}

    /**
     * Static so the same name serves getName, the help text and the menu label.
     */
    static String getOperationName() { return "Golden Gate/Type IIS Cloning"; }

    public String getHelp() {
        return "Run " + getName() + " operation on two or more nucleotide sequences";
    }

    public GeneiousActionOptions getActionOptions() {
        // Placed as a submenu entry under the cloning menu, marked pro-only, kept out of the popup
        // menu and made available to workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(
                CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(
                        getName() + "..."
                        , "Perform a " + getName() + " operation on selected nucleotide documents"
                        , CloningMenu.CLONING_ICON
                    ).setProOnly(true)
                    .setInPopupMenu(false, 0.521)
        ) .setAvailableToWorkflows(true)
                .setBadge(Badge.UPDATED);
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of plugin documents, including none, so sequence checks happen later,
        // not at selection time.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GoldenGateOptions(documents);
    }

    @Override
    public void performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection selection,
            DocumentOperation.OperationCallback callback
    )
    throws DocumentOperationException {
        // Fails fast with the options' own message before any cloning work starts; other Options
        // types pass straight through.
        if (options instanceof GoldenGateOptions) {
            String fragmentError = ((GoldenGateOptions) options).getValidationError();
            if (fragmentError != null) {
                throw new DocumentOperationException(fragmentError);
            }
        }
        super.performOperation(annotatedDocuments,progressListener,options,selection,callback);
    }


    public Options getGeneralOptions() throws DocumentOperationException {
        return new GoldenGateOptions();
    }

    public Options getOptions(Element optionValues, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        try {
            // The anonymous subclass turns off the required-option check for options restored from
            // saved values.
            GoldenGateOptions options = new GoldenGateOptions(inputDocuments.toArray(new AnnotatedPluginDocument[0])) {
                @Override
                protected boolean isOptionRequired() {
                    // Disabled for options rebuilt from saved values
                    return false;
                }
            };
            // Updates stay off while the saved values load, so change handling does not run on a
            // half-loaded state.
            options.setUpdatesEnabled(false);
            // Runs before loading so a saved configuration that cannot be rerun raises
            // CantRerunException, which is rethrown as a DocumentOperationException.
            checkCanRerun(optionValues);
            options.valuesFromXML(optionValues, true);
            options.setUpdatesEnabled(true);
            return options;
        } catch (CloningSequenceWrapper.CantRerunException e1) {
            throw new DocumentOperationException(e1.getMessage(), e1);
        }
    }

    @Nullable
    @Override
    protected CloningReportDocument createReportDocument(List<? extends CloningSequenceWrapper<?>> sequences, List<URN> vectorURNs) {
        return new GoldenGateReportDocument(sequences, vectorURNs);
    }

    @Override
    public Stream<CloningCombination> createCombinations(List<? extends CloningSequenceWrapper<? extends CloningOverhang>> sequences, CloningOptions combinationOptions, int backboneCount) throws DocumentOperationException {
        return combinationOptions.getIndexCombinations(backboneCount).map(combination -> {
            // The last index of each combination is the backbone; the earlier ones pick one
            // overhang per sequence in list order.
            int backboneIndex = combination[combination.length-1];
            List<CloningOverhang> overhangs = new ArrayList<>(combination.length-1);
            for (int seqIndex = 0; seqIndex < sequences.size(); seqIndex++) {
                // Every sequence is cast to GoldenGateSequenceWrapper, so the list must hold only
                // that wrapper type.
                overhangs.add(((GoldenGateSequenceWrapper) sequences.get(seqIndex)).getOverhang(combination[seqIndex]));
            }
            // Drops the backbone index, e.g. with two sequences [1, 0, 3] gives overhang 1 of the
            // first, overhang 0 of the second, indices [1, 0] and backbone 3.
            return new CloningCombination(overhangs, Arrays.copyOf(combination, combination.length-1), backboneIndex);
        });
    }
}
