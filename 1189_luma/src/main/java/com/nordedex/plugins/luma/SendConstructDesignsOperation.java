/*
 * Submits the selected nucleotide sequences to Luma as construct designs, then records the
 * submission details on each sequence. getOptions gates the action behind the Luma licence.
 * runOperation asks the options for predicted-product regions and builds export records for each
 * document through prepareDocuments and buildDocumentExportData. Problems found along the way are
 * gathered in one shared SendConstructDesignsWarnings object, which three confirmation dialogs
 * then read, and any of them can cancel the run. Only after every dialog is passed does it upload
 * the records and write Luma metadata and a history entry onto each document.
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
import com.nordedex.plugins.luma.predictedproducts.AnnotationToStopCodonRegion;
import com.nordedex.plugins.luma.predictedproducts.BetweenTwoAnnotationsRegion;
import com.nordedex.plugins.luma.predictedproducts.ExtractedRegion;
import com.nordedex.plugins.luma.predictedproducts.ExtractedRegions;
import com.nordedex.plugins.luma.predictedproducts.PredictedProduct;
import com.nordedex.plugins.luma.predictedproducts.WholeAnnotationRegion;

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

/**
 * Menu action that turns each selected sequence's cloning fragments and predicted products into
 * ExportData records and uploads them, reporting gaps to the user before anything is sent.
 */
public class SendConstructDesignsOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the Luma submenu, kept out of the popup menu and workflows, and offered only
        // to pro users.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions, new GeneiousActionOptions("Send Construct Designs...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51)
                .setAvailableToWorkflows(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more construct designs to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE) };
    }

    /**
     * Without the Luma licence, the upgrade dialog is shown and Canceled is thrown, so no options
     * panel is ever built.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendConstructDesignsOptions(documents);
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Relies on the Options object being the one built by getOptions; any other Options type
        // fails this cast.
        AbstractSendConstructDesignsOptions sendOptions = (AbstractSendConstructDesignsOptions)options;
        // Two top-level progress steps: preparing the records and submitting them.
        CompositeProgressListener progressForTotal = new CompositeProgressListener(progressListener, 2);
        progressForTotal.beginSubtask("Preparing submission...");
        // Filled during preparation but applied only after the upload call returns, so a failed or
        // cancelled upload leaves the documents unmarked.
        Map<AnnotatedPluginDocument, AttachedMetadata> metadataToSave = new HashMap<>();
        // May be null; then no predicted products are added, and the error function keeps its
        // default, which reports no errors.
        ExtractedRegions predictedProductResults = sendOptions.computeSelectedIntervals(annotatedDocuments);
        SendConstructDesignsWarnings warnings = new SendConstructDesignsWarnings();
        if(predictedProductResults != null) {
            warnings.setPredictedProductsErrors(predictedProductResults::errors);
        }
        List<ExportData> data = prepareDocuments(annotatedDocuments, sendOptions, progressForTotal, metadataToSave, warnings, predictedProductResults);
        // The three dialogs run in a fixed order: general warnings, then predicted-product
        // failures, then codon problems. Cancelling any of them throws before upload, so nothing
        // is sent.
        if(showAndCancelWarningDialog(warnings.buildWarningsList(true), "Partial Construct Details", "Submission preparation produced the following warnings")) {
            throw new DocumentOperationException.Canceled();
        }
        if(showAndCancelPredictedProductErrorsDialog(warnings)) {
            throw new DocumentOperationException.Canceled();
        }
        if(showAndCancelUnexpectedCodonWarningDialog(warnings)) {
            throw new DocumentOperationException.Canceled();
        }
        progressForTotal.beginSubtask("Submitting to Luma...");
        uploadAndAttachMetadata(data, metadataToSave);
        progressForTotal.setComplete();
        // Creates no new documents; the results are the metadata and history written onto the
        // selected documents.
        return Collections.emptyList();
    }

    protected void uploadAndAttachMetadata(
            List<ExportData> data,
            Map<AnnotatedPluginDocument, AttachedMetadata> metadataToSave
    ) throws DocumentOperationException {
        // If the upload throws, the loop below never runs. An IOException while attaching metadata
        // stops the loop, so documents later in the map keep no metadata even though the upload
        // already happened.
        this.upload(data);
        for(Map.Entry<AnnotatedPluginDocument, AttachedMetadata> entry : metadataToSave.entrySet()) {
            attachMetadataToDocument(entry.getKey(), entry.getValue());
        }
    }

    private void attachMetadataToDocument(AnnotatedPluginDocument document, AttachedMetadata metadata) throws DocumentOperationException {
        try {
            // Reads any Luma metadata the document already has, overlays the submission id, set
            // name and design set id, and writes the result back.
            LumaDocumentMetadata.readFromApd(document)
                    .withSubmissionId(metadata.sequenceId)
                    .withSetName(metadata.setName)
                    .withDesignSetId(metadata.designSetId)
                    .applyTo(document);
            DocumentHistoryEntry e = document.getDocumentHistory().createDocumentHistoryEntry();
            // The history entry stores the time of sending as Date.toString text.
            e.addField("SendConstructDesignsOperation.Sent", "Sent to Luma Constructs", new Date().toString());
            document.getDocumentHistory().addHistoryEntry(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private List<ExportData> prepareDocuments(
            AnnotatedPluginDocument[] annotatedDocuments,
            AbstractSendConstructDesignsOptions options,
            CompositeProgressListener progressForTotal,
            Map<AnnotatedPluginDocument,AttachedMetadata> metadataToSave,
            SendConstructDesignsWarnings warnings,
            @Nullable ExtractedRegions predictedProductResults
    ) throws DocumentOperationException {
        List<ExportData> data = new ArrayList<>();
        // Nested progress with one subtask per document inside the first top-level step.
        CompositeProgressListener progressForWritingBody = new CompositeProgressListener(progressForTotal, annotatedDocuments.length);
        LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forGeneious(options.getSetName());
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            progressForWritingBody.beginSubtask("Preparing " + document.getName());
            // Cancellation is checked once per document, before its records are built.
            if (progressForWritingBody.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Refuses any selected document whose class is not a sequence, as a guard alongside
            // the selection signature.
            if(!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + document.getDocumentClass());
            }
            // Records are never added to data here; the list goes to buildDocumentExportData,
            // whose ExportData calls receive it.
            ExportData construct = buildDocumentExportData(data, warnings, document, builder, options, predictedProductResults);
            // designSetId is read back from the construct record's data rather than from the
            // options.
            metadataToSave.put(document, AttachedMetadata.forConstruct(
                    construct.id,
                    construct.setName,
                    ExportData.getStringValueFromData(construct, "designSetId")
            ));
        }
        return data;
    }

    /**
     * Builds the construct record for one document, plus a genetic code table and any
     * predicted-product records. With strict fragment checking, a missing cloning method or insert
     * aborts the whole run. Otherwise these become warnings and the construct is built from
     * whatever fragments exist. The shared exportData list and warnings object carry state across
     * documents.
     */
    static ExportData buildDocumentExportData(
            List<ExportData> exportData, SendConstructDesignsWarnings warnings,
            AnnotatedPluginDocument document,
            LumaExportDataMetadataBuilder builder,
            AbstractSendConstructDesignsOptions options,
            @Nullable ExtractedRegions predictedProductRegions
    ) throws DocumentOperationException {
        boolean isStrictCheckingOfFragments = options.isStrictCheckingOfFragments();
        // An explicit genetic code from the options takes priority; otherwise a default is worked
        // out from this document.
        GeneticCode geneticCode = Optional.ofNullable(options.getGeneticCode()).orElseGet(() -> LumaUtils.defaultGeneticCode(document));

        final SubmissionMetadata documentSpecificMetadata;
        // Documents that already carry Luma metadata get it merged in through
        // buildWithSnapgeneData; others use only the set-level metadata.
        if(LumaExportDataMetadataBuilder.containsLumaMetadata(document)) {
            documentSpecificMetadata = builder.buildWithSnapgeneData(document);
        }
        else {
            documentSpecificMetadata = builder.build();
        }
        // Built before the construct so the construct can refer to this table and predicted
        // products can reuse it.
        ExportData geneticCodeTable = ExportData.buildGeneticCodeTable(exportData, documentSpecificMetadata, geneticCode);

        SequenceDocument sequenceDocument = document.getDocumentOrThrow(DocumentOperationException.class);
        CloningFragments cloningFragments = null;
        try {
            cloningFragments = CloningFragments.getCloningFragments(sequenceDocument);
        } catch (DocumentOperationException e) {
            // Only a failure whose message contains the missing-source text is turned into a
            // warning, and only in non-strict mode; cloningFragments then stays null. Every other
            // failure is rethrown.
            if (!isStrictCheckingOfFragments && e.getMessage().contains("Can't obtain source sequences:")) {
                warnings.addMissingSourceDocuments(document);
            } else {
                throw e;
            }
        }
        // A null result and a result without a cloning method are treated alike.
        if (cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            warnings.addMissingCloningMethod(document);
            if (isStrictCheckingOfFragments) {
                // The warnings object is shared across documents, so this message also lists
                // warnings recorded for documents prepared earlier.
                throw new DocumentOperationException(String.join("\n", warnings.buildWarningsList(false)));
            }
        }
        List<CloningFragments.CloningFragment> extractedCloningFragments;
        // A null result becomes an empty list, so the type filters below still work and produce
        // empty insert and backbone lists.
        if (cloningFragments == null) {
            extractedCloningFragments = Collections.emptyList();
        } else {
            extractedCloningFragments = cloningFragments.getFragments();
        }
        String cloningMethod;
        if (cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            cloningMethod = "Unknown";
        } else {
            cloningMethod = cloningFragments.getCloningMethod().getHumanReadableName();
        }
        List<CloningFragments.CloningFragment> insertFragments = getCloningFragments(extractedCloningFragments, FragmentType.Insert);
        List<CloningFragments.CloningFragment> backboneFragments = getCloningFragments(extractedCloningFragments, FragmentType.Backbone);
        // A document with no fragments at all is recorded as missing a cloning method, an insert
        // and a backbone. buildWarningsList later removes the overlap.
        boolean noInsertFragments = insertFragments == null || insertFragments.isEmpty();
        boolean noBackboneFragments = backboneFragments == null || backboneFragments.isEmpty();
        if (noInsertFragments) {
            warnings.addMissingInsertFragment(document);
            // A missing insert is fatal under strict checking, while a missing backbone below only
            // ever produces a warning.
            if (isStrictCheckingOfFragments) {
                throw new DocumentOperationException(String.join("\n", warnings.buildWarningsList(false)));
            }
        }
        if(noBackboneFragments) {
            warnings.addMissingBackboneFragment(document);
        }

        // Handed to ExportData.forConstruct; whatever it holds afterwards is stored under this
        // document.
        List<String> otherWarnings = new ArrayList<>();
        ExportData construct = ExportData.forConstruct(exportData, otherWarnings, document, sequenceDocument, cloningMethod, extractedCloningFragments, insertFragments, backboneFragments, documentSpecificMetadata, geneticCodeTable, geneticCode);
        if(predictedProductRegions != null) {
            // Per-document cache of genetic code tables, seeded with the document's own table.
            // Products that use the same code reuse it instead of building a duplicate.
            List<ExportData> documentGeneticCodeTables = new ArrayList<>();
            documentGeneticCodeTables.add(geneticCodeTable);
            for(ExtractedRegion productRegion : predictedProductRegions.getRegions(document)) {
                appendPredictedProduct(exportData, productRegion, sequenceDocument, warnings, documentSpecificMetadata, construct, documentGeneticCodeTables);
            }
        }
        warnings.addOther(document, otherWarnings);
        return construct;
    }

    /**
     * Returns a new list of the fragments of the given type, kept in their original order; it is
     * empty, not null, when none match.
     */
    private static List<CloningFragments.CloningFragment> getCloningFragments(List<CloningFragments.CloningFragment> allCloningFragments, FragmentType fragmentType) {
        return allCloningFragments
                .stream()
                .filter(cloningFragment -> cloningFragment.getFragmentType() == fragmentType)
                .collect(Collectors.toList());
    }

    /**
     * Adds the records for one predicted product, reusing a matching genetic code table or
     * building and caching a new one, then records its codon problems.
     */
    private static void appendPredictedProduct(
            List<ExportData> existing,
            ExtractedRegion region,
            SequenceDocument sequenceDocument,
            SendConstructDesignsWarnings warnings,
            SubmissionMetadata documentSpecificMetadata,
            ExportData construct,
            List<ExportData> documentGeneticCodeTables
    ) throws DocumentOperationException {
        PredictedProduct product = region.predictedProduct();
        GeneticCode geneticCode = product.usedGeneticCode();
        ExportData geneticCodeTable = findExistingGeneticCode(documentGeneticCodeTables, geneticCode);
        if(geneticCodeTable == null) {
            geneticCodeTable = ExportData.buildGeneticCodeTable(existing, documentSpecificMetadata, geneticCode);
            documentGeneticCodeTables.add(geneticCodeTable);
        }

        SequenceDocument translation = product.translation();
        // Prefers the nucleotides that include the stop codon and falls back to the plain original
        // nucleotides when that is null.
        SequenceDocument originalNucleotides = Optional.ofNullable(product.originalNucleotidesWithStop()).orElseGet(product::originalNucleotides);
        ExportData.appendProductRecords(existing, construct, translation, originalNucleotides, geneticCodeTable);
        recordProductWarnings(region, sequenceDocument, warnings);
    }

    /**
     * Finds a GeneticCodes record whose table text, name and NCBI table number all equal the given
     * code's values. For example, a product translated with the document's own code matches the
     * seeded table, so no second table is built.
     */
    @Nullable
    private static ExportData findExistingGeneticCode(List<ExportData> existing, GeneticCode geneticCode) {
        String formattedTranslation = geneticCode.getFormattedTranslation();
        String name = geneticCode.getName();
        int number = geneticCode.getNcbiTranslationTableNumber();
        return existing.stream()
                .filter(data -> data.type == ExportData.ExportDataType.GeneticCodes &&
                        formattedTranslation.equals(data.data.get("table").asText()) &&
                        name.equals(data.data.path("name").asText()) &&
                        number == data.data.path("number").asInt()
                )
                .findFirst()
                .orElse(null);
    }

    private static void recordProductWarnings(ExtractedRegion region, SequenceDocument sequence, SendConstructDesignsWarnings warnings) {
        // Neither switch has a default, so they compile only while these three record types cover
        // every ExtractedRegion. The stop-codon key comes from the end annotation for a region
        // between two annotations, and from the single annotation for the other types.
        SequenceAnnotation stopCodonWarningAnnotation = switch (region) {
            case AnnotationToStopCodonRegion toStopCodonRegion -> toStopCodonRegion.fromAnnotation();
            case BetweenTwoAnnotationsRegion betweenTwoAnnotations -> betweenTwoAnnotations.toAnnotation();
            case WholeAnnotationRegion wholeAnnotation -> wholeAnnotation.annotation();
        };
        // computeIfAbsent creates an empty list even when nothing is wrong, so the dialog must
        // check for non-empty lists. Keys are annotation names: two documents whose "CDS" regions
        // both lack a start codon are listed under the same "CDS" entry.
        List<SequenceDocument> incorrectStopsForRegion = warnings.incorrectStopCodons.computeIfAbsent(stopCodonWarningAnnotation.getName(), k -> new ArrayList<>());
        SequenceAnnotation fromAnnotation = switch(region) {
            case BetweenTwoAnnotationsRegion r -> r.fromAnnotation();
            case AnnotationToStopCodonRegion r -> r.fromAnnotation();
            case WholeAnnotationRegion r -> r.annotation();
        };
        // Missing-start and early-termination problems are both keyed by the region's start or
        // whole annotation.
        List<SequenceDocument> missingStartsForRegion = warnings.missingStartCodons.computeIfAbsent(fromAnnotation.getName(), k -> new ArrayList<>());
        List<SequenceDocument> earlyTerminationsStartsForRegion = warnings.earlyTerminations.computeIfAbsent(fromAnnotation.getName(), k -> new ArrayList<>());

        if (region.predictedProduct().incorrectStopCodon()) {
            incorrectStopsForRegion.add(sequence);
        }
        if (region.predictedProduct().missingStartCodon()) {
            missingStartsForRegion.add(sequence);
        }
        if(region.predictedProduct().earlyTermination()) {
            earlyTerminationsStartsForRegion.add(sequence);
        }
    }

    /**
     * Returns true only when there are predicted-product errors and the user picks cancel. A null
     * error text means none, so the dialog is skipped.
     */
    private boolean showAndCancelPredictedProductErrorsDialog(SendConstructDesignsWarnings warnings) {
        String maybeErrors = warnings.getPredictedProductErrors(true);
        if(maybeErrors == null) {
            return false;
        }
        StringBuilder message = new StringBuilder("""
                    Unable to determine some predicted products for the following documents. No product will be submitted for the following documents and regions.<br><br>""" + maybeErrors);
        return !Dialogs.showContinueCancelDialog(
                "<html>%s</html>".formatted(message),
                "Could not determine some predicted products",
                null,
                Dialogs.DialogIcon.WARNING
        );
    }

    /**
     * Returns true only when the user cancels. If every list is empty, no dialog is shown and the
     * run continues.
     */
    private boolean showAndCancelUnexpectedCodonWarningDialog(SendConstructDesignsWarnings warnings) {
        Map<String, List<SequenceDocument>> incorrectStopCodons = warnings.incorrectStopCodons;
        Map<String, List<SequenceDocument>> missingStartCodons = warnings.missingStartCodons;
        Map<String, List<SequenceDocument>> earlyTerminations = warnings.earlyTerminations;
        boolean shouldShowIncorrectStopCodons = incorrectStopCodons.values().stream().anyMatch(list -> !list.isEmpty());
        boolean shouldShowMissingStartCodons = missingStartCodons.values().stream().anyMatch(list -> !list.isEmpty());
        boolean shouldShowEarlyTerminations = earlyTerminations.values().stream().anyMatch(list -> !list.isEmpty());
        if (shouldShowMissingStartCodons || shouldShowIncorrectStopCodons || shouldShowEarlyTerminations) {
            String title = "Translation Info";
            StringBuilder details = new StringBuilder();
            details.append("<html>");
            details.append("<b>Some translations are missing start or stop codons</b>");
            if (shouldShowMissingStartCodons) {
                // Entries appear in the LinkedHashMap's insertion order, that is, the order in
                // which each annotation name was first seen while recording products.
                for(Map.Entry<String, List<SequenceDocument>> entry : missingStartCodons.entrySet()) {
                    List<SequenceDocument> list = entry.getValue();
                    String startAnnotationName = entry.getKey();
                    if (!list.isEmpty()) {
                        details.append("<br><br>The following sequences were missing a start codon (\"").append(startAnnotationName).append("\" annotation was used):");
                        for (SequenceDocument doc : list) {
                            details.append("<br>").append(doc.getName());
                        }
                    }
                }
            }
            if (shouldShowIncorrectStopCodons) {
                for(Map.Entry<String, List<SequenceDocument>> entry : incorrectStopCodons.entrySet()) {
                    List<SequenceDocument> list = entry.getValue();
                    String endAnnotationName = entry.getKey();
                    if (!list.isEmpty()) {
                        details.append("<br><br>The following sequences do not have an open reading frame that meets the end of the \"").append(endAnnotationName).append("\" annotation:");
                        for (SequenceDocument doc : list) {
                            details.append("<br>").append(doc.getName());
                        }
                    }
                }
            }
            if (shouldShowEarlyTerminations) {
                for (Map.Entry<String, List<SequenceDocument>> entry : earlyTerminations.entrySet()) {
                    List<SequenceDocument> list = entry.getValue();
                    String endAnnotationName = entry.getKey();
                    if (!list.isEmpty()) {
                        details.append("<br><br>The following sequences have a \"").append(endAnnotationName).append("\" annotation that terminates early:");
                        for (SequenceDocument doc : list) {
                            details.append("<br>").append(doc.getName());
                        }
                    }
                }
            }
            details.append("</html>");
            return !Dialogs.showContinueCancelDialog(details.toString(), title, null, Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

    /**
     * Collects every problem found while preparing one submission, across all documents. It is
     * written during preparation and read by the error message in strict mode and by the three
     * dialogs.
     */
    static class SendConstructDesignsWarnings {
        private final List<AnnotatedPluginDocument> missingBackboneFragments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> missingInsertFragments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> missingCloningMethod = new ArrayList<>();
        private final List<AnnotatedPluginDocument> missingSourceDocuments = new ArrayList<>();

        /**
         * The default returns null for either format, which callers read as no predicted-product
         * errors.
         */
        private Function<Boolean, String> predictedProductErrors = isHtml -> null;

        /**
         * Each map goes from annotation name to the sequences whose product had that problem, in
         * first-seen order.
         */
        private final Map<String, List<SequenceDocument>> incorrectStopCodons = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> missingStartCodons = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> earlyTerminations = new LinkedHashMap<>();

        /**
         * A HashMap, so per-document warnings come out in no defined order.
         */
        private final Map<AnnotatedPluginDocument, List<String>> otherWarnings = new HashMap<>();

        void addMissingBackboneFragment(AnnotatedPluginDocument document) {
            this.missingBackboneFragments.add(document);
        }
        void addMissingInsertFragment(AnnotatedPluginDocument document) {
            this.missingInsertFragments.add(document);
        }
        void addMissingCloningMethod(AnnotatedPluginDocument document) {
            this.missingCloningMethod.add(document);
        }
        void addMissingSourceDocuments(AnnotatedPluginDocument document) {
            this.missingSourceDocuments.add(document);
        }
        public void setPredictedProductsErrors(Function<Boolean, String> errors) {
            this.predictedProductErrors = errors;
        }
        @Nullable
        public String getPredictedProductErrors(boolean isHtml) {
            return predictedProductErrors.apply(isHtml);
        }
        void addOther(AnnotatedPluginDocument document, List<String> warnings) {
            // Repeated calls for the same document append to its existing list.
            this.otherWarnings.computeIfAbsent(document, d -> new ArrayList<>()).addAll(warnings);
        }

        /**
         * Formats the gathered warnings as user messages, each ending with a line break: "<br>"
         * with bold names for HTML, or "\n" with plain names. A document missing its source
         * documents is reported only under that heading and is left out of the cloning-method,
         * backbone and insert messages. A document missing a cloning method is likewise left out
         * of the backbone and insert messages.
         */
        List<String> buildWarningsList(boolean htmlFormatNames) {
            String lineBreak = htmlFormatNames ? "<br>" : "\n";
            List<String> list = new ArrayList<>();
            List<String> missingSourceDocumentsNames = missingSourceDocuments.stream().map(b -> formatName(b.getName(), htmlFormatNames)).toList();
            // Several names use the plural wording with one name per line. With HTML on and names
            // A and B, the message reads "...constructs:<br><b>A</b><br><b>B</b><br>can not be
            // determined...".
            if (missingSourceDocumentsNames.size() > 1) {
                list.add("The source documents for the fragments of constructs:" + namesOnSeparateLines(missingSourceDocumentsNames, lineBreak) + "can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            } else if (missingSourceDocumentsNames.size() > 0) {
                list.add("The source documents for the fragments of construct " + missingSourceDocumentsNames.getFirst() + " can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            }
            List<String> missingCloningMethodOther = missingCloningMethod.stream().filter(b -> !missingSourceDocuments.contains(b)).map(b -> formatName(b.getName(), htmlFormatNames)).toList();
            if (missingCloningMethodOther.size() > 1) {
                list.add("The constructs:" + namesOnSeparateLines(missingCloningMethodOther, lineBreak) + "have no associated cloning information. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            } else if (missingCloningMethodOther.size() > 0) {
                list.add("The construct " + missingCloningMethodOther.getFirst() + " has no associated cloning information. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            }
            List<String> missingBackbonesOther = missingBackboneFragments.stream().filter(b -> !missingCloningMethod.contains(b) && !missingSourceDocuments.contains(b)).map(b -> formatName(b.getName(), htmlFormatNames)).toList();
            if (missingBackbonesOther.size() > 1) {
                list.add("The constructs:" + namesOnSeparateLines(missingBackbonesOther, lineBreak) + "have no associated backbone information. Backbone and primer details will not be recorded.");
            } else if (missingBackbonesOther.size() > 0) {
                list.add("The construct " + missingBackbonesOther.getFirst() + " has no associated backbone information. Backbone and primer details will not be recorded.");
            }
            List<String> missingInsertsOther = missingInsertFragments.stream().filter(b -> !missingCloningMethod.contains(b) && !missingSourceDocuments.contains(b)).map(b -> formatName(b.getName(), htmlFormatNames)).toList();
            if (missingInsertsOther.size() > 1) {
                list.add("The constructs:" + namesOnSeparateLines(missingInsertsOther, lineBreak) + "have no associated insert information. Insert and primer details will not be recorded.");
            } else if (missingInsertsOther.size() > 0) {
                list.add("The construct " + missingInsertsOther.getFirst() + " has no associated insert information. Insert and primer details will not be recorded.");
            }
            if (!otherWarnings.isEmpty()) {
                // Messages from ExportData.forConstruct are appended as they are, without the bold
                // names or grouping used above.
                otherWarnings.forEach((d, w) -> list.addAll(w));
            }
            return list.stream().map(warning -> warning + lineBreak).toList();
        }

        /**
         * Puts a break before each name and one after the last, so the text around the list stays
         * on its own lines.
         */
        private static String namesOnSeparateLines(List<String> names, String lineBreak) {
            StringBuilder builder = new StringBuilder();
            for(String name : names) {
                builder.append(lineBreak).append(name);
            }
            builder.append(lineBreak);
            return builder.toString();
        }

        private static String formatName(String name, boolean htmlFormatNames) {
            return htmlFormatNames ? "<b>" + name + "</b>" : name;
        }
    }
}
