package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractAllPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PcrProductExtractionRunner;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PcrProductExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Options holding the attB site choice and, when the sequence has primer pairs, the PCR extraction
 * options plus a radio choice between whole sequence and extracted product.
 */
public class AttBPcrOptions extends Options {
    private AttBSiteOptions attBSiteOptions;
    private final Options.RadioOption<OptionValue> whatToDoOption;
    private ExtractPcrProductOptions pcrProductOptions;
    private final AnnotatedPluginDocument document;

    public AttBPcrOptions(final AnnotatedPluginDocument document) throws DocumentOperationException {
        this(document, getDefaultPcrOptions(document));
    }

    /**
     * Returns null when the sequence has no primer pairs, so the options then offer only the whole
     * sequence. A circular sequence with no primers is rejected, and any other extraction failure
     * is rethrown.
     */
    private static Options getDefaultPcrOptions(AnnotatedPluginDocument document) throws DocumentOperationException {
        Options options = null;
        try {
            options = runExtractPcrOptions(document);
        } catch (DocumentOperationException e) {
            // Matches on the message text of the extraction error, so rewording that message in
            // the extractor changes which branch runs.
            if (e.getMessage().contains("not have any primer pairs")) {
                if (((SequenceDocument)document.getDocument()).isCircular()) {
                    throw new DocumentOperationException("Cannot add attB sites to a circular sequence");
                }
            } else {
                throw e;
            }

        }
        return options;
    }

    private AttBPcrOptions(final AnnotatedPluginDocument document, final Options pcrProductOptions) {
        this.document = document;
        attBSiteOptions = new AttBSiteOptions();
        addChildOptions("attBSite", "", null, attBSiteOptions);

        this.pcrProductOptions = (ExtractPcrProductOptions)pcrProductOptions;

        // The "use existing" choice is enabled only when PCR options exist, and PCR options are
        // shown only while that choice is selected.
        this.whatToDoOption = createWhatToDoOption(pcrProductOptions != null);
        if(pcrProductOptions != null) {
            addChildOptions("pcrProduct", "PCR Options", null, pcrProductOptions);
            whatToDoOption.addChildOptionsDependent(pcrProductOptions, USE_EXISTING_OPTION, false);
        }
    }

    /**
     * Restores from rerun XML. When neither PCR rerun element is present, whatToDoOption stays
     * null, and getSourceDocumentIfWhole then treats the whole sequence as the product.
     */
    AttBPcrOptions(final AnnotatedPluginDocument document, final Element rerun) throws DocumentOperationException {
        this.document = document;
        attBSiteOptions = new AttBSiteOptions(rerun.getChild("attBSiteOptions"));
        addChildOptions("attBSite", "", null, attBSiteOptions);
            
        final Element extractRerun = rerun.getChild("extractPcrProductRerun");
        final Element extractAllRerun = rerun.getChild("extractAllPcrProductRerun");

        if(extractRerun != null || extractAllRerun != null) {
            whatToDoOption = createWhatToDoOption(true);
            // This assumes a whatToDoOption element was written alongside the PCR rerun element,
            // as buildRerunXml does whenever PCR options are present.
            final Element whatToDoElement = rerun.getChild("whatToDoOption").getChild("XMLSerialisableRootElement");
            whatToDoOption.setValue(new OptionValue(whatToDoElement.getChildText("name"), whatToDoElement.getChildText("label")));
            // The extract-all rerun element takes precedence when both are present.
            pcrProductOptions = extractAllRerun == null ? new ExtractPcrProductRerunOptions(extractRerun) : new ExtractAllPcrProductRerunOptions(extractAllRerun);
            addChildOptions("pcrProduct", "PCR Options", null, pcrProductOptions);
            whatToDoOption.addChildOptionsDependent(pcrProductOptions, USE_EXISTING_OPTION, false);
        }
         else {
            // deliberately create no PCR options.
            whatToDoOption = null;
        }
    }

    public void setOptionsForDescendants(final DocumentOperation.OperationCallback callback, final ExtractPcrProductOptions pcrOptions) throws DocumentOperationException {
        callback.setOptionsForActivelyLinkedDescendants(buildRerunXml(pcrOptions), Collections.singletonList(document), Collections.<AnnotatedPluginDocument>emptyList());
    }

    /**
     * The root name "x" is only a container; readers look up its children by name. The whatToDo
     * value is written only together with PCR options, which matches what the rerun constructor
     * expects.
     */
    private Element buildRerunXml(ExtractPcrProductOptions pcrOptions) {
        Element rerun = new Element("x");

        if(pcrOptions != null) {
            rerun.addContent(pcrOptions.toXML());
            rerun.addContent(new Element("whatToDoOption").setContent(whatToDoOption.getValue().toXML()));
        } 
        
        rerun.addContent(attBSiteOptions.toXML());
        return rerun;
    }

    private static Options runExtractPcrOptions(AnnotatedPluginDocument document) throws DocumentOperationException {
        DocumentOperation extractPcrOperation = new ExtractPcrProductOperation(null);
        return extractPcrOperation.getOptions(document);
    }

    /**
     * Defaults to extracting with primers whenever that choice is enabled; otherwise the whole
     * sequence is selected.
     */
    private RadioOption<OptionValue> createWhatToDoOption(boolean canUseExisting) {
        List<OptionValue> options = getWhatToDoChoices(canUseExisting);
        
        Options.RadioOption<OptionValue> what = addRadioOption("whatToDo", "", options, options.get(0), Alignment.VERTICAL_ALIGN);
        if(USE_EXISTING_OPTION.isEnabled()) {
            what.setValue(USE_EXISTING_OPTION);
        }
        return what;
    }

    void setWhatToDoValue(OptionValue value) {
        whatToDoOption.setValue(value);
    }

    static OptionValue WHOLE_SEQUENCE_OPTION = new OptionValue("whole", "Use whole sequence as PCR product");
    static OptionValue USE_EXISTING_OPTION;
    /**
     * Each call replaces the static USE_EXISTING_OPTION, so the value compared against afterwards
     * is the one made for the latest options instance.
     */
    private static List<OptionValue> getWhatToDoChoices(boolean alternativesAreEnabled) {
        USE_EXISTING_OPTION = new OptionValue("useExisting", "Extract PCR product using primers", null, alternativesAreEnabled);
        return Arrays.asList(WHOLE_SEQUENCE_OPTION, USE_EXISTING_OPTION);
    }

    /**
     * Gathers the extractor output through a local callback instead of adding documents to
     * Geneious. Returns null rather than an empty list when nothing is extracted.
     */
    List<AnnotatedPluginDocument> extractPcrProducts(final List<PcrProductExtractor> pcrProductExtractors) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> pcrProducts = new ArrayList<AnnotatedPluginDocument>();
        DocumentOperation.OperationCallback callback = new DocumentOperation.OperationCallback() {
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean willbeModified, ProgressListener progressListener) throws DocumentOperationException {
                pcrProducts.add(document);
                return document;
            }
        };
        new PcrProductExtractionRunner(pcrProductExtractors, callback, pcrProductOptions).run(false);

        return pcrProducts.size() == 0 ? null : pcrProducts;
    }

    /**
     * Get a document only if the whole document should be used
     *
     * @return the whole document as the PCR product, if that option was selected.
     * @throws DocumentOperationException if anything adding to Geneious goes wrong
     */
    AnnotatedPluginDocument getSourceDocumentIfWhole() throws DocumentOperationException {
        // With no radio option, meaning there were no primer pairs, a copy of the whole sequence
        // is always returned. Otherwise a copy is returned only when the whole sequence choice is
        // selected.
        return this.whatToDoOption != null && this.whatToDoOption.getValue() != WHOLE_SEQUENCE_OPTION  ? null : DocumentUtilities.createAnnotatedPluginDocument(document.getDocument());
    }

    SequenceDocument getFivePrimeSequence() {
        return attBSiteOptions.getFivePrimeSequence();
    }

    SequenceDocument getThreePrimeSequence() {
        return attBSiteOptions.getThreePrimeSequence();
    }

    public boolean setFivePrimeSite(AttBSiteOptionValue value) {
        return attBSiteOptions.setFivePrimeValue(value);
    }

    public boolean setThreePrimeSite(AttBSiteOptionValue value) {
        return attBSiteOptions.setThreePrimeValue(value);
    }

    public List<PcrProductExtractor> getPcrProducts() throws DocumentOperationException {
        return ExtractPcrProductOperation.createExtractors(pcrProductOptions, new AnnotatedPluginDocument[]{document});
    }

    /**
     * True only for extract-all mode, and never when there are no PCR options.
     */
    boolean isPcrExtractionEnabled() {
        return pcrProductOptions != null && pcrProductOptions.isExtractAll();
    }

    public ExtractPcrProductOptions getPcrProductOptions() {
        return pcrProductOptions;
    }
}
