/*
 * Adds Gibson/homology cloning to the shared cloning operation. It supplies the menu entry, the
 * help text and GibsonOptions, rewrites saved options XML that uses an older layout, and turns the
 * options' index combinations into lists of sequence wrappers. In generateCombinations a backbone
 * document is found first: through the isBackbone flag in headless runs, or through a wrapper's
 * backbone URN in the GUI. That backbone is digested by the options into annotation tags, and in
 * the GUI the tags are checked against the tag ids of the backbone-derived wrappers. Each
 * combination array then picks one variant per list wrapper through selectWrappers. Backbone
 * wrappers are rebuilt from the tags, and GibsonListAssembler computes the overlaps before a
 * CloningCombination is produced.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.gibson.GibsonReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningCombination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jdom.Element;

public class GibsonOperation extends CloningOperation {

    @Override
    public CloningMethod getCloningMethod(final CloningOptions options) {
        return CloningMethod.GibsonCloning;
    }

    public String getHelp() {
        return "Select two or more nucleotide sequence documents that shall be ligated in a specified order.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from zero up to Integer.MAX_VALUE plugin documents, so this signature never
        // rejects a selection by count.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public GeneiousActionOptions getActionOptions() {
        // Puts the entry in the cloning submenu and keeps it out of the popup menu (ordering value
        // 0.51). It is marked pro-only, made usable from workflows and badged as updated.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(getGibsonLabel() + "...", "Perform a " + getGibsonLabel() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true)).
                setInPopupMenu(false, 0.51).
                        setAvailableToWorkflows(true).
                        setBadge(Badge.UPDATED);
    }

    public static String getHomologyCloningLabel() {
        return "Homology Cloning";
    }
    protected static String getGibsonLabel() {
        // Evaluates to "Gibson/Homology Cloning", which serves as both the menu label and the
        // operation name.
        return "Gibson/" + getHomologyCloningLabel();
    }

    @Override
    protected String getOperationName() {
        return getGibsonLabel();
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new GibsonOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new GibsonOptions();
    }

    @Override
    public Options getOptions(final Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        // Options are built from the input documents before the XML values are applied, so the
        // stored values have matching option fields to land in.
        GibsonOptions options = new GibsonOptions(inputDocuments.toArray(new AnnotatedPluginDocument[0]));
        // The element is rewritten to the current layout before valuesFromXML reads it, so that
        // options saved in the older layout still load.
        upgradeOptionsElement(optionsElement);
        options.valuesFromXML(optionsElement);
        // After loading, the combination count is recomputed and the enzyme choice is restored
        // from the enzymesChosen attribute of the root element.
        options.updateCombinationCount().setChosenEnzymes(optionsElement.getAttributeValue("enzymesChosen"));
        return options;
    }

    @Override
    public void upgradeOptionsElement(Element optionsElement) throws DocumentOperationException {
        // The base class upgrade runs first, so this Gibson-specific rewrite sees its result.
        super.upgradeOptionsElement(optionsElement);
        Optional<Element> primerButtonFound = findChildByName(optionsElement.getChildren(), "primerButtonOption");
        // Only the older layout has a primerButtonOption directly under the root, whatever that
        // child's element name. Without one, the element counts as current and stays unchanged.
        if(primerButtonFound.isEmpty()) {
            return; // No primer options
        }

        // Build a new group for the overlap options
        Element overlaps = new Element("childOption");
        overlaps.setAttribute("name", "overlapsCollapsibleOptions");

        // The primerOptions group is mandatory in the old layout, so its absence aborts the load.
        Element primersOptionsButtonGroup = findChildByName(optionsElement.getChildren("childOption"), "primerOptions")
                .orElseThrow(() -> new DocumentOperationException("Could not reconstruct options from a previous version: " +
                        "primer options."));

        Element extendedOptions = findChildByName(primersOptionsButtonGroup.getChildren(), "extendedOptions")
                .orElse(null);
        Element saltOptions = findChildByName(primersOptionsButtonGroup.getChildren(), "saltConcentrationOptions")
                .orElse(null);
        // Both subgroups must exist, although only extendedOptions is moved;
        // saltConcentrationOptions is checked and then left in place.
        if(extendedOptions == null || saltOptions == null) {
            throw new DocumentOperationException("Could not reconstruct options from a previous version: " +
                    "advanced options.");
        }

        // Move from primers to overlaps
        optionsElement.removeContent(primerButtonFound.get());
        primersOptionsButtonGroup.removeContent(extendedOptions);
        extendedOptions.setAttribute("name", "overlapOptions");
        overlaps.addContent(primerButtonFound.get());
        overlaps.addContent(extendedOptions);
        optionsElement.addContent(overlaps);
    }

    /**
     * Matches on the name attribute. An element without that attribute never matches, because
     * name.equals(null) is false. If several elements match, findAny does not fix which one is
     * returned.
     */
    private static Optional<Element> findChildByName(List<Element> elements, String name) {
        return elements.stream()
                .filter(opt -> name.equals(opt.getAttributeValue("name")))
                .findAny();
    }

    @Override
    protected CloningReportDocument createReportDocument(List<? extends CloningSequenceWrapper<?>> containers, List<URN> seqinsertions) {
        // The raw cast passes the wrapper list to the Gibson report without checking the element
        // types.
        return new GibsonReportDocument((List) containers, seqinsertions);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Stream<CloningCombination> generateCombinations(final List<? extends CloningSequenceWrapper<? extends CloningOverhang>> originalWrappers, CloningOptions options, int limit) throws DocumentOperationException {
        List<CloningTag> annoTags = null;
        AnnotatedPluginDocument document;
        // Headless runs locate the backbone by the isBackbone flag and validate the CLI inputs.
        // The GUI instead resolves the backbone from a wrapper's stored backbone URN.
        if (Geneious.isHeadless()) {
            if (options.isMultiInsertion()) {
                throw new DocumentOperationException("Multi-insertion point cloning is not supported through the CLI.");
            }

            document = findBackboneDocument(originalWrappers);
            // A blank combination label is taken to mean that no digestion enzymes were set, so
            // the run stops before any digestion is attempted.
            if (document != null && ((GibsonOptions)options).updateCombinationLabel().getValueAsString().isBlank()) {
                throw new DocumentOperationException("Backbone needs to be digested but no enzymes were " +
                        "specified. Please set an overrideDigestionEnzymes value.");
            }
        } else {
            document = getBackboneDocument(originalWrappers);
        }
        if (document != null) {
            try {
                // Digests the single backbone document into annotation tags; a digestion failure
                // propagates unchanged.
                annoTags = ((GibsonOptions)options).digestBackbone(List.of(document), false);
            } catch (DocumentOperationException e) {
                throw e;
            }
            // An empty tag list or a null first tag means no usable linear vector. The error text
            // differs between the CLI and the GUI.
            if (annoTags.isEmpty() || annoTags.get(0) == null) {
                if(Geneious.isHeadless()) {
                    throw new DocumentOperationException("Backbone cannot be linearized. Digesting the backbone " +
                            "with the given enzymes produced no usable vector.");
                } else {
                    throw new DocumentOperationException("The backbone sequence has been changed and is no longer " +
                            "compatible with the specified reaction setup.");
                }
            }
            final List<CloningSequenceWrapper<? extends CloningOverhang>> backboneVec =
                    originalWrappers.stream().filter(CloningSequenceWrapper::isBackboneDerived).collect(Collectors.toList());
            if (!Geneious.isHeadless()) {
                // The assert only runs when assertions are enabled; checkBackboneUnchanged below
                // passes an empty list without error.
                assert !backboneVec.isEmpty();
                checkBackboneUnchanged(backboneVec, annoTags);
            }
        }
        // Copied into final locals so that the lambda below can capture them.
        final List<CloningTag> annotationTags = annoTags;
        final AnnotatedPluginDocument annotatedDocument = document;
        return options.getCombinations(limit).map(array -> {
            // the last entry holds the orientation
            int orientation = array[array.length - 1];
            int[] original = Arrays.copyOf(array, array.length - 1);
            final List<CloningSequenceWrapper<? extends CloningOverhang>> subSequences = selectWrappers(originalWrappers, array);
            final List<CloningSequenceWrapper<? extends CloningOverhang>> list;
            // Backbone wrappers are rebuilt and overlaps assembled only when a backbone was
            // digested; otherwise the selected wrappers are used as they are.
            if (annotationTags != null) {
                if (Geneious.isHeadless()) {
                    //Rebuild the backbone wrappers from the first tag
                    list = replaceWithTagWrappers(subSequences, annotationTags, annotatedDocument);
                } else {
                    //Rebuild the backbone wrappers from their matching tags
                    list = replaceWrappersWithTags(originalWrappers, subSequences, annotationTags, annotatedDocument);
                }
                //Calculate the overlaps on a modifiable copy of the list
                List<CloningSequenceWrapper<? extends CloningOverhang>> modifiableList = new ArrayList<>(list);
                // The flanks are taken from the first wrapper of the rebuilt list, so that list
                // must not be empty. Whether the product is circular comes from the options.
                new GibsonListAssembler().assemble(modifiableList, list.get(0).getLeftFlank(), list.get(0).getRightFlank(), true, false, options.isCircularProduct() , options);
            } else {
                list = subSequences;
            }
            // The combination keeps the rebuilt wrapper list, the selection indices without the
            // orientation entry, and the orientation.
            return new CloningCombination(list, original, orientation);
        });
    }

    /**
     * Replaces each backbone wrapper with a new wrapper built from the first annotation tag.
     */
    private static List<CloningSequenceWrapper<? extends CloningOverhang>> replaceWithTagWrappers(List<CloningSequenceWrapper<? extends CloningOverhang>> subSequences, List<CloningTag> annotationTags, AnnotatedPluginDocument document) {
        // Tests isBackbone rather than isBackboneDerived, and every backbone wrapper is rebuilt
        // from the same first tag. That tag is cast to GibsonSequenceListWrapper, so the digestion
        // must yield tags of that type.
        final List<CloningSequenceWrapper<? extends CloningOverhang>> list = new ArrayList<>();
        for (CloningSequenceWrapper<? extends CloningOverhang> sWrapper1 : subSequences) {
            if (sWrapper1.isBackbone()) {
                //take the overhangs from the first tag
                GibsonSequenceWrapper wrapper = new GibsonSequenceWrapper(annotationTags.get(0).getDocument(), ((GibsonSequenceListWrapper)annotationTags.get(0)).getExonuclease(), ((GibsonSequenceListWrapper)annotationTags.get(0)).getMinimumOverlap(), ((GibsonSequenceListWrapper)annotationTags.get(0)).getMinimumTm(), ((GibsonSequenceListWrapper)annotationTags.get(0)).isCircular(), annotationTags.get(0).isReverseComplement(), annotationTags.get(0).isBackboneDerived(), ((GibsonSequenceListWrapper)annotationTags.get(0)).getSynthesizeSequences());
                // The overhangs and all wrapper settings come from the tag, not from the wrapper
                // being replaced.
                wrapper.setRightOverhang(((GibsonSequenceListWrapper)annotationTags.get(0)).getRightOverhang());
                wrapper.setLeftOverhang(((GibsonSequenceListWrapper)annotationTags.get(0)).getLeftOverhang());
                // The overhang ranges are repointed at the new wrapper, so their positions refer
                // to it and not to the tag.
                wrapper.getRightOverhang().getRange().setSequenceWrapper(wrapper);
                wrapper.getLeftOverhang().getRange().setSequenceWrapper(wrapper);
                // The backbone URN lets getBackboneDocument and getReportDocuments resolve the
                // backbone from this wrapper later.
                wrapper.setBackboneUrn(document.getURN());
                wrapper.setTagId(annotationTags.get(0).getTagId());
                list.add(wrapper);
            } else {
                //other wrappers are kept as they are.
                list.add(sWrapper1);
            }
        }
        return list;
    }

    /**
     * Replaces each backbone-derived wrapper with a new wrapper built from the annotation tag with the same id.
     */
    private static List<CloningSequenceWrapper<? extends CloningOverhang>> replaceWrappersWithTags(
            final List<? extends CloningSequenceWrapper<? extends CloningOverhang>> subSequences,
            final List<CloningSequenceWrapper<? extends CloningOverhang>> subWrappers,
            final List<CloningTag> annotationTags, AnnotatedPluginDocument document) {
        final List<CloningSequenceWrapper<? extends CloningOverhang>> list;
        list = new ArrayList<>();
        // Iterates over the selected wrappers; subSequences here holds the original, unselected
        // wrappers, which are used only to look up flip state.
        for (final CloningSequenceWrapper<? extends CloningOverhang> sWrapper : subWrappers) {
            if (sWrapper.isBackboneDerived()) {
                // The tag is matched by tag id, which selectWrappers copies onto chosen list
                // variants.
                CloningTag annotationTag = findMatchingTag(annotationTags, sWrapper);
                assert annotationTag != null;
                // The sequence document comes from the tag, while the exonuclease, overlap, Tm,
                // circularity, orientation and synthesis settings are copied from the selected
                // wrapper.
                GibsonSequenceWrapper wrapper = new GibsonSequenceWrapper(annotationTag.getDocument(), ((GibsonSequenceWrapper) sWrapper).getExonuclease(), ((GibsonSequenceWrapper) sWrapper).getMinimumOverlap(), ((GibsonSequenceWrapper) sWrapper).getMinimumTm(), sWrapper.isCircular(), sWrapper.isReverseComplement(), sWrapper.isBackboneDerived(), sWrapper.isSynthesize());
                wrapper.setRightOverhang(sWrapper.getRightOverhang());
                wrapper.setLeftOverhang(sWrapper.getLeftOverhang());
                wrapper.getRightOverhang().getRange().setSequenceWrapper(wrapper);
                wrapper.getLeftOverhang().getRange().setSequenceWrapper(wrapper);
                // Flip state is read from the original wrapper with the same tag id, not from the
                // selected one, so a flip applied to a list wrapper carries over.
                CloningSequenceWrapper<? extends CloningOverhang> sWrapperFound = findMatchingWrapper(subSequences, sWrapper);
                assert sWrapperFound != null;
                if (sWrapperFound.isFlipped()) {
                    wrapper.flip();
                }
                wrapper.setBackboneUrn(document.getURN());
                wrapper.setTagId(annotationTag.getTagId());
                list.add(wrapper);
            } else {
                //other wrappers are kept as they are.
                list.add(sWrapper);
            }
        }
        return list;
    }

    private static CloningSequenceWrapper<? extends CloningOverhang> findMatchingWrapper
            (List<? extends CloningSequenceWrapper<? extends CloningOverhang>> subSequences,
             CloningSequenceWrapper<? extends CloningOverhang> sWrapper) {
        // Returns the first wrapper whose non-null tag id equals the given wrapper's tag id, or
        // null when none does; a null tag id never matches.
        CloningSequenceWrapper<? extends CloningOverhang> result = null;
        for (CloningSequenceWrapper<? extends CloningOverhang> aWrapper : subSequences) {
            if (aWrapper.getTagId() != null && aWrapper.getTagId().equals(sWrapper.getTagId())) {
                result = aWrapper;
                break;
            }
        }

        return result;
    }

    private static CloningTag findMatchingTag(List<CloningTag> annotationTags, CloningSequenceWrapper<? extends CloningOverhang> sWrapper) {
        // Same first-match rule as findMatchingWrapper, applied to tags: the first tag with a
        // non-null, equal tag id wins, otherwise null.
        CloningTag result = null;
        for (CloningTag aTag : annotationTags) {
            if (aTag.getTagId() != null && aTag.getTagId().equals(sWrapper.getTagId())) {
                result = aTag;
                break;
            }
        }
        return result;
    }

    @Nonnull
    protected static void checkBackboneUnchanged(final List<CloningSequenceWrapper<? extends CloningOverhang>> wrapperBackbone,
                                                 List<CloningTag> annotationTags) throws DocumentOperationException {

        if (Geneious.isHeadless()) {
            //Only checked in the GUI.
            return;
        }

        // Throws on the first backbone wrapper whose tag id is null or missing from the tags. An
        // empty wrapper list passes.
        for (CloningSequenceWrapper<? extends CloningOverhang> aWrapper : wrapperBackbone) {
            //search for a tag with the same id as the wrapper.
            boolean found = false;
            for (CloningTag aTag : annotationTags) {
                if (aWrapper.getTagId() != null && aWrapper.getTagId().equals(aTag.getTagId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new DocumentOperationException("The backbone sequence has been changed and is no longer compatible with the specified reaction setup.");
            }
        }
    }

    /**
     * Returns the insert documents for the report dropdown for Gibson
     *
     * @param wrappers The complete set of wrappers, including the backbone and not just the inserts
     */
    @Override
    protected List<AnnotatedPluginDocument> getReportDocuments
            (List<? extends CloningSequenceWrapper<?>> wrappers) throws DocumentOperationException {
        // Returns each distinct document once, with all wrappers that carry a backbone URN
        // collapsed into one backbone document at the position of the first such wrapper. Example:
        // [fragment with URN U, insert B, fragment with URN U] gives [document for U, B].
        boolean foundBackbone = false;
        List<AnnotatedPluginDocument> docs = new ArrayList<>();
        for (CloningSequenceWrapper<?> aWrapper : wrappers) {
            // A wrapper whose document or sequence document is gone stops the report with its name
            // in the message.
            if (aWrapper.getDocument() == null || aWrapper.getSequenceDocument() == null) {
                throw new DocumentOperationException("One of the insert sequences appears to have been deleted: " + aWrapper.getName());
            }
            // A document that is already in the list is skipped. The backbone entry is the
            // document looked up by URN, so the comparison is made against that object.
            if(docs.contains(aWrapper.getDocument())) {
                continue;
            }
            URN backboneUrn = aWrapper.getBackboneUrn();
            if(backboneUrn != null) {
                // Only the first backbone URN met is looked up; later backbone wrappers add
                // nothing.
                if(!foundBackbone) {
                    docs.add(DocumentUtilities.getDocumentByURN(backboneUrn));
                    foundBackbone = true;
                }
            } else {
                docs.add(aWrapper.getDocument());

            }
        }
        return docs;
    }

    @Override
    protected AnnotatedPluginDocument getBackboneDocument(List<? extends CloningSequenceWrapper<?>> wrappers) {
        // The first wrapper carrying a backbone URN decides the result; null means no backbone.
        for (CloningSequenceWrapper<?> wrapper: wrappers) {
            URN urn = wrapper.getBackboneUrn();
            if(urn != null) {
                return DocumentUtilities.getDocumentByURN(urn);
            }
        }
        return null;
    }



    private AnnotatedPluginDocument findBackboneDocument(List<? extends CloningSequenceWrapper<?>> wrappers) {
        // Headless counterpart of getBackboneDocument: returns the document of the first wrapper
        // flagged isBackbone, or null.
        for (CloningSequenceWrapper<?> aWrapper : wrappers) {
            if (aWrapper.isBackbone()) {
                return aWrapper.getDocument();
            }
        }
        return null;
    }

    /**
     * Replaces each list wrapper with its selected wrapper and links that wrapper back to its list wrapper.
     */
    @Override
    protected List<CloningSequenceWrapper<? extends CloningOverhang>> selectWrappers(
            final List<? extends CloningSequenceWrapper<? extends CloningOverhang>> wrappers,
            final int[] selections) {
        final List<CloningSequenceWrapper<? extends CloningOverhang>> returnValue = new ArrayList<>();

        // The selections array must have at least as many entries as there are wrappers. Entry i
        // picks the variant inside the i-th wrapper when that wrapper is a list.
        for(int i = 0; i < wrappers.size(); i ++) {
            if (wrappers.get(i).isList()) {
                CloningSequenceListWrapper wrapper = (CloningSequenceListWrapper) wrappers.get(i);
                CloningSequenceWrapper tempWrapper = wrapper.getWrapperAt(selections[i]);
                // The chosen variant takes the list's tag id, so findMatchingTag and
                // findMatchingWrapper can pair it later. It also gets a link back to its list. The
                // casts require Gibson wrapper types.
                tempWrapper.setTagId(wrapper.getTagId());
                ((GibsonSequenceWrapper)tempWrapper).setListWrapper
                        ((GibsonSequenceListWrapper) wrappers.get(i));
                returnValue.add(tempWrapper);
            } else {
                returnValue.add(wrappers.get(i));
            }
        }
        return returnValue;
    }
}
