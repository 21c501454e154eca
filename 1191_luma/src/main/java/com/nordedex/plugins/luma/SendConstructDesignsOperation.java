/*
 * Sends construct designs to Luma. prepareExportData loops over the inputs, and
 * buildConstructExportData works out each construct's cloning method, inserts and backbones. When
 * product prediction is on, it also builds product records, either from user selections or from
 * CDS annotations whose Subtype is product. The export list, the warnings list and two codon maps
 * are created in runOperation and passed down for the helpers to fill. General warnings, then
 * translation warnings, are offered for confirmation before one submission; only after it succeeds
 * does each document receive its Luma id, name, design-set id and a history entry.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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
import com.nordedex.plugins.luma.models.SubmissionMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendConstructDesignsOperation extends UploadOperation {
    private static final String subtypeKey = "Subtype", productKey = "product";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(ActionMenus.LUMA, new GeneiousActionOptions("Send Construct Designs...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more construct designs to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // Without the Luma licence feature, the upgrade dialog is shown and Canceled is thrown, so
        // no options panel appears and the operation never runs.
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendConstructDesignsOptions(annotatedPluginDocuments);
    }
	
	@Override
	protected String getCancelFailureMessage() {
		return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all " +
				"sequences were submitted and Luma details have been attached to the sequences as " +
				"meta-data, accessible from the Info tab</html>";
	}

	@Override
	protected String getSuccessMessage() {
		return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
	}

    @Override
    public List<AnnotatedPluginDocument> runOperation(
            AnnotatedPluginDocument[] inputs,
            ProgressListener progressListener,
            Options passedOptions
    ) throws DocumentOperationException {
        // The cast needs the options to be an AbstractSendConstructDesignsOptions; any other
        // Options type fails here with a ClassCastException.
        AbstractSendConstructDesignsOptions options = (AbstractSendConstructDesignsOptions) passedOptions;
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);

        // Step 1 - Collect and Translate document data
        progress.beginSubtask("Preparing submission...");

        List<String> warnings = new ArrayList<>();

        Map<AnnotatedPluginDocument, UploadResult> submissionInfos = new HashMap<>();

        // Stop-codon problems are grouped by design group name and start-codon problems by
        // design-set id. Entries are pre-created only when predicting from selections; the other
        // paths add keys lazily with computeIfAbsent. An empty list means the group had no
        // problem.
        Map<String, List<SequenceDocument>> stopCodonMap = new HashMap<>();
        Map<String, List<SequenceDocument>> startCodonMap = new HashMap<>();
        if (options.predictProducts() && options.hasProductSelections()) {
            for (AbstractSendConstructDesignsOptions.DesignGroup designGroup : options.getDesignGroups()) {
                stopCodonMap.put(designGroup.getName(), new ArrayList<>());
                startCodonMap.put(designGroup.getDesignSetId(), new ArrayList<>());
            }
        }

        List<ExportData> exportData = prepareExportData(
                inputs,
                options,
                progress,
                submissionInfos,
                warnings,
                stopCodonMap,
                startCodonMap
        );

        // Declining general warnings throws Canceled, whereas declining translation warnings below
        // returns an empty list instead.
        if (confirmWarnings(warnings, "Submit to Luma Warnings", "Submission preparation produced the following warnings")) {
            throw new DocumentOperationException.Canceled();
        }
        // A true result means the user chose Cancel in the translation dialog, so nothing is
        // submitted.
        if(confirmTranslationWarnings(stopCodonMap, startCodonMap)) {
            return Collections.emptyList();
        }
        //last Step 2, submission
        progress.beginSubtask("Submitting to Luma...");
        // A single call sends every record; if it throws, the recording loop is skipped and no
        // document is changed.
        submitToLuma(exportData);
        progress.setComplete();


        //step 3 - if submission is successful, record submission id in documents
        for(Map.Entry<AnnotatedPluginDocument, UploadResult> entry : submissionInfos.entrySet()) {
            recordSubmission(entry.getKey(), entry.getValue());
        }
        return Collections.emptyList();
    }

    /**
     * Attaches the Luma id, construct name and design-set id, then appends a history entry stamped
     * with the current time. An IOException is rethrown as a DocumentOperationException.
     */
    private void recordSubmission(AnnotatedPluginDocument doc, UploadResult uploadInfo) throws DocumentOperationException {
        try {
            LumaUploader.forDocument(doc)
                    .withId(uploadInfo.id)
                    .withName(uploadInfo.name)
                    .withDesignSetId(uploadInfo.designSetId)
                    .attachTo(doc);

            DocumentHistoryEntry dhe = doc.getDocumentHistory().createDocumentHistoryEntry();
            dhe.addField("SendConstructDesignsOperation.Sent", "Sent to Luma Constructs", new Date().toString());
            doc.getDocumentHistory().addHistoryEntry(dhe);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private List<ExportData> prepareExportData(
            AnnotatedPluginDocument[] inputs,
            AbstractSendConstructDesignsOptions options,
            CompositeProgressListener progress,
            Map<AnnotatedPluginDocument, UploadResult> submissionInfos,
            List<String> warnings,
            Map<String, List<SequenceDocument>> stopCodonMap,
            Map<String, List<SequenceDocument>> startCodonMap
    ) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();

        CompositeProgressListener documentsProgress = new CompositeProgressListener(progress, inputs.length);
        // One builder, set up with the submission source chosen in the options, is shared by every
        // document in the loop.
        LumaExportDataMetadataBuilder lumaMetaDataBuilder = LumaExportDataMetadataBuilder.forGeneious(options.getSubmissionSource());
        for (AnnotatedPluginDocument doc : inputs) {
            documentsProgress.beginSubtask("Preparing " + doc.getName());
            // Cancellation is checked before each document, so a cancel stops preparation before
            // any submission happens.
            if (documentsProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + doc.getDocumentClass());
            }

            ExportData constructExportData = buildConstructExportData(
                    exportData,
                    warnings,
                    doc,
                    lumaMetaDataBuilder,
                    options,
                    stopCodonMap,
                    startCodonMap
            );
            // The design-set id is read back from the construct record's data under the key
            // "designSetId" rather than taken from the options.
            submissionInfos.put(
                    doc,
                    UploadResult.of(
                            constructExportData.id,
                            constructExportData.setName,
                            ExportData.getStringValueFromData(constructExportData, "designSetId")
                    )
            );
        }
        return exportData;
    }
	
	/**
	 * Builds the construct record for one document and returns it; any predicted product records
	 * are appended to exportData. Missing cloning information or inserts become warnings, or
	 * exceptions in strict mode, and missing backbones always become warnings. Product lists for
	 * missing start and stop codons are passed into buildPredictedProducts through the two maps.
	 */
	static ExportData buildConstructExportData(List<ExportData> exportData,
                                               List<String> warnings,
                                               AnnotatedPluginDocument doc,
                                               LumaExportDataMetadataBuilder lumaMetaDataBuilder,
                                               AbstractSendConstructDesignsOptions options,
                                               Map<String, List<SequenceDocument>> stopCodonMap,
                                               Map<String, List<SequenceDocument>> startCodonMap
	) throws DocumentOperationException {
		// Strict mode turns a missing cloning method or missing inserts into errors; a missing
		// backbone stays a warning either way.
		boolean predict = options.predictProducts(), selections = options.hasProductSelections(), strict = options.isStrict();
        // The override is consulted only when predicting from selections. For example, with
        // predict true but no selections, any override is ignored and the document's own code from
        // LumaUtilities is used; the same fallback applies when the override is null.
        GeneticCode geneticCode = Optional.ofNullable(predict && selections ? options.getGeneticCodeOverride() : null).orElseGet(() -> LumaUtilities.getGeneticCode(doc));

        SubmissionMetadata lumaMetaData;
		// Documents that already hold Luma metadata get it carried into the submission metadata
		// through buildWithSnapgeneData.
		if(LumaExportDataMetadataBuilder.containsLumaMetadata(doc)) {
		    lumaMetaData = lumaMetaDataBuilder.buildWithSnapgeneData(doc);
        } else {
		    lumaMetaData = lumaMetaDataBuilder.build();
        }
        ExportData geneticCodeTable = ExportData.buildGeneticCodeTable(exportData, lumaMetaData, geneticCode);
        SequenceDocument sequenceDocument = (SequenceDocument)doc.getDocumentOrThrow(DocumentOperationException.class);
        final CloningFragments cloningFragments = CloningFragments.getCloningFragments(sequenceDocument);
		// Without cloning fragments or a cloning method, a non-strict run keeps going with an
		// empty fragment list and the cloning string "Unknown".
		if (cloningFragments == null || cloningFragments.getCloningMethod() == null) {
			String missingMethodMessage = "The sequence " + sequenceDocument.getName() + " is not produced by a supported " +
					"cloning method.";
			if (strict) throw new DocumentOperationException(missingMethodMessage);
			warnings.add(missingMethodMessage);
		}
		List<CloningFragments.CloningFragment> fragments =
                cloningFragments == null ? Collections.emptyList() : cloningFragments.getFragments();
        String cloningString = (cloningFragments == null || cloningFragments.getCloningMethod()
				== null) ? "Unknown" : cloningFragments.getCloningMethod().getHumanReadableName();
        List<CloningFragments.CloningFragment> inserts = filterFragmentsByType(fragments, FragmentType.Insert);
        // A construct with no Insert fragments fails in strict mode; otherwise it is sent with a
        // warning.
        if (inserts == null || inserts.isEmpty()) {
			String noInsertsMessage = "The sequence " + sequenceDocument.getName() + " does not contain any inserts.";
			if(strict) throw new DocumentOperationException(noInsertsMessage);
			warnings.add(noInsertsMessage);
		}
        List<CloningFragments.CloningFragment> backbones = filterFragmentsByType(fragments, FragmentType.Backbone);
        // A construct with no Backbone fragment only adds a warning, even in strict mode.
        if (backbones == null || backbones.isEmpty()) {
			String noBackboneMessage = "The sequence " + sequenceDocument.getName() + " does not contain a Backbone.";
			warnings.add(noBackboneMessage);
		}

        ExportData constructExportData = ExportData.forConstruct(exportData, warnings,
				doc,
				sequenceDocument,
				cloningString,
                fragments,
				inserts,
				backbones,
                lumaMetaData,
				geneticCodeTable,
				geneticCode
		);

        if (predict) {
            // Selections key the stop list by design group name and the start list by design-set
            // id, matching the keys pre-created in runOperation; all selections share the
            // construct's genetic-code table.
            if (selections) {
                for (AbstractSendConstructDesignsOptions.ProductSelection productSelection : options.getProductSelections(doc)) {
                    exportData.add(ExportData.buildPredictedProducts(
                            constructExportData,
                            doc,
                            stopCodonMap.computeIfAbsent(productSelection.getDesignGroup().getName(), k -> new ArrayList<>()),
                            startCodonMap.computeIfAbsent(productSelection.getDesignGroup().getDesignSetId(), k -> new ArrayList<>()),
                            productSelection.getInterval(),
                            geneticCode,
                            geneticCodeTable
                    ));
                }
            } else {
                // The annotation path keys both maps by annotation name. Each product uses its
                // annotation's own genetic code, falling back to the document's code, and gets its
                // own code table.
                for (SequenceAnnotation productAnnotation : getProductAnnotations(doc)) {
                    GeneticCode intervalGeneticCode = Optional.ofNullable(SequenceExtractionUtilities.getGeneticCode(productAnnotation)).orElseGet(() -> LumaUtilities.getGeneticCode(doc));
                    ExportData productGeneticCodeExportData = ExportData.buildGeneticCodeTable(exportData, lumaMetaData, intervalGeneticCode);
                    exportData.add(ExportData.buildPredictedProducts(
                            constructExportData,
                            doc,
                            stopCodonMap.computeIfAbsent(productAnnotation.getName(), k -> new ArrayList<>()),
                            startCodonMap.computeIfAbsent(productAnnotation.getName(), k -> new ArrayList<>()),
                            getSpanningInterval(productAnnotation),
                            intervalGeneticCode,
                            productGeneticCodeExportData
                    ));
                }
            }
        }

		return constructExportData;
    }
	
	/**
	 * Keeps only annotations of type CDS whose Subtype qualifier equals "product" in any case. For
	 * example, a CDS with Subtype "Product" is kept, while a gene annotation or a CDS without that
	 * qualifier is skipped.
	 */
	static List<SequenceAnnotation> getProductAnnotations(AnnotatedPluginDocument input) throws DocumentOperationException {
		final SequenceDocument sequenceDocument = (SequenceDocument)input.getDocumentOrThrow(DocumentOperationException.class);
        List<SequenceAnnotation> products = new ArrayList<>();
		for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            if(!"CDS".equals(annotation.getType())) continue;
            if(!"product".equalsIgnoreCase(annotation.getQualifierValue(subtypeKey))) continue;

            products.add(annotation);
        }
        return products;
    }

	/**
	 * Collapses a possibly split annotation into one interval running from its first to its last
	 * interval. For example, forward intervals 10–50 and 80–120 become 10–120. The direction comes
	 * from the first interval, and the annotation needs at least one interval or get(0) throws.
	 */
	private static SequenceAnnotationInterval getSpanningInterval(SequenceAnnotation product) {
        SequenceAnnotationInterval start = product.getIntervals().get(0);
        SequenceAnnotationInterval end = product.getIntervals().get(product.getNumberOfIntervals() - 1);
        SequenceAnnotationInterval.Direction direction = start.getDirection();
        
        // Reverse so that the left to right interval ordering is preserved
        if(direction.isDirectedLeft()) {
            // For a left-directed annotation, the new interval takes the last interval's getTo and
            // the first interval's getFrom, in that order.
            return new SequenceAnnotationInterval(end.getTo(), start.getFrom(), direction);
        }
        
        // Get full span in single interval if annotation is split
        return new SequenceAnnotationInterval(start.getFrom(), end.getTo(), direction);
    }

    private static List<CloningFragments.CloningFragment> filterFragmentsByType(List<CloningFragments.CloningFragment> fragments, FragmentType type) {
        // Returns a new list, possibly empty but never null, keeping fragments whose type is
        // exactly the given enum constant.
        return fragments.stream().filter(fragment -> fragment.getFragmentType() == type).collect(Collectors.toList());
    }
    
    /**
     * Returns true only when the user picks Cancel. It returns false when no list holds a sequence
     * or when the user continues. Missing start codons are reported per design set, then missing
     * stop codons per ORF name.
     */
    private boolean confirmTranslationWarnings(Map<String, List<SequenceDocument>> stopCodonMap, Map<String, List<SequenceDocument>> startCodonMap) {
        boolean startCodonWarnings = startCodonMap.values().stream().anyMatch(list -> !list.isEmpty());
        boolean stopCodonWarnings = stopCodonMap.values().stream().anyMatch(list -> !list.isEmpty());
        // With nothing recorded in either map, no dialog is shown and the operation proceeds.
        if(!startCodonWarnings && !stopCodonWarnings) return false;
        String title = "Translation Info";
        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder.append("<html>");
        messageBuilder.append("<b>Some translations are missing start or stop codons</b>");
        messageBuilder.append("<br>");

        if (startCodonWarnings) {
            for (Map.Entry<String, List<SequenceDocument>> startCodon : startCodonMap.entrySet()) {
                List<SequenceDocument> missingStart = startCodon.getValue();
                String designSetName = startCodon.getKey();
                // Empty lists, including the pre-created ones, are skipped so groups without
                // problems get no heading.
                if (missingStart.isEmpty()) continue;
                messageBuilder.append("<br>").append("The following sequences do not have a start codon at the beginning of the \"")
                        .append(designSetName).append("\" annotation:");
                for (SequenceDocument seq: missingStart) {
                    messageBuilder.append("<br>").append(seq.getName());
                }
            }
        }

        if (stopCodonWarnings) {
            for (Map.Entry<String, List<SequenceDocument>> stopCodon : stopCodonMap.entrySet()) {
                List<SequenceDocument> missingStart = stopCodon.getValue();
                String orfName = stopCodon.getKey();
                if (missingStart.isEmpty()) continue;
                messageBuilder.append("<br><br>").append("The following sequences do not have an open reading frame that meets the end of the \"")
                        .append(orfName).append("\" annotation:");
                for (SequenceDocument seq: missingStart) {
                    messageBuilder.append("<br>").append(seq.getName());
                }
            }
        }

        messageBuilder.append("</html>");
        // The dialog's result is negated: Continue gives false so submission goes ahead, and
        // Cancel gives true so the caller stops.
        return !Dialogs.showContinueCancelDialog(messageBuilder.toString(), title, null, Dialogs.DialogIcon.INFORMATION);
    }

}
