package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.sharedCloning.CloningGroupData;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jdom.Element;

public class GoldenGateOperation extends CloningOperation {

    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        return CloningMethod.GoldenGateCloning;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(getOperationName() + "...", "Perform a " + getOperationName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true).setInPopupMenu(false, 0.521)).setAvailableToWorkflows(true);
    }

    @Override
    protected String getOperationName() {
        return getDisplayName();
    }

    static String getDisplayName() {
        return "Golden Gate/Type IIS Cloning";
    }

    @Override
    public String getHelp() {
        return "Run " + getOperationName() + " operation on two or more nucleotide sequences";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of documents is accepted here, including none; the input filter then limits
        // which ones can be used.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GoldenGateOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new GoldenGateOptions();
    }

    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments)
            throws DocumentOperationException
    {
        try {
            // The tag painter is turned off for options rebuilt from saved XML, which keeps
            // auto-arrange from reordering the tags that were saved.
            GoldenGateOptions o = new GoldenGateOptions(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()])) {
                @Override
                protected boolean createTagPainter() {
                    return false;
                }
            };
            // The enzyme option is renamed before valuesFromXML so that older saved elements map
            // onto the current option name.
            renameEnzymeOption(optionsElement);
            o.valuesFromXML(optionsElement, true);
            return o;
        } catch (CloningSequenceWrapper.CantRerunException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    @Nullable
    @Override
    protected CloningReportDocument createReportDocument(List<? extends CloningSequenceWrapper> wrappers) {
        return new GoldenGateReportDocument(wrappers);
    }

    @Override
    public Stream<CloningGroupData> expandCombinations(List<? extends CloningSequenceWrapper> wrappers, CloningOptions options, int i) {
        // Each combination array holds one index per wrapper followed by the backbone index as its
        // last element, so an array for three wrappers has length four and its last entry is the
        // backbone.
        return options.getCombinationIndices(i).map(combinationIndices -> {
            // the last index refers to the backbone
            int backboneIndex = combinationIndices[combinationIndices.length - 1];
            // The capacity is one less than the array length because the trailing backbone index
            // does not pick a sequence.
            List<CloningSequenceWrapper> wrapperCombination = new ArrayList<>(combinationIndices.length - 1);
            for (int j = 0; j < wrappers.size(); j++) {
                // Only the first wrappers.size() indices are read here, one per wrapper in input
                // order; the trailing backbone index is never used as a sequence choice.
                wrapperCombination.add(((GoldenGateSequenceWrapper) wrappers.get(j)).getSequenceWrapper(combinationIndices[j]));
            }
            // The assembler gets a separate list so that any reordering or replacement it makes
            // does not change the combination stored in the group data.
            List<CloningSequenceWrapper> wrapperCombinationCopy = new ArrayList<>(wrapperCombination);
            // The enzymes and enzyme set come from the first wrapper, so every wrapper in a
            // combination is expected to share them; an empty combination would throw here.
            new GoldenGateAssembler().assemble(wrapperCombinationCopy, wrapperCombination.get(0).getRestrictionEnzymes(), wrapperCombination.get(0).getEnzymeSet(), true, false, options.isCircular(), options);
            // The stored indices drop the backbone entry, so for [2, 0, 1, 3] the group keeps [2,
            // 0, 1] with backbone index 3.
            return new CloningGroupData(wrapperCombination, Arrays.copyOf(combinationIndices, combinationIndices.length - 1), backboneIndex);
        });
    }
}
