/*
 * Prepares selected construct-design sequences for upload to Luma. For each document it reads the
 * cloning fragments, builds a genetic-code table record, the construct record and any
 * predicted-product records, and adds them all to one shared export list. It also queues a task
 * that later writes the Luma ids back onto that document. One WarningCollector gathers problems
 * across every document; a callback handed to UploadResult shows them in three confirmation
 * dialogs, and any of them can cancel. With strict fragment checking, missing cloning or insert
 * information throws instead of only warning.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;
import com.nordedex.plugins.luma.predictedproducts.ForwardProduct;
import com.nordedex.plugins.luma.predictedproducts.ProductDetails;
import com.nordedex.plugins.luma.predictedproducts.ProductPredictor;
import com.nordedex.plugins.luma.predictedproducts.ProductSource;
import com.nordedex.plugins.luma.predictedproducts.ReverseProduct;
import com.nordedex.plugins.luma.predictedproducts.TranslationProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendConstructDesignsOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return createActionOptions("Send Construct Designs...", 0.51);
    }

    @Override
    public String getHelp() {
        return "Select one or more construct designs to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no practical upper limit.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        NucleotideSequenceDocument.class,
                        1,
                        Integer.MAX_VALUE
                )
        };
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>" +
                "Your submission was not canceled, all sequences were submitted and Luma details have been attached to the" +
                " sequences as meta-data, accessible from the Info tab" +
                "</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>" +
                "Luma details have been attached to the sequences as meta-data, accessible from the Info tab" +
                "</html>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Options createOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SendConstructDesignsOptions(documents);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UploadResult prepareUpload(AnnotatedPluginDocument[] annotatedDocuments, Options optionsIn, ProgressListener progressListener) throws DocumentOperationException {
        // The options are expected to be an AbstractSendConstructDesignsOptions; any other Options
        // type fails here with a ClassCastException.
        AbstractSendConstructDesignsOptions options = (AbstractSendConstructDesignsOptions)optionsIn;
        // May be null. Then no product records are built, and the collector keeps its default
        // formatter, which returns null, so confirmPartialProducts shows nothing.
        ProductPredictor predictedProducts = options.getPredictedProducts(annotatedDocuments);
        WarningCollector warningCollector = new WarningCollector();
        if (predictedProducts != null) {
            // The predictor's describeMissingProducts becomes the source of the partial-products
            // text that getWarningText later asks for.
            warningCollector.setWarningFormatter(predictedProducts::describeMissingProducts);
        }
        // Shared output list: buildExportData and appendProduct append genetic-code, construct and
        // product records here for all documents, and the whole list goes to UploadResult.
        final List<ExportData> exportData = new ArrayList<>();
        List<UploadTask> uploadTasks = new ArrayList<>();
        // Splits progress evenly into one subtask per selected document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        LumaExportDataMetadataBuilder exportDataMetadataBuilder = LumaExportDataMetadataBuilder.forGeneious(options.getNameValue());

        for(AnnotatedPluginDocument apd : annotatedDocuments) {
            compositeProgressListener.beginSubtask("Preparing " + apd.getName());
            // Cancellation is checked once per document, before any work is done on it, and aborts
            // the whole preparation.
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A non-sequence document aborts all preparation with an unchecked exception rather
            // than being skipped.
            if (!SequenceDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + apd.getDocumentClass());
            }

            ExportData constructData = buildExportData(exportData, warningCollector, apd, exportDataMetadataBuilder, options, predictedProducts);
            // The design set id is read now from the built record. The upload task only captures
            // the values, and metadata is written to the document when the task runs.
            String designSetId = ExportData.getStringValueFromData(constructData, "designSetId");
            uploadTasks.add(new UploadTask(apd.getName(),
                    () -> sendConstruct(apd, constructData.id, constructData.setName, designSetId)));
        }

        // The callback runs the dialogs in a fixed order: general warnings, then missing products,
        // then codon problems. The first cancel throws, so later dialogs are never shown.
        return new UploadResult(exportData, uploadTasks, () -> {
            // true requests HTML output, so each warning ends with a <br> spacer and names are
            // bold.
            List<String> warnings = warningCollector.buildWarnings(true);
            boolean cancel = confirmWarnings(warnings, "Partial Construct Details", "Submission preparation produced the following warnings");
            if(cancel) {
                throw new DocumentOperationException.Canceled();
            }

            cancel = confirmPartialProducts(warningCollector);
            if (cancel) {
                throw new DocumentOperationException.Canceled();
            }

            cancel = confirmTranslationWarnings(warningCollector);
            if(cancel) {
                throw new DocumentOperationException.Canceled();
            }
        });
    }

    private static void sendConstruct(final AnnotatedPluginDocument apd, final String id, final String setName, final String designSetId) throws DocumentOperationException {
        // Starts from the document's existing Luma metadata and overwrites only the id, set name
        // and design set id before writing the construct fields back. It then stamps a sent field
        // with the current time as text.
        final LumaDocumentMetadata metadata = LumaDocumentMetadata.fromDocument(apd);
        metadata.setId(id).setSetName(setName).setDesignSetId(designSetId).writeConstructTo(apd);
        addMetadataField(apd, "SendConstructDesignsOperation.Sent", "Sent to Luma Constructs", new Date().toString());
    }

    /**
     * Returns true when the user chose to cancel. An empty warning list shows no dialog and
     * returns false.
     */
    private static boolean confirmWarnings(final List<String> warnings, String title, String heading) {
        if(warnings.isEmpty()) {
            return false;
        }
        // Warnings are joined with two breaks, and each already ends with a <br> from
        // buildWarnings.
        return !LumaUtils.confirmProceedDialog("<html><b>" + heading + ":</b><br><br>" + String.join("<br><br>", warnings) + "</html>",
                title,
                Dialogs.DialogIcon.INFORMATION);

    }

    /**
     * Builds the export records for one document, in order: genetic code, submission metadata,
     * code table, cloning fragments, warnings, construct record, then product records. Warnings go
     * into the shared collector; strict mode turns missing cloning or insert data into an
     * exception.
     */
    static ExportData buildExportData(List<ExportData> exportData, WarningCollector warningCollector, AnnotatedPluginDocument apd,
                                      LumaExportDataMetadataBuilder exportDataMetadataBuilder, AbstractSendConstructDesignsOptions options,
                                      @Nullable ProductPredictor predictedProducts) throws DocumentOperationException {
        final boolean strictChecking = options.isStrictFragmentChecking();
        // The genetic code chosen in the options wins; if it is null, the code is taken from the
        // document itself.
        GeneticCode geneticCode = Optional.ofNullable(options.getGeneticCode()).orElseGet(() -> LumaUtils.getGeneticCode(apd));
        SubmissionMetadata submissionMetadata;
        // Documents that already carry Luma metadata get it merged into their submission metadata;
        // others get the plain metadata.
        if (LumaExportDataMetadataBuilder.containsLumaMetadata(apd)) {
            submissionMetadata = exportDataMetadataBuilder.buildWithSnapgeneData(apd);
        } else {
            submissionMetadata = exportDataMetadataBuilder.build();
        }
        // This table is referenced by the construct record and also seeds the list of code tables
        // that products can reuse.
        ExportData geneticCodeTableData = ExportData.buildGeneticCodeTable(exportData, submissionMetadata, geneticCode);
        SequenceDocument sequenceDocument = (SequenceDocument) apd.getDocumentOrThrow(DocumentOperationException.class);
        CloningFragments cloningFragments = null;
        try {
            cloningFragments = CloningFragments.getCloningFragments(sequenceDocument);
        } catch (DocumentOperationException ex) {
            // In strict mode any fragment failure aborts. Otherwise only the
            // missing-source-sequences message becomes a warning, and cloningFragments stays null.
            if (strictChecking) {
                throw ex;
            }

            // Missing source sequences only produce a warning
            if (ex.getMessage().contains("Can't obtain source sequences:")) {
                warningCollector.addSourceFailedDocument(apd);
            } else {
                throw ex;
            }
        }

        // A missing cloning method is treated like missing fragments. The strict-mode message is
        // built from the shared collector, so it also lists problems recorded for earlier
        // documents, as plain text.
        if(cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            warningCollector.addCloningDocument(apd);
            if(strictChecking) {
                throw new DocumentOperationException(String.join("\n", warningCollector.buildWarnings(false)));
            }
        }

        // With no fragments the list is empty, so both type filters below return empty lists and
        // the insert and backbone warnings are both recorded.
        final List<CloningFragments.CloningFragment> fragments = cloningFragments == null ? Collections.emptyList() : cloningFragments.getFragments();
        final String cloningMethod = cloningFragments == null || cloningFragments.getCloningMethod() == null ? "Unknown" : cloningFragments.getCloningMethod().getHumanReadableName();
        final List<CloningFragments.CloningFragment> insertFragments = filterFragmentsByType(fragments, FragmentType.Insert);
        final List<CloningFragments.CloningFragment> backboneFragments = filterFragmentsByType(fragments, FragmentType.Backbone);
        boolean missingInsert = insertFragments == null || insertFragments.isEmpty();
        boolean missingBackbone = backboneFragments == null || backboneFragments.isEmpty();
        // Only a missing insert is fatal under strict checking; a missing backbone always just
        // warns.
        if(missingInsert) {
            warningCollector.addInsertDocument(apd);
            if(strictChecking) {
                throw new DocumentOperationException(String.join("\n", warningCollector.buildWarnings(false)));
            }
        }
        if(missingBackbone) {
            warningCollector.addConstructDocument(apd);
        }

        // Filled by ExportData.forConstruct with per-document messages, which are passed to the
        // collector after products are added.
        List<String> documentWarnings = new ArrayList<>();
        ExportData constructData = ExportData.forConstruct(exportData, documentWarnings, apd, sequenceDocument,
                cloningMethod, fragments, insertFragments, backboneFragments, submissionMetadata,
                geneticCodeTableData, geneticCode);
        if(predictedProducts != null) {
            // The list is per document and starts with this document's code table, so products
            // using the same genetic code reuse that record instead of building another.
            List<ExportData> usedGeneticCodes = new ArrayList<>();
            usedGeneticCodes.add(geneticCodeTableData);
            for (ProductSource productSource : predictedProducts.getProducts(apd)) {
                appendProduct(exportData, productSource, sequenceDocument, warningCollector, submissionMetadata, constructData, usedGeneticCodes);
            }
        }
        warningCollector.addDocumentWarnings(apd, documentWarnings);
        return constructData;
    }

    /**
     * Keeps only fragments of the given type, in their original order; an empty input gives an
     * empty list.
     */
    private static List<CloningFragments.CloningFragment> filterFragmentsByType(List<CloningFragments.CloningFragment> fragments, FragmentType type) {
        return fragments.stream().filter(f -> f.getFragmentType() == type).collect(Collectors.toList());
    }

    /**
     * Adds one predicted product's records to the export list, linked to the construct. It then
     * records its codon problems.
     */
    private static void appendProduct(List<ExportData> exportData, ProductSource productSource, SequenceDocument sequenceDocument, WarningCollector warningCollector, SubmissionMetadata submissionMetadata, ExportData constructData, List<ExportData> usedGeneticCodes) throws DocumentOperationException {
        ProductDetails productDetails = productSource.getDetails();
        final GeneticCode geneticCode = productDetails.getGeneticCode();
        ExportData foundExportData = findGeneticCodeTable(usedGeneticCodes, geneticCode);
        // No table matches this product's genetic code yet, so a new table record is built and
        // remembered for later products of the same document.
        if (foundExportData == null) {
            foundExportData = ExportData.buildGeneticCodeTable(exportData, submissionMetadata, geneticCode);
            usedGeneticCodes.add(foundExportData);
        }
        ExportData.appendProductRecords(exportData, constructData, productDetails.getProducts(),
                Optional.ofNullable(productDetails.getOverrideSequence()).orElseGet(productDetails::getSequence), foundExportData);
        recordTranslationWarnings(productSource, sequenceDocument, warningCollector);
    }

    @Nullable
    private static ExportData findGeneticCodeTable(List<ExportData> usedGeneticCodes, GeneticCode productGeneticCode) {
        final String productGeneticCodeTable = productGeneticCode.getFormattedTranslation();
        final String productGeneticCodeName = productGeneticCode.getName();
        final int productGeneticCodeNumber = productGeneticCode.getNcbiTranslationTableNumber();
        return usedGeneticCodes.stream().filter(eData -> eData.type == ExportData.ExportDataType.GeneticCodes &&
                productGeneticCodeTable.equals(eData.data.get("table").asText()) &&
                productGeneticCodeName.equals(eData.data.path("name").asText()) &&
                productGeneticCodeNumber == eData.data.path("number").asInt()).findFirst().orElse(null);
    }

    /**
     * The switches must cover every ProductSource kind, since they have no default. Stop-codon
     * problems are keyed by the CDS annotation name, and start and premature-stop problems by the
     * gene annotation name. For forward and reverse products both keys come from the same
     * annotation.
     */
    private static void recordTranslationWarnings(ProductSource productSource, SequenceDocument sequenceDocument, WarningCollector warningCollector) {
        SequenceAnnotation cdsAnnotation = switch(productSource) {
            case ForwardProduct forward -> (forward).getAnnotation();
            case TranslationProduct translation -> (translation).getCdsAnnotation();
            case ReverseProduct reverse -> (reverse).getAnnotation();
        };
        // computeIfAbsent leaves an empty list for every annotation name seen, even with no
        // problem, which is why confirmTranslationWarnings looks for non-empty lists.
        List<SequenceDocument> docsWithoutStop = warningCollector.missingStopCodonDocuments.computeIfAbsent(cdsAnnotation.getName(), (key) -> new ArrayList<>());
        SequenceAnnotation geneAnnotation = switch(productSource) {
            case TranslationProduct translation -> (translation).getGeneAnnotation();
            case ForwardProduct forward -> forward.getAnnotation();
            case ReverseProduct reverse -> (reverse).getAnnotation();
        };
        List<SequenceDocument> docsWithoutStart = warningCollector.missingStartCodonDocuments.computeIfAbsent(geneAnnotation.getName(), (key) -> new ArrayList<>());
        List<SequenceDocument> docsWithPrematureStop = warningCollector.prematureStopDocuments.computeIfAbsent(geneAnnotation.getName(), (key) -> new ArrayList<>());
        if(productSource.getDetails().isMissingStopCodon()) {
            docsWithoutStop.add(sequenceDocument);
        }
        if(productSource.getDetails().isMissingStartCodon()) {
            docsWithoutStart.add(sequenceDocument);
        }
        if(productSource.getDetails().hasPrematureStopCodon()) {
            docsWithPrematureStop.add(sequenceDocument);
        }
    }

    /**
     * Returns true to cancel. With no text from the formatter (for example, no predictor) it
     * returns false without a dialog.
     */
    private boolean confirmPartialProducts(final WarningCollector warningCollector) {
        String areasWithoutProducts = warningCollector.getWarningText(true);
        if (areasWithoutProducts == null) {
            return false;
        }
        StringBuilder messageBuilder = new StringBuilder("Unable to determine some predicted products for the following documents. " +
                "No product will be submitted for the following documents and regions." +
                "<br><br>" + areasWithoutProducts);
        boolean cancel = Dialogs.showContinueCancelDialog("<html>%s</html>".formatted(messageBuilder), "Could not determine some predicted products", null, Dialogs.DialogIcon.WARNING);
        // The dialog result is negated, so this returns true when the dialog returns false, the
        // same convention as confirmTranslationWarnings.
        return !cancel;
    }

    private boolean confirmTranslationWarnings(final WarningCollector warningCollector) {
        Map<String, List<SequenceDocument>> tempNoStops = warningCollector.missingStopCodonDocuments;
        Map<String, List<SequenceDocument>> tempNoStarts = warningCollector.missingStartCodonDocuments;
        Map<String, List<SequenceDocument>> prematureStops = warningCollector.prematureStopDocuments;
        // Each map holds an entry for every annotation name seen, often with an empty list, so a
        // section is shown only if some list has documents.
        boolean displayNoStops = tempNoStops.values().stream().anyMatch(v -> !v.isEmpty());
        boolean displayNoStarts = tempNoStarts.values().stream().anyMatch(v -> !v.isEmpty());
        boolean displayPrematureStops = prematureStops.values().stream().anyMatch(v -> !v.isEmpty());
        // No codon problems anywhere means no dialog and no cancel.
        if(!displayNoStarts && !displayNoStops && !displayPrematureStops) {
            return false;
        }

        String title = "Translation Info";
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("<html>");
        messageBuilder.append("<b>Some translations are missing start or stop codons</b>");
        // Sections appear in this order: missing starts, missing stops, premature stops. Within
        // each, annotation names follow first-seen order because the maps are LinkedHashMaps.
        if(displayNoStarts) {
            for (Map.Entry<String, List<SequenceDocument>> geneAndDocsWithoutStart : tempNoStarts.entrySet()) {
                List<SequenceDocument> docsWithoutStart = geneAndDocsWithoutStart.getValue();
                String geneName = geneAndDocsWithoutStart.getKey();
                if (!docsWithoutStart.isEmpty()) {
                    messageBuilder.append("<br><br>The following sequences were missing a start codon (\"").append(geneName).append("\" annotation was used):");
                    for (SequenceDocument sequenceDocument : docsWithoutStart) {
                        messageBuilder.append("<br>").append(sequenceDocument.getName());
                    }
                }
            }
        }

        if(displayNoStops) {
            for (Map.Entry<String, List<SequenceDocument>> cdsAndDocsWithoutStops : tempNoStops.entrySet()) {
                List<SequenceDocument> docsWithoutStops = cdsAndDocsWithoutStops.getValue();
                String cdsName = cdsAndDocsWithoutStops.getKey();
                if (!docsWithoutStops.isEmpty()) {
                    messageBuilder.append("<br><br>The following sequences do not have an open reading frame that meets the end of the \"").append(cdsName).append("\" annotation:");
                    for (SequenceDocument sequenceDocument : docsWithoutStops) {
                        messageBuilder.append("<br>").append(sequenceDocument.getName());
                    }
                }
            }
        }

        if(displayPrematureStops) {
            for (Map.Entry<String, List<SequenceDocument>> geneAndDocsWithPrematureStop : prematureStops.entrySet()) {
                List<SequenceDocument> docsWithPrematureStop = geneAndDocsWithPrematureStop.getValue();
                String cdsName = geneAndDocsWithPrematureStop.getKey();
                if (!docsWithPrematureStop.isEmpty()) {
                    messageBuilder.append("<br><br>The following sequences have a \"").append(cdsName).append("\" annotation that terminates early:");
                    for (SequenceDocument sequenceDocument : docsWithPrematureStop) {
                        messageBuilder.append("<br>").append(sequenceDocument.getName());
                    }
                }
            }
        }

        messageBuilder.append("</html>");
        // Negated so that true means the user chose to cancel.
        boolean cancel = !Dialogs.showContinueCancelDialog(messageBuilder.toString(), title, null, Dialogs.DialogIcon.INFORMATION);
        return cancel;
    }

    /**
     * One instance collects problems across all documents of a single preparation. The enclosing
     * class reads the three codon maps directly.
     */
    static class WarningCollector {
        private final List<AnnotatedPluginDocument> constructDocuments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> insertDocuments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> cloningDocuments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> sourceFailedDocuments = new ArrayList<>();
        /**
         * The default returns null for any input, which tells confirmPartialProducts there is
         * nothing to show.
         */
        private Function<Boolean, String> warningFormatter = (html) -> null;
        private final Map<String, List<SequenceDocument>> missingStopCodonDocuments = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> missingStartCodonDocuments = new LinkedHashMap<>();
        private final Map<String, List<SequenceDocument>> prematureStopDocuments = new LinkedHashMap<>();
        /**
         * A HashMap, so the order of per-document warnings in buildWarnings does not follow the
         * selection order.
         */
        private final Map<AnnotatedPluginDocument, List<String>> documentWarnings = new HashMap<>();

        void addConstructDocument(AnnotatedPluginDocument document) {
            this.constructDocuments.add(document);
        }
        void addInsertDocument(AnnotatedPluginDocument document) {
            this.insertDocuments.add(document);
        }

        void addCloningDocument(AnnotatedPluginDocument document) {
            this.cloningDocuments.add(document);
        }

        void addSourceFailedDocument(AnnotatedPluginDocument document) {
            this.sourceFailedDocuments.add(document);
        }

        public void setWarningFormatter(Function<Boolean, String> formatter) {
            this.warningFormatter = formatter;
        }

        @Nullable
        public String getWarningText(boolean areasWithoutProducts) {
            return this.warningFormatter.apply(areasWithoutProducts);
        }

        void addDocumentWarnings(AnnotatedPluginDocument document, List<String> warnings) {
            // Repeated calls for the same document add to its existing list.
            this.documentWarnings.computeIfAbsent(document,
                    k -> new ArrayList<>()).addAll(warnings);
        }

        /**
         * Reports each document once, under its most basic problem. A document whose source
         * sequences failed (non-strict) has null fragments, so it is also added to the cloning,
         * insert and backbone lists. The filters below drop it there, so only the source message
         * names it. Backbone and insert messages likewise skip documents without cloning
         * information.
         */
        List<String> buildWarnings(boolean isHtml) {
            String spacer = isHtml ? "<br>" : "\n";
            List<String> warningMessages = new ArrayList<>();
            List<String> names = sourceFailedDocuments.stream()
                    .map(d -> formatDocumentName(d.getName(), isHtml)).toList();
            // Several names use the plural form. For example, names A and B in HTML give
            // "constructs:<br><b>A</b><br><b>B</b><br>can not be...". A single name is inlined.
            if (names.size() > 1) {
                warningMessages.add("The source documents for the fragments of constructs:" + joinWarnings(names, spacer) +
                        "can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            } else if (names.size() > 0) {
                warningMessages.add("The source documents for the fragments of construct " + names.getFirst() +
                        " can not be determined. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            }

            names = cloningDocuments.stream().filter(Predicate.not(sourceFailedDocuments::contains))
                    .map(d -> formatDocumentName(d.getName(), isHtml)).toList();
            if (names.size() > 1) {
                warningMessages.add("The constructs:" + joinWarnings(names, spacer) +
                        "have no associated cloning information. Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            } else if (names.size() > 0) {
                warningMessages.add("The construct " + names.getFirst() + " has no associated cloning information. " +
                        "Cloning method, insert, backbone, primer, and design set details will not be recorded.");
            }

            names = constructDocuments.stream().filter(Predicate.not(cloningDocuments::contains)
                            .and(Predicate.not(sourceFailedDocuments::contains)))
                    .map(d -> formatDocumentName(d.getName(), isHtml))
                    .toList();
            if (names.size() > 1) {
                warningMessages.add("The constructs:" + joinWarnings(names, spacer) +
                        "have no associated backbone information. Backbone and primer details will not be recorded.");
            } else if (names.size() > 0) {
                warningMessages.add("The construct " + names.getFirst() + " has no associated backbone information. " +
                        "Backbone and primer details will not be recorded.");
            }
            names = insertDocuments.stream().filter(Predicate.not(cloningDocuments::contains)
                            .and(Predicate.not(sourceFailedDocuments::contains)))
                    .map(d -> formatDocumentName(d.getName(), isHtml))
                    .toList();
            if (names.size() > 1) {
                warningMessages.add("The constructs:" + joinWarnings(names, spacer) +
                        "have no associated insert information. Insert and primer details will not be recorded.");
            } else if (names.size() > 0) {
                warningMessages.add("The construct " + names.getFirst() + " has no associated insert information. " +
                        "Insert and primer details will not be recorded.");
            }

            if(!documentWarnings.isEmpty()) {
                // Per-document messages follow the grouped ones unchanged.
                documentWarnings.forEach((d, warnings) -> warningMessages.addAll(warnings));
            }
            // Every message ends with the spacer, so callers that join with more spacing get an
            // extra break.
            return warningMessages.stream().map(e -> e + spacer).toList();
        }

        /**
         * Puts the spacer before each name and one after the last. For example, A and B with a
         * newline spacer give "\nA\nB\n".
         */
        private static String joinWarnings(List<String> documentNames, String spacer) {
            StringBuilder namesList = new StringBuilder();
            for (String name : documentNames) {
                namesList.append(spacer).append(name);
            }
            namesList.append(spacer);
            return namesList.toString();
        }

        /**
         * Names are bold only in HTML output.
         */
        private static String formatDocumentName(String name, boolean isHtml) {
            return isHtml ? "<b>" + name + "</b>" : name;
        }
    }
}
