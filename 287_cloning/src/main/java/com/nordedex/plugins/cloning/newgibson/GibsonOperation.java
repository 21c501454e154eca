/*
 * Defines the Gibson/homology cloning operation on top of the shared cloning operation. It
 * supplies the cloning method, menu placement and help text, and builds GibsonOptions either
 * fresh, from the selected documents or from saved XML. It also creates a Gibson report from the
 * resulting sequence wrappers. When options are restored from XML, renameEnzymeOption first
 * rearranges a saved layout that has the primer button and extended options under primer options
 * into the overlaps collapsible options, and only then does GibsonOptions read the values.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.gibson.GibsonReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;
import java.util.Optional;

import org.jdom.Element;

public class GibsonOperation extends CloningOperation {

    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        // Always Gibson cloning, whatever options are passed.
        return CloningMethod.GibsonCloning;
    }

    @Override
    public String getHelp() {
        return "Select two or more nucleotide sequence documents that shall be ligated in a specified order.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // One signature that accepts any number of plugin documents, from zero up to
        // Integer.MAX_VALUE; the minimum of two named in the help text is not enforced here.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Registers a pro-only entry in the cloning submenu, labelled "Gibson/Homology
        // Cloning...", kept out of the popup menu and made available to workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(getMenuName() + "...",
                "Perform a " + getMenuName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true))
                .setInPopupMenu(false, 0.51).setAvailableToWorkflows(true);
    }

    /**
     * Shared with GibsonSequenceListWrapper, which uses it as its operation title and in its
     * messages.
     */
    public static String getHomologyCloningName() {
        return "Homology Cloning";
    }

    protected static String getMenuName() {
        // Yields "Gibson/Homology Cloning", which is both the menu label and the operation name.
        return "Gibson/" + getHomologyCloningName();
    }

    @Override
    protected String getOperationName() {
        return getMenuName();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... document) throws DocumentOperationException {
        return new GibsonOptions(document);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new GibsonOptions();
    }

    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> alreadyAdded) throws DocumentOperationException {
        // The options are built from the input documents first. The XML is then rewritten in place
        // to the current layout, and only after that are its values read, so values saved in the
        // old structure land on the current option names.
        GibsonOptions options = new GibsonOptions(inputDocuments.toArray(new AnnotatedPluginDocument[0]));
        renameEnzymeOption(optionsElement);
        options.valuesFromXML(optionsElement);
        return options;
    }

    /**
     * Moves the primer button and extended options of options saved by an older version into the
     * overlaps collapsible options used now.
     */
    @Override
    public void renameEnzymeOption(Element optionsElement) throws DocumentOperationException {
        super.renameEnzymeOption(optionsElement);
        // After the superclass rename has run, options without a primerButtonOption child are
        // treated as already current and left untouched.
        Optional<Element> primerButton = findChildByName(optionsElement.getChildren(), "primerButtonOption");
        if (!primerButton.isPresent()) {
            return;
        }
        Element overlapOptions = new Element("childOption");
        overlapOptions.setAttribute("name", "overlapsCollapsibleOptions");
        List<Element> childOptions = optionsElement.getChildren("childOption");
        // From here on the old layout is required. A missing primerOptions child, or a
        // primerOptions that lacks either extendedOptions or saltConcentrationOptions, throws
        // before anything is removed, so a failed migration leaves the element as the superclass
        // step left it.
        Element primerOptions = findChildByName(childOptions, "primerOptions")
                .orElseThrow(() -> new DocumentOperationException("Could not reconstruct options from a previous version: primer options."));
        Element advancedOptions = findChildByName(primerOptions.getChildren(), "extendedOptions").orElse(null);
        Element saltConcentrationOptions = findChildByName(primerOptions.getChildren(), "saltConcentrationOptions").orElse(null);
        if (advancedOptions == null || saltConcentrationOptions == null) {
            throw new DocumentOperationException("Could not reconstruct options from a previous version: advanced options.");
        }
        // Each element is detached from its old parent before it is added to the new one, because
        // JDOM refuses to add content that still has a parent. The salt concentration options are
        // only checked for and stay inside primerOptions.
        optionsElement.removeContent(primerButton.get());
        primerOptions.removeContent(advancedOptions);
        advancedOptions.setAttribute("name", "overlapOptions");
        overlapOptions.addContent(primerButton.get());
        overlapOptions.addContent(advancedOptions);
        optionsElement.addContent(overlapOptions);
    }

    /**
     * Matches on the "name" attribute, not the tag name, and elements without that attribute never
     * match. If several elements match, findAny may return any of them.
     */
    private static Optional<Element> findChildByName(List<Element> elements, String optionName) {
        return elements.stream().filter(element -> optionName.equals(element.getAttributeValue("name")))
                .findAny();
    }


    @Override
    protected CloningReportDocument createReportDocument(List<? extends CloningSequenceWrapper> sequences) {
        // The raw List cast lets the wildcard-typed list pass to GibsonReportDocument's
        // constructor as an unchecked conversion.
        return new GibsonReportDocument((List) sequences);
    }
}
