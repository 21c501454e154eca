/*
 * Turns the selected nucleotide construct designs into Luma export records, uploads them, and then
 * writes the returned Luma identifiers back onto each document. uploadDocuments drives the flow.
 * prepareExportData calls buildExportData once per document, which yields a construct record and,
 * when predicted translation is requested, one product record per chosen or auto-detected CDS
 * interval. Preparation fills shared collections as it goes: general warnings, a map from document
 * to its metadata entry, and two maps from annotation name to the sequences missing a start or
 * stop codon. Both sets of warnings are put to the user before anything is uploaded, and metadata
 * and history are attached only after the upload call returns.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.LumaMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendConstructDesignsOperation extends UploadOperation {
    /**
     * Qualifier names and values used to detect CDS product and insert annotations; the values are
     * compared ignoring case.
     */
    private static final String SUBTYPE_QUALIFIER = "Subtype";
    private static final String PRODUCT_QUALIFIER = "Product";
    private static final String FRAGMENT_TYPE_QUALIFIER = "Fragment Type";
    private static final String PRODUCT_SUBTYPE_VALUE = "product";
    private static final String INSERT_FRAGMENT_VALUE = "Insert";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions
                .createSubmenuActionOptions(LumaActions.lumaAction, new GeneiousActionOptions("Send Construct Designs...",
                        null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51)
                .setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more construct designs to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires at least one nucleotide sequence, with no upper limit on the selection size.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The license check runs before any options are built; without the license the upgrade
        // dialog is shown and the operation is cancelled instead of failing.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendConstructDesignsOptions(documents);
    }

    @Override
    protected String getCancelledMessage() {
        return "<html><b>Unable to cancel</b><br><br>" +
                "Your submission was not canceled, all sequences were submitted and Luma details have" +
                " been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>" +
                "Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> uploadDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        // The cast requires options of an AbstractSendConstructDesignsOptions type, such as those
        // from getOptions; any other Options class fails with ClassCastException.
        final AbstractSendConstructDesignsOptions sendDesignsOptions = (AbstractSendConstructDesignsOptions)options;
        // Two subtasks follow: preparation, then submission.
        CompositeProgressListener progressTracker = new CompositeProgressListener(progress, 2);
        progressTracker.beginSubtask("Preparing submission...");

        final List<String> warnings = new ArrayList<>();
        final Map<AnnotatedPluginDocument, UploadOperation.MetadataEntry> documentEntries = new HashMap<>();

        final Map<String, List<SequenceDocument>> noStopCodonWarnings = new HashMap<>();
        final Map<String, List<SequenceDocument>> noStartCodonWarnings = new HashMap<>();
        // Only in manual mode are the maps seeded with every selection's end and start annotation
        // names, so each selected name is a key even if no sequence triggers it; keys whose lists
        // stay empty are skipped by confirmTranslationWarnings.
        if(sendDesignsOptions.isSubmitPredictedTranslation() && sendDesignsOptions.isManualSpecifyProducts()) {
            for (AbstractSendConstructDesignsOptions.AnnotationNameSelection selection: sendDesignsOptions.getAnnotationNameSelections()) {
                noStopCodonWarnings.put(selection.getEndAnnotationName(), new ArrayList<>());
                noStartCodonWarnings.put(selection.getStartAnnotationName(), new ArrayList<>());
            }
        }
        // Fills documentEntries, warnings and both codon maps as side effects; cancellation is
        // honoured only during this step.
        List<ExportData> data = prepareExportData(annotatedDocuments, sendDesignsOptions, progressTracker, documentEntries, warnings, noStopCodonWarnings, noStartCodonWarnings);
        // A true result means the user declined to continue, so the operation ends with nothing
        // uploaded.
        if(confirmContinue(warnings, "Submit to Luma Warnings", "Submission preparation produced the following warnings")) {
            return Collections.emptyList();
        }
        // Checked after the general warnings, so the user may be asked twice before any upload
        // happens.
        if(confirmTranslationWarnings(noStopCodonWarnings, noStartCodonWarnings)) {
            return Collections.emptyList();
        }

        progressTracker.beginSubtask("Submitting to Luma...");
        // Metadata is attached only after this returns; if it throws, no document is changed.
        uploadExportData(data);
        progressTracker.setComplete();

        // HashMap iteration updates documents in no set order, and a failure partway leaves the
        // documents already handled updated.
        for (Map.Entry<AnnotatedPluginDocument, UploadOperation.MetadataEntry> entry : documentEntries.entrySet()) {
            sendDocument(entry.getKey(), entry.getValue());
        }

        // No new documents are produced; results are written onto the selected documents
        // themselves.
        return Collections.emptyList();
    }

    /**
     * Writes the registration id as sequence id, the primary material id as set name and the label
     * as design set id, then appends a timestamped history entry; an IOException from either step
     * becomes a DocumentOperationException.
     */
    private void sendDocument(AnnotatedPluginDocument annotatedDocument, UploadOperation.MetadataEntry entry)
            throws DocumentOperationException {
        try {
            final LumaDocuments.MetadataBuilder metadataBuilder = LumaDocuments.MetadataBuilder
                    .forDocument(annotatedDocument)
                    .setSequenceId(entry.registrationId)
                    .setSetName(entry.primaryMaterialId)
                    .setDesignSetId(entry.label);
            metadataBuilder.attach();
            DocumentHistoryEntry newEntry = annotatedDocument.getDocumentHistory().createDocumentHistoryEntry();
            newEntry.addField("SendConstructDesignsOperation.Sent", "Sent to Luma Constructs", new Date().toString());
            annotatedDocument.getDocumentHistory().addHistoryEntry(newEntry);
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns all records in the order they were built, using one metadata builder for every
     * document; each document gets its own progress subtask and is checked for cancellation before
     * its work starts.
     */
    private List<ExportData> prepareExportData(AnnotatedPluginDocument[] annotatedDocuments,
                                               AbstractSendConstructDesignsOptions sendDesignsOptions,
                                               CompositeProgressListener progressTracker,
                                               Map<AnnotatedPluginDocument, UploadOperation.MetadataEntry> documentEntries,
                                               List<String> warnings,
                                               Map<String, List<SequenceDocument>> noStopCodonWarnings,
                                               Map<String, List<SequenceDocument>> noStartCodonWarnings)
            throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();
        CompositeProgressListener progressTrackerSub = new CompositeProgressListener(progressTracker, annotatedDocuments.length);

        LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forGeneious(sendDesignsOptions);

        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            progressTrackerSub.beginSubtask("Preparing " + annotatedDocument.getName());
            if (progressTrackerSub.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Rejects non-sequence documents before buildExportData, whose automatic product
            // detection casts the document to SequenceDocument.
            if(!SequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + annotatedDocument.getDocumentClass());
            }
            final ExportData exportedConstruct = buildExportData(exportData, warnings, annotatedDocument,
                    builder, sendDesignsOptions, noStopCodonWarnings, noStartCodonWarnings);
            // The entry holds the construct's id, its set name and the designSetId value read back
            // from the record; sendDocument later writes these three onto the document.
            documentEntries.put(annotatedDocument, UploadOperation.MetadataEntry.of(exportedConstruct.id,
                    exportedConstruct.setName, ExportData.getStringValueFromData(exportedConstruct, "designSetId")));
        }
        return exportData;
    }

    /**
     * Builds the construct record for one document and returns it; predicted-product records are
     * appended to exportData here rather than returned.
     */
    static ExportData buildExportData(List<ExportData> exportData,
                                      List<String> warnings,
                                      AnnotatedPluginDocument annotatedDocument,
                                      LumaExportDataMetadataBuilder builder,
                                      AbstractSendConstructDesignsOptions options,
                                      Map<String, List<SequenceDocument>> noStopCodonWarnings,
                                      Map<String, List<SequenceDocument>> noStartCodonWarnings) throws DocumentOperationException {
        final boolean submitPredictedTranslation = options.isSubmitPredictedTranslation();
        final boolean manualSpecifyProducts = options.isManualSpecifyProducts();

        final GeneticCode selectedGeneticCode;
        // The user's genetic code applies only when translation is submitted with manually
        // specified products; for example, with translation on but manual off, selectedGeneticCode
        // is null and the document's own code, or Universal, is used.
        if (submitPredictedTranslation && manualSpecifyProducts) {
            selectedGeneticCode = options.getGeneticCode();
        } else {
            selectedGeneticCode = null;
        }
        GeneticCode geneticCode = Optional.ofNullable(selectedGeneticCode)
                .orElseGet(defaultGeneticCodeSupplier(annotatedDocument));

        LumaMetaData metaData;
        // Documents that already carry Luma metadata go through buildWithSnapgeneData instead of
        // build.
        if (LumaExportDataMetadataBuilder.containsLumaMetadata(annotatedDocument)) {
            metaData = builder.buildWithSnapgeneData(annotatedDocument);
        } else {
            metaData = builder.build(annotatedDocument);
        }

        // The genetic code table is built first and passed into the construct, and in manual mode
        // every product record reuses this same table.
        ExportData startingData = ExportData.buildGeneticCodeTable(exportData, metaData, geneticCode);
        ExportData constructData = ExportData.forConstruct(exportData, warnings, annotatedDocument,
                metaData, startingData, geneticCode);

        if (submitPredictedTranslation) {
            if(manualSpecifyProducts) {
                // Warning lists are keyed by the selection's end and start annotation names, so
                // sequences failing the same selection collect in one list; computeIfAbsent covers
                // names that were not seeded.
                for (AbstractSendConstructDesignsOptions.SelectedInterval selectedInterval : options.getSelectedIntervals(annotatedDocument)) {
                    exportData.add(ExportData.buildPredictedProducts(
                            constructData,
                            annotatedDocument,
                            noStopCodonWarnings.computeIfAbsent(selectedInterval.getSelection().getEndAnnotationName(), s -> new ArrayList<>()),
                            noStartCodonWarnings.computeIfAbsent(selectedInterval.getSelection().getStartAnnotationName(), s -> new ArrayList<>()),
                            selectedInterval.getInterval(), geneticCode, startingData)
                    );
                }
            }
            else {
                //add predicted products for automatically detected CDS product annotations
                for (SequenceAnnotation annotation : getCdsProductAnnotations(annotatedDocument)) {
                    // In automatic mode each CDS may carry its own genetic code, falling back to
                    // the document's code and then Universal, and a separate table is built per
                    // annotation instead of reusing startingData.
                    final GeneticCode annotationGeneticCode = Optional.ofNullable(SequenceExtractionUtilities.getGeneticCode(annotation))
                            .orElseGet(defaultGeneticCodeSupplier(annotatedDocument));

                    // Build a starting table for this annotation's genetic code
                    ExportData annotationStartTable = ExportData.buildGeneticCodeTable(exportData, metaData, annotationGeneticCode);
                    // Both warning lists are keyed by the annotation's own name, so CDS
                    // annotations with the same name share lists; a multi-interval annotation is
                    // submitted as one spanning interval.
                    exportData.add(ExportData.buildPredictedProducts(
                            constructData,
                            annotatedDocument,
                            noStopCodonWarnings.computeIfAbsent(annotation.getName(), s -> new ArrayList<>()),
                            noStartCodonWarnings.computeIfAbsent(annotation.getName(), s -> new ArrayList<>()),
                            getSpanningInterval(annotation), annotationGeneticCode, annotationStartTable)
                    );
                }
            }
        }

        return constructData;
    }

    @Nonnull
    private static Supplier<GeneticCode> defaultGeneticCodeSupplier(AnnotatedPluginDocument annotatedDocument) {
        // Supplied lazily so that the document field is read only when no other code was found; if
        // the lookup yields null, Universal is used.
        return () -> Optional.ofNullable(GeneticCode.valueOf((String)annotatedDocument.getFieldValue(DocumentField.GENETIC_CODE_FIELD))).orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * Get the annotations which can be detected as spanning the entire CDS product
     * @param annotatedDocument sequence to get annotations from
     * @return annotations detected as CDS product annotations
     */
    static List<SequenceAnnotation> getCdsProductAnnotations(AnnotatedPluginDocument annotatedDocument) {
        SequenceDocument doc = (SequenceDocument)annotatedDocument.getDocumentOrCrash();
        List<SequenceAnnotationInterval> insertIntervals = getInsertIntervals(doc);
        List<SequenceAnnotation> cdsProducts = new ArrayList<>();
        // Example: a CDS with Subtype "product", Product "GFP" and one interval 100–800 is kept
        // when an Insert annotation covers 50–900, and is dropped if the insert covers only
        // 50–700.
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            // The type must match "CDS" exactly, case included, whereas Subtype is compared
            // ignoring case, so "Product" also passes.
            if(!"CDS".equals(annotation.getType())) {
                continue;
            }
            if(!PRODUCT_SUBTYPE_VALUE.equalsIgnoreCase(annotation.getQualifierValue(SUBTYPE_QUALIFIER))) {
                continue;
            }
            String product = annotation.getQualifierValue(PRODUCT_QUALIFIER);
            if(product == null || product.isEmpty()) {
                continue;
            }

            // check if product is contained within an insert annotation
            if(!isContainedInIntervals(annotation, insertIntervals)) {
                continue;
            }
            cdsProducts.add(annotation);
        }
        return cdsProducts;
    }

    /**
     * Collapses a multi-interval annotation into one interval from its first interval to its last,
     * bridging any gaps; for example, right-directed intervals 10–20 and 30–40 give 10–40. The
     * direction comes from the first interval only.
     */
    private static SequenceAnnotationInterval getSpanningInterval(SequenceAnnotation annotation) {
        SequenceAnnotationInterval startInterval = annotation.getIntervals().get(0);
        SequenceAnnotationInterval endInterval = annotation.getIntervals().get(annotation.getNumberOfIntervals() - 1);
        SequenceAnnotationInterval.Direction direction = startInterval.getDirection();
        final SequenceAnnotationInterval interval;
        // For left-directed annotations the constructor arguments are reversed: the last
        // interval's end comes first and the first interval's start second.
        if (direction.isDirectedLeft()) {
            interval = new SequenceAnnotationInterval(endInterval.getTo(), startInterval.getFrom(), direction);
        } else {
            interval = new SequenceAnnotationInterval(startInterval.getFrom(), endInterval.getTo(), direction);
        }
        return interval;
    }

    /**
     * Collects the intervals of every annotation, of any type, whose Fragment Type qualifier
     * equals "Insert" ignoring case; they are merged later, not here.
     */
    private static List<SequenceAnnotationInterval> getInsertIntervals(SequenceDocument doc) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<>();
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            if(INSERT_FRAGMENT_VALUE.equalsIgnoreCase(annotation.getQualifierValue(FRAGMENT_TYPE_QUALIFIER))) {
                intervals.addAll(annotation.getIntervals());
            }
        }

        return intervals;
    }

    /**
     * Returns true only when every interval of the annotation lies inside a single merged
     * containing interval; an annotation with no intervals is rejected.
     */
    private static boolean isContainedInIntervals(SequenceAnnotation annotation, List<SequenceAnnotationInterval> intervalsToContainIn) {
        List<SequenceAnnotationInterval> intervalsToCheck = annotation.getIntervals();
        if(intervalsToCheck.isEmpty()) {
            return false;
        }
        // Merged once before the loop, and every interval is tested against this merged list
        // rather than the raw insert intervals.
        List<SequenceAnnotationInterval> containingMergedIntervals = SequenceAnnotationInterval.merge(intervalsToContainIn, true);
        for (SequenceAnnotationInterval intervalToCheck : intervalsToCheck) {
            boolean contained = false;
            for (SequenceAnnotationInterval containingInterval : containingMergedIntervals) {
                if(containingInterval.contains(intervalToCheck)) {
                    contained = true;
                    break;
                }
            }
            if(!contained) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the caller should abort. It returns false at once if every list is empty,
     * and otherwise the negation of the user's Continue or Cancel choice. Start-codon sections are
     * listed before stop-codon sections, each as one heading per annotation name followed by the
     * affected sequence names.
     */
    private boolean confirmTranslationWarnings(Map<String, List<SequenceDocument>> stopCodonWarnings, Map<String, List<SequenceDocument>> startCodonWarnings) {
        boolean hasStopCodonWarnings = stopCodonWarnings.values().stream().anyMatch(l -> !l.isEmpty());
        boolean hasStartCodonWarnings = startCodonWarnings.values().stream().anyMatch(l -> !l.isEmpty());
        if (!hasStartCodonWarnings && !hasStopCodonWarnings){
            return false;
        }
        String title = "Translation Info";
        StringBuilder message = new StringBuilder();
        message.append("<html>");
        message.append("<b>Some translations are missing start or stop codons</b>");
        message.append("<br>");
        if(hasStartCodonWarnings) {
            for (Map.Entry<String, List<SequenceDocument>> warningEntry : startCodonWarnings.entrySet()) {
                List<SequenceDocument> documents = warningEntry.getValue();
                String annotationName = warningEntry.getKey();
                if (!documents.isEmpty()) {
                    message.append("<br>The following sequences do not have a start codon at the beginning of the \"").append(annotationName).append("\" annotation:");
                    for (SequenceDocument document : documents) {
                        message.append("<br>").append(document.getName());
                    }
                }
            }
        }
        if(hasStopCodonWarnings) {
            for (Map.Entry<String, List<SequenceDocument>> warningEntry : stopCodonWarnings.entrySet()) {
                List<SequenceDocument> documents = warningEntry.getValue();
                String annotationName = warningEntry.getKey();
                if (!documents.isEmpty()) {
                    message.append("<br><br>The following sequences do not have an open reading frame that meets the end of the \"").append(annotationName).append("\" annotation:");
                    for (SequenceDocument document : documents) {
                        message.append("<br>").append(document.getName());
                    }
                }
            }
        }
        message.append("</html>");

        boolean confirmed = Dialogs.showContinueCancelDialog(message.toString(), title, null, Dialogs.DialogIcon.INFORMATION);
        return !confirmed;

    }
}
