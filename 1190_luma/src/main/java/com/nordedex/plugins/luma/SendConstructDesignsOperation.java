/*
 * Submits construct designs to Luma in two phases. Preparation turns each selected sequence into
 * export records built from its cloning fragments (insert and backbone), its genetic code and,
 * when the options give a product specifier, its predicted products. A single SubmissionWarnings
 * object collects problems across all documents while this happens. Strict checking turns missing
 * cloning information or a missing insert into an exception. Otherwise the problems go through
 * three confirmation steps, and declining any of them cancels before anything is sent. Submission
 * uploads all records in one call, then writes Luma metadata and a history entry onto each
 * document.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;
import com.nordedex.plugins.luma.predictedproducts.OrfPrediction;
import com.nordedex.plugins.luma.predictedproducts.PlainPrediction;
import com.nordedex.plugins.luma.predictedproducts.PredictedProduct;
import com.nordedex.plugins.luma.predictedproducts.ProductDetails;
import com.nordedex.plugins.luma.predictedproducts.ProductSpecifier;
import com.nordedex.plugins.luma.predictedproducts.TerminatedPrediction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendConstructDesignsOperation extends UploadOperation {

    /**
     * Places the command in the Luma submenu; it is not offered to workflows and is marked
     * pro-only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS,
                new GeneiousActionOptions("Send Construct Designs...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51)
                .setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more construct designs to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled for one or more nucleotide sequence documents, with no upper bound on the
        // selection size.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE) };
    }

    /**
     * When the Luma licence feature is off, shows the upgrade dialog and throws Canceled instead
     * of returning options, so the operation never reaches processDocuments.
     */
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }

        return new SendConstructDesignsOptions(documents);
    }

    @Override
    protected String cancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted " +
                "and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String successMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as " +
                "meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> processDocuments(
            AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options)
            throws DocumentOperationException {

        // Assumes the options came from getOptions, which builds an
        // AbstractSendConstructDesignsOptions subclass.
        AbstractSendConstructDesignsOptions sendOptions = (AbstractSendConstructDesignsOptions) options;

        // Progress is split into two equal halves: preparation and submission.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 2);
        overallProgress.beginSubtask("Preparing submission...");
        HashMap<AnnotatedPluginDocument, Payload> docPayloads = new HashMap<>();
        // May be null; buildConstructExport then skips product prediction entirely.
        final ProductSpecifier productSpecifier = sendOptions.getPredictedProducts(docs);
        SubmissionWarnings warnings = new SubmissionWarnings();
        // Without a specifier the formatter keeps its default, which returns null, so
        // confirmPredictedProducts shows no dialog.
        if (productSpecifier != null) {
            warnings.setWarningFormatter(productSpecifier::describe);
        }
        // Fills docPayloads as a side effect, with one entry per document; nothing is uploaded
        // yet.
        List<ExportData> exportData = buildExports(docs, sendOptions, overallProgress, docPayloads, warnings, productSpecifier);

        // The HTML form is used because the text is shown in a dialog; a true result means the
        // user declined, and the whole operation is canceled.
        List<String> warningList = warnings.collectWarnings(true);
        if (confirmListDialog(warningList,
                "Partial Construct Details",
                "Submission preparation produced the following warnings"
        )) {
            throw new DocumentOperationException.Canceled();
        }

        // Each of the three confirmations can cancel, and they run in this order; because
        // uploading happens only in submitExports, cancelling here sends nothing to Luma.
        if (confirmPredictedProducts(warnings)) {
            throw new DocumentOperationException.Canceled();
        }

        if (confirmTranslationWarnings(warnings)) {
            throw new DocumentOperationException.Canceled();
        }

        overallProgress.beginSubtask("Submitting to Luma...");
        submitExports(exportData, docPayloads);
        overallProgress.setComplete();

        // No new documents are produced; the selected documents are changed in place by
        // submitExports.
        return Collections.emptyList();
    }

    /**
     * Uploads every record in one call before touching any document, so a failed upload leaves
     * every document without new Luma metadata. docPayloads is a HashMap, so documents are then
     * updated in no particular order.
     */
    protected void submitExports(List<ExportData> exportData, Map<AnnotatedPluginDocument, Payload> docPayloads)
            throws DocumentOperationException {
        uploadExportData(exportData);
        for (Map.Entry<AnnotatedPluginDocument, Payload> entry : docPayloads.entrySet()) {
            sendAndRecord(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Loads the document's existing Luma metadata, sets the three payload values on it and saves
     * it back, then adds a timestamped history entry. An IOException from either step is rethrown
     * as DocumentOperationException. That stops the loop in submitExports and leaves later
     * documents without metadata, even though the upload has already succeeded.
     */
    private void sendAndRecord(AnnotatedPluginDocument doc, Payload payload) throws DocumentOperationException {
        try {
            LumaMetadata.fromAnnotatedDocument(doc)
                    .withSequenceId(payload.content)
                    .withSetName(payload.mimeType)
                    .withDesignSetId(payload.charset)
                    .saveToDocument(doc);
            DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
            entry.addField("SendConstructDesignsOperation.Sent", "Sent to Luma Constructs", new Date().toString());
            doc.getDocumentHistory().addHistoryEntry(entry);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Builds export records for every document into one shared list. One metadata builder, seeded
     * with the optional name override from the options, is reused for each document.
     */
    private List<ExportData> buildExports(
            AnnotatedPluginDocument[] docs, AbstractSendConstructDesignsOptions sendOptions,
            CompositeProgressListener overallProgress, Map<AnnotatedPluginDocument, Payload> docPayloads,
            SubmissionWarnings warnings, ProductSpecifier productSpecifier) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();
        // Divides the preparation half of progress evenly across the documents; cancellation is
        // checked once per document, before it is processed.
        CompositeProgressListener docsProgress = new CompositeProgressListener(overallProgress, docs.length);

        @Nullable String overrideName = sendOptions.getNameValue();
        LumaExportDataMetadataBuilder metadataBuilder = LumaExportDataMetadataBuilder.forGeneious(overrideName);
        for (AnnotatedPluginDocument doc : docs) {
            docsProgress.beginSubtask("Preparing " + doc.getName());
            if (docsProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Protects the SequenceDocument cast made in buildConstructExport.
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + doc.getDocumentClass());
            }

            ExportData constructData = buildConstructExport(
                    exportData, warnings, doc, metadataBuilder, sendOptions, productSpecifier
            );

            // Keeps the construct record's id, set name and design set id per document so they can
            // be written back after the upload; a document that appears twice keeps only its last
            // entry.
            docPayloads.put(doc, Payload.of(
                    constructData.id, constructData.setName, ExportData.getStringValueFromData(constructData, "designSetId")
            ));
        }
        return exportData;
    }


    /**
     * Builds the construct record for one document, passing the shared exportData list to each
     * ExportData builder. In strict mode a missing cloning method or insert throws. The message is
     * every warning collected so far, including those from earlier documents, because the warnings
     * object is shared. In lenient mode the same gaps are only recorded. The construct is still
     * exported with an "Unknown" cloning method and whatever fragments were found.
     */
    static ExportData buildConstructExport(
            List<ExportData> exportData, SubmissionWarnings warnings, AnnotatedPluginDocument doc,
            LumaExportDataMetadataBuilder metadataBuilder, AbstractSendConstructDesignsOptions sendOptions,
            @Nullable ProductSpecifier productSpecifier
    ) throws DocumentOperationException {

        boolean strictChecking = sendOptions.isStrictChecking();
        // A genetic code chosen in the options wins; if none is set, the code is taken from the
        // document itself.
        GeneticCode code = Optional.ofNullable(sendOptions.getGeneticCode()).orElseGet(() -> GeneticCodeUtilities.getGeneticCode(doc));
        // Documents that already carry Luma metadata go through buildWithSnapgeneData; all others
        // get the plain build.
        SubmissionMetadata metadata = LumaExportDataMetadataBuilder.containsLumaMetadata(doc)
                ? metadataBuilder.buildWithSnapgeneData(doc)
                : metadataBuilder.build();
        // This is the construct's own genetic code record; it also seeds newlyCreated below, so
        // products using the same code reuse it.
        ExportData genetic = ExportData.buildGeneticCodeTable(exportData, metadata, code);

        SequenceDocument seq = (SequenceDocument) doc.getDocumentOrThrow(DocumentOperationException.class);
        CloningFragments cloningFragments = null;
        try {
            cloningFragments = CloningFragments.getCloningFragments(seq);
        } catch (DocumentOperationException ex) {
            // Only the unresolvable-source failure, recognised by its message text, is tolerated,
            // and only without strict checking. It is recorded and cloningFragments stays null,
            // which also marks the document as lacking cloning information in the next check.
            if (strictChecking || !ex.getMessage().contains("Can't obtain source sequences:")) {
                throw ex;
            } else {
                warnings.addUnresolvedSource(doc);
            }
        }
        // A null result and fragments without a cloning method both count as missing cloning
        // information. collectWarnings later hides this entry when the document was already
        // reported as an unresolved source.
        if (cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            warnings.addCloningDocument(doc);
            if (strictChecking) {
                throw new DocumentOperationException(String.join("\n", warnings.collectWarnings(false)));
            }
        }
        // With no cloning data the construct is exported with an empty fragment list and the
        // method name "Unknown".
        List<CloningFragments.CloningFragment> allFragments = cloningFragments == null
                ? Collections.emptyList() : cloningFragments.getFragments();
        String cloningMethodName = cloningFragments == null || cloningFragments.getCloningMethod() == null
                ? "Unknown" : cloningFragments.getCloningMethod().getHumanReadableName();

        // Fragments of other types stay in allFragments and still go to forConstruct, but they
        // count as neither insert nor backbone.
        List<CloningFragments.CloningFragment> insert = filterFragments(allFragments, FragmentType.Insert);
        List<CloningFragments.CloningFragment> backbones = filterFragments(allFragments, FragmentType.Backbone);

        boolean noInsert = insert == null || insert.isEmpty();
        boolean noBackbone = backbones == null || backbones.isEmpty();
        // A missing insert is fatal in strict mode. Example: fragments holding only a Backbone
        // give an empty insert list, so strict mode throws here, while lenient mode records the
        // document as insertless.
        if (noInsert) {
            warnings.addInsertless(doc);
            if (strictChecking) {
                throw new DocumentOperationException(String.join("\n", warnings.collectWarnings(false)));
            }
        }
        // A missing backbone is only ever a warning, whatever the checking mode.
        if (noBackbone) {
            warnings.addConstruct(doc);
        }

        // Collects the per-document warnings produced by forConstruct; they are added to the
        // shared warnings after product prediction.
        List<String> warningList = new ArrayList<>();
        ExportData constructData = ExportData.forConstruct(
                exportData, warningList, doc, seq, cloningMethodName, allFragments, insert, backbones, metadata, genetic, code
        );

        if (productSpecifier != null) {
            // Starts with the construct's own table, and each new genetic code met among the
            // products is added once. Tables are deduplicated within this document but not across
            // documents, because the list is rebuilt on every call.
            List<ExportData> newlyCreated = new ArrayList<>();
            newlyCreated.add(genetic);
            List<PredictedProduct> products = productSpecifier.predictProducts(doc);
            for (PredictedProduct product : products) {
                appendProducts(exportData, product, seq, warnings, metadata, constructData, newlyCreated);
            }
        }

        warnings.addWarnings(doc, warningList);
        return constructData;
    }

    /**
     * Keeps the original order; the result is never null, and empty input gives an empty list.
     */
    private static List<CloningFragments.CloningFragment> filterFragments(
            List<CloningFragments.CloningFragment> allFragments, FragmentType type) {
        return allFragments.stream()
                .filter(f -> f.getFragmentType() == type)
                .collect(Collectors.toList());
    }

    /**
     * Reuses a genetic code table from newlyCreated when one matches the product's code; otherwise
     * it builds one and remembers it. Then it adds the product records linked to the construct and
     * that table, and finally files any translation problems for the dialog.
     */
    private static void appendProducts(
            List<ExportData> exportData, PredictedProduct product, SequenceDocument doc, SubmissionWarnings warnings,
            SubmissionMetadata metadata, ExportData constructData, List<ExportData> newlyCreated)
            throws DocumentOperationException {
        ProductDetails productDetails = product.getLocation();
        GeneticCode code = productDetails.getGeneticCode();
        ExportData existing = findGeneticCodeData(newlyCreated, code);
        if (existing == null) {
            existing = ExportData.buildGeneticCodeTable(exportData, metadata, code);
            newlyCreated.add(existing);
        }
        // The override sequence, when non-null, replaces the product's own sequence.
        ExportData.appendProductRecords(
                exportData, constructData, productDetails.getProductRegion(), Optional.ofNullable(productDetails.getOverrideSequence())
                        .orElseGet(productDetails::getSequence), existing
        );
        recordAnnotations(product, doc, warnings);
    }

    /**
     * A record matches only when its type is GeneticCodes and its stored translation, name and
     * NCBI table number all equal the code's. Returns null when none matches.
     */
    @Nullable
    private static ExportData findGeneticCodeData(List<ExportData> newlyCreated, GeneticCode code) {
        String coreTranslation = code.getFormattedTranslation();
        String codeName = code.getName();
        int codeNumber = code.getNcbiTranslationTableNumber();
        return newlyCreated.stream()
                .filter(data -> data.type == ExportData.ExportDataType.GeneticCodes)
                .filter(data -> coreTranslation.equals(data.data.get("table").asText()))
                .filter(data -> codeName.equals(data.data.path("name").asText()))
                .filter(data -> codeNumber == data.data.path("number").asInt())
                .findFirst().orElse(null);
    }

    /**
     * Files the document under annotation names for the translation dialog. ORF warnings are keyed
     * by the forward annotation, while start-codon and early-termination warnings are keyed by the
     * translation annotation; the two differ only for TerminatedPrediction. The lists are created
     * even when no flag is set, so the maps can hold empty lists, which confirmTranslationWarnings
     * skips.
     */
    private static void recordAnnotations(PredictedProduct product, SequenceDocument doc, SubmissionWarnings warnings) {
        SequenceAnnotation forwardAnnotation = switch (product) {
            case OrfPrediction orf -> orf.getAnnotation();
            case TerminatedPrediction terminated -> terminated.getForwardAnnotation();
            case PlainPrediction predictedRegion -> predictedRegion.getAnnotation();
            default -> throw new MatchException(null, null);
        };
        List<SequenceDocument> missingOpenReadingFrame = warnings.openFrameMissing.computeIfAbsent(
                forwardAnnotation.getName(), k -> new ArrayList<>()
        );
        SequenceAnnotation translateAnnotation = switch (product) {
            case TerminatedPrediction terminated -> terminated.getTranslationAnnotation();
            case OrfPrediction orf -> orf.getAnnotation();
            case PlainPrediction predictedRegion -> predictedRegion.getAnnotation();
            default -> throw new MatchException(null, null);
        };
        List<SequenceDocument> missingStart = warnings.missingStartCodons.computeIfAbsent(
                translateAnnotation.getName(), k -> new ArrayList<>()
        );
        List<SequenceDocument> terminatesEarly = warnings.terminatesEarly.computeIfAbsent(
                translateAnnotation.getName(), k -> new ArrayList<>());
        // Each flag is checked on its own, so one product can add the document to several lists.
        if (product.getLocation().isMissingOpenReadingFrame()) {
            missingOpenReadingFrame.add(doc);
        }
        if (product.getLocation().isMissingStartCodon()) {
            missingStart.add(doc);
        }
        if (product.getLocation().isTerminatedEarly()) {
            terminatesEarly.add(doc);
        }
    }

    /**
     * Returns true when the user chooses cancel. Nothing is shown when the formatter yields null,
     * which is the default when no product specifier was set.
     */
    private boolean confirmPredictedProducts(SubmissionWarnings warnings) {
        String warnTemplate = warnings.renderDetails(true);
        if (warnTemplate == null) {
            return false;
        }
        StringBuilder warnStr = new StringBuilder("Unable to determine some predicted products for the following documents. " +
                "No product will be submitted for the following documents and regions." +
                "<br><br>" + warnTemplate);
        // The continue/cancel result is negated so that true means stop.
        return !Dialogs.showContinueCancelDialog("<html>%s</html>".formatted(warnStr),
                "Could not determine some predicted products", null, Dialogs.DialogIcon.WARNING
        );
    }

    /**
     * Returns true when the user chooses cancel. It tests for non-empty lists rather than
     * non-empty maps, because recordAnnotations creates an entry for every annotation name it
     * sees.
     */
    private boolean confirmTranslationWarnings(SubmissionWarnings warnings) {
        Map<String, List<SequenceDocument>> orfWarnings = warnings.openFrameMissing;
        Map<String, List<SequenceDocument>> startCodonWarnings = warnings.missingStartCodons;
        Map<String, List<SequenceDocument>> gapsInTranslation = warnings.terminatesEarly;

        boolean isMissingOrf = orfWarnings.values().stream().anyMatch(
                docs -> !docs.isEmpty()
        );
        boolean isMissingStartCodon = startCodonWarnings.values().stream().anyMatch(
                docs -> !docs.isEmpty()
        );
        boolean isMissingCdsAnnotation = gapsInTranslation.values().stream().anyMatch(
                docs -> !docs.isEmpty()
        );


        // No dialog is shown when no document was flagged in any of the three maps.
        if (!isMissingStartCodon && !isMissingOrf && !isMissingCdsAnnotation) return false;

        String message = "Translation Info";

        StringBuilder strBuf = new StringBuilder();
        strBuf.append("<html>");

        strBuf.append("<b>Some translations are missing start or stop codons</b>");

        // Sections appear as start codon, then open reading frame, then early termination. Within
        // each section, annotation names keep the first-seen order of the LinkedHashMap, and every
        // non-empty one gets its own paragraph listing document names.
        if (isMissingStartCodon) {
            for (Map.Entry<String, List<SequenceDocument>> entry : startCodonWarnings.entrySet()) {
                List<SequenceDocument> docs = entry.getValue();
                String annName = entry.getKey();
                if (!docs.isEmpty()) {
                    strBuf.append("<br><br>The following sequences were missing a start codon (\"").append(annName)
                            .append("\" annotation was used):");
                    for (SequenceDocument doc : docs) {
                        strBuf.append("<br>").append(doc.getName());
                    }
                }
            }
        }

        if (isMissingOrf) {
            for (Map.Entry<String, List<SequenceDocument>> entry : orfWarnings.entrySet()) {
                List<SequenceDocument> docs = entry.getValue();
                String annotationName = entry.getKey();
                if (!docs.isEmpty()) {
                    strBuf.append("<br><br>The following sequences do not have an open reading frame " +
                            "that meets the end of the \"").append(annotationName).append("\" annotation:");
                    for (SequenceDocument doc : docs) {
                        strBuf.append("<br>").append(doc.getName());
                    }
                }
            }
        }

        if (isMissingCdsAnnotation) {
            for (Map.Entry<String, List<SequenceDocument>> entry : gapsInTranslation.entrySet()) {
                List<SequenceDocument> docs = entry.getValue();
                String annotationName = entry.getKey();
                if (!docs.isEmpty()) {
                    strBuf.append("<br><br>The following sequences have a \"").append(annotationName).append("\" annotation that terminates early:");
                    for (SequenceDocument doc : docs) {
                        strBuf.append("<br>").append(doc.getName());
                    }
                }
            }
        }
        strBuf.append("</html>");

        // Uses an information icon, unlike the warning icon of the predicted-products dialog.
        return !Dialogs.showContinueCancelDialog(strBuf.toString(), message, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Accumulates problems across all documents of one submission. The four lists record documents
     * by problem, and the three annotation-keyed maps hold translation issues that the dialogs
     * read directly. warningsByDocument holds free-text warnings from the export builders.
     */
    static class SubmissionWarnings {
        private final List<AnnotatedPluginDocument> constructs = new ArrayList<>();
        private final List<AnnotatedPluginDocument> insertlessConstructs = new ArrayList<>();
        private final List<AnnotatedPluginDocument> cloningInfoDocuments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> unresolvedSources = new ArrayList<>();
        /**
         * The default returns null for either format, so renderDetails reports nothing until a
         * formatter is set.
         */
        private Function<Boolean, String> warningFormatter = isHtml -> null;
        private final Map<String, List<SequenceDocument>> openFrameMissing = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> missingStartCodons = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> terminatesEarly = new LinkedHashMap<>();

        /**
         * A HashMap, so per-document warnings come out in no fixed document order.
         */
        private final Map<AnnotatedPluginDocument, List<String>> warningsByDocument = new HashMap<>();

        void addConstruct(AnnotatedPluginDocument doc) {
            constructs.add(doc);
        }

        void addInsertless(AnnotatedPluginDocument doc) {
            insertlessConstructs.add(doc);
        }

        void addCloningDocument(AnnotatedPluginDocument doc) {
            cloningInfoDocuments.add(doc);
        }

        void addUnresolvedSource(AnnotatedPluginDocument doc) {
            unresolvedSources.add(doc);
        }

        public void setWarningFormatter(Function<Boolean, String> warningFormatter) {
            this.warningFormatter = warningFormatter;
        }

        public @Nullable String renderDetails(boolean isHtml) {
            return this.warningFormatter.apply(isHtml);
        }

        /**
         * Creates an entry even for an empty list; warnings are appended, so repeated calls for
         * the same document accumulate.
         */
        void addWarnings(AnnotatedPluginDocument doc, List<String> newWarning) {
            warningsByDocument.computeIfAbsent(doc, k -> new ArrayList<>()).addAll(newWarning);
        }

        /**
         * Builds one message per problem category, then appends every per-document warning; each
         * line ends with the chosen newline. Unresolved sources hide a document from the cloning
         * message, and either of those hides it from the backbone and insert messages, though one
         * document can appear in both of those. One document gets singular wording with its name
         * inline; several get a list. Example in HTML for A and B unresolved: "The source
         * documents for the fragments of constructs:<br><b>A</b><br><b>B</b><br>can not be
         * determined..." followed by <br>.
         */
        List<String> collectWarnings(boolean isHtml) {
            String newline = isHtml ? "<br>" : "\n";
            List<String> warnings = new ArrayList<>();
            List<String> missingSources = unresolvedSources.stream()
                    .map(doc -> decorateName(doc.getName(), isHtml))
                    .collect(Collectors.toList());
            if (missingSources.size() > 1) {
                warnings.add("The source documents for the fragments of constructs:" + buildListString(missingSources, newline) +
                        "can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            } else if (missingSources.size() > 0) {
                warnings.add("The source documents for the fragments of construct " + missingSources.getFirst() +
                        " can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            }
            // Unresolved documents are always also in cloningInfoDocuments, because their
            // cloningFragments is null, so this filter keeps them from being reported twice.
            List<String> missingCloning = cloningInfoDocuments.stream()
                    .filter(doc -> !unresolvedSources.contains(doc))
                    .map(doc -> decorateName(doc.getName(), isHtml))
                    .collect(Collectors.toList());
            if (missingCloning.size() > 1) {
                warnings.add("The constructs:" + buildListString(missingCloning, newline) +
                        "have no associated cloning information. Cloning method, insert, backbone, primer, and design set details will not be recorded."
                );
            } else if (missingCloning.size() > 0) {
                warnings.add("The construct " + missingCloning.getFirst() +
                        " has no associated cloning information. Cloning method, insert, backbone, primer, and design set details will not be recorded."
                );
            }
            List<String> missingBackbones = constructs.stream()
                    .filter(doc -> !cloningInfoDocuments.contains(doc) && !unresolvedSources.contains(doc))
                    .map(doc -> decorateName(doc.getName(), isHtml))
                    .collect(Collectors.toList());
            if (missingBackbones.size() > 1) {
                warnings.add("The constructs:" + buildListString(missingBackbones, newline) +
                        "have no associated backbone information. Backbone and primer details will not be recorded."
                );
            } else if (missingBackbones.size() > 0) {
                warnings.add("The construct " + missingBackbones.getFirst() +
                        " has no associated backbone information. Backbone and primer details will not be recorded."
                );
            }
            List<String> missingInsert = insertlessConstructs.stream()
                    .filter(doc -> !cloningInfoDocuments.contains(doc) && !unresolvedSources.contains(doc))
                    .map(doc -> decorateName(doc.getName(), isHtml))
                    .collect(Collectors.toList());
            if (missingInsert.size() > 1) {
                warnings.add("The constructs:" + buildListString(missingInsert, newline) +
                        "have no associated insert information. Insert and primer details will not be recorded."
                );
            } else if (missingInsert.size() > 0) {
                warnings.add("The construct " + missingInsert.getFirst() +
                        " has no associated insert information. Insert and primer details will not be recorded."
                );
            }
            if (!this.warningsByDocument.isEmpty()) {
                this.warningsByDocument.forEach((doc, ws) -> warnings.addAll(ws));
            }
            return warnings.stream().map(s -> s + newline).toList();
        }

        /**
         * Prefixes every item with the separator and adds one after the last, so ["A", "B"] with
         * "\n" becomes "\nA\nB\n". The list therefore starts on a new line after the colon, and
         * the following text starts on a new line after it.
         */
        private static String buildListString(List<String> missingCloning, String newline) {
            StringBuilder builder = new StringBuilder();
            for (String doc : missingCloning) {
                builder.append(newline).append(doc);
            }
            builder.append(newline);
            return builder.toString();
        }

        /**
         * Bold only in the HTML form.
         */
        private static String decorateName(String name, boolean isHtml) {
            return isHtml ? "<b>" + name + "</b>" : name;
        }
    }
}
