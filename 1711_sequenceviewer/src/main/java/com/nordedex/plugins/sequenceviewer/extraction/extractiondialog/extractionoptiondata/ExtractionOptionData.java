/*
 * Describes an extraction request for the dialog. The static create method picks the subclass from
 * how many annotations are selected and settles the reverse-complement choice first, possibly by
 * asking the user. Each subclass answers the abstract questions about sources, intervals, frames
 * and names. Extraction names are delegated to the subclass's namer. The context, extract type and
 * name generator are fixed when the object is constructed.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionNameProvider;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate.ExtractionRegions;
import com.nordedex.plugins.sequenceviewer.extraction.method.ExtractedNameGenerator;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsBuilder;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;

/**
 * (Immutable)
 * Interface to make it easy for a dialog to agree what data it needs
 */
public abstract class ExtractionOptionData implements ExtractionNameProvider {
    private final SequenceViewerContext manager;
    private final ExtractType extractType;
    private final ExtractedNameGenerator extractionMethod;
    /**
     * Preference key under which the yes/no dialog remembers the user's reverse-complement answer.
     */
    private static final String AUTO_REVERSE_KEY = "autoReverseExtraction";

    protected ExtractionOptionData(SequenceViewerContext manager, ExtractType extractType, WritableDatabaseService resultService) {
        this.manager = manager;
        this.extractType = extractType;
        this.extractionMethod = new ExtractedNameGenerator(resultService);
    }

    /**
     * The annotation count chooses the subclass. One annotation may trigger a prompt. Several
     * annotations each get SelectionExtracted when all their intervals run right to left, with no
     * prompt. An empty list means a plain region selection.
     */
    public static ExtractionOptionData create(SequenceViewerContext manager, SelectedRegions selectedRegions, List<SequenceAnnotationWrapper> annotations, ExtractType extractType, WritableDatabaseService resultService) throws DocumentOperationException {
        if(annotations.size() == 1) {
            final ExtractionOptions.ReverseComplement reverseComplement = chooseReverseComplement(annotations.get(0).getSequenceAnnotation(), extractType, manager);
            return new AnnotationOptionData(manager, annotations.get(0), extractType, resultService, reverseComplement);
        }else if (annotations.size() > 1) {
            List<ExtractionOptionData> optionData = new ArrayList<ExtractionOptionData>();
            for(SequenceAnnotationWrapper annotation : annotations) {
                optionData.add(new AnnotationOptionData(manager, annotation, extractType, resultService, ExtractionUtils.allRightToLeft(annotation.getIntervals()) ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None));
            }
            return new MultiAnnotationOptionData(manager, extractType, resultService, optionData);
        }else {
            return new SelectionOptionData(manager, selectedRegions, extractType, resultService);
        }
    }

    private static ExtractionOptions.ReverseComplement chooseReverseComplement(SequenceAnnotation annotation, ExtractType extractType, SequenceViewerContext manager) {
        // Only plain extraction carries a reverse-complement choice; every other type gets null.
        if (extractType != ExtractType.extract) {
            return null;
        }
        if (manager.getSequenceType() != SequenceType.NUCLEOTIDE) {
            return ExtractionOptions.ReverseComplement.None;
        }
        boolean reverseComplement = false;
        // The question arises only when there is a parent component to show a dialog on and every
        // interval runs right to left; otherwise the answer is None.
        if(manager.getParentComponent() != null && ExtractionUtils.allRightToLeft(annotation.getIntervals())) {
            // Primer annotations are always reverse-complemented; because of the short-circuit,
            // the confirmation dialog is never shown for them.
            if(ExtractionFromPrimerAnnotation.isPrimerAnnotation(annotation) || confirmReverseComplement(manager.getParentComponent())) {
                reverseComplement = true;
            }else {
                reverseComplement = false;
            }
        }
        return (reverseComplement) ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None;
    }

    public static boolean confirmReverseComplement(Component owner){
        // Under tests the dialog and its answer are logged so the prompt can be traced.
        if(TestGeneious.isRunningTest()) {
            Logs.info("Showing dialog to RC or not...");
        }
        // The remember-my-preference variant can return a stored answer without asking again.
        boolean yes = Dialogs.showYesNoDialogWithRememberMyPreference(owner, AUTO_REVERSE_KEY,
                "The selected annotation is in the reverse direction.\n" +
                        "Do you wish to reverse complement?",
                "Reverse Complement"
        );
        if(TestGeneious.isRunningTest()) {
            Logs.info("Button " + (yes ? "yes" : "no") + " has been clicked");
        }
        return yes;
    }

    public boolean hasAlignment() {
        return false;
    }

    /**
     * The default is false for any argument; only subclasses that hold alignments can answer
     * otherwise.
     */
    public boolean isAlignmentSelection(boolean possibleSelection) {
        return false;
    }

    public abstract AnnotationOrRegionSelectionType getSelectionType();

    public abstract boolean isAnnotation();

    public abstract ExtractionNamer getNamer();

    public abstract ExtractionOptions.ReverseComplement getReverseComplement();

    public enum AnnotationOrRegionSelectionType {
        SingleSequenceMultiIntervalNonAnnotation,
        OtherNonAnnotation,
        SingleIntervalSingleAnnotation,
        SingleIntervalMultiAnnotationsSingleSequence,
        SingleIntervalMultiAnnotationsMultiSequence,
        MultiIntervalSingleAnnotation,
        MultiIntervalMultiAnnotations,
        MultiPrimerAnnotations
    }

    public GeneticCode getGeneticCode() {
        // The default comes from the viewer's translation settings; subclasses can prefer a code
        // attached to their source.
        return manager.translationSettings.geneticCodeSetting.getGeneticCode();
    }

    public abstract TranslationOptions.FrameOptionValue getFrameOption();

    public abstract String getSourceType();

    public abstract boolean isSingleSource();

    public abstract boolean isRegionSelection();

    public abstract int getIntervalCount();


    public abstract String getSourceDocumentName(ExtractionUtils.DocumentLookup source);

    protected String getSequenceName(SequenceViewerContext manager) {
        // A name is given only when exactly one sequence is selected; zero or several selected
        // sequences give null.
        if (manager.selectionModel.getSelectedSequenceRange().getLength() != 1) {
            return null;
        }
        return manager.sequenceList.getSequenceName(manager.selectionModel.getSelectedSequenceRange().getMin());
    }

    public abstract String getAlignmentName(boolean withExtension);

    public abstract ExtractionRegions getExtractionRegions();

    public abstract boolean hasSequenceSelection();

    public abstract boolean isAlignmentBased();

    public abstract boolean hasAlignmentChoice();

    public boolean isReverseComplementAllowed() {
        // All four must hold: the document state is unlocked, exactly one document is shown, that
        // document is a sequence, and it is not read-only.
        return !manager.documentState.isLocked() && manager.getDocumentCount() == 1 && DocumentType.isSequence(manager.getDocument(0)) && !manager.getDocument(0).isReadOnly();
    }

    @Override
    public String getWholeSequenceExtractionName() throws DocumentOperationException {
        SelectedRegions wholeSequenceRegions = SelectedRegionsBuilder.wholeSequenceRegions(getManager());
        // Builds a temporary selection over the whole sequence, with the same type and output
        // service, and returns that object's name instead of this one's.
        return new SelectionOptionData(getManager(), wholeSequenceRegions, getExtractType(), getResultService()).getExtractionName();
    }

    @Override
    public String getExtractionName() {
        return getNamer().getExtractionName();
    }

    public abstract boolean isRegionBased();
    
    public abstract boolean isAnnotationBased();

    public WritableDatabaseService getResultService() {
        // The output service is held by the name generator, which was created from it in the
        // constructor.
        return getExtractionMethod().getDatabase();
    }

    public SequenceViewerContext getManager() {
        return manager;
    }

    public ExtractType getExtractType() {
        return extractType;
    }

    public ExtractedNameGenerator getExtractionMethod() {
        return extractionMethod;
    }

}
