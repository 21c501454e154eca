/*
 * Runs an extraction for one viewer context with fixed options, type, regions and annotations, and
 * collects the documents and secondary documents it produces. runWithFrames either makes one
 * extract call or, when the frame option is FrameOptionValue.a, makes six calls, one per frame and
 * direction. Before each of those calls it sets the frame and reverse flag on the shared options,
 * then renames the outputs with a frame suffix. extract creates the result through
 * ExtractionFactory, processes it and records the result type and options. Failures are reported
 * in dialogs and return null.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pointligation.ResultInfo;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.engine.ExtractionEngine;
import com.nordedex.plugins.sequenceviewer.extraction.engine.ExtractionFactory;
import com.nordedex.plugins.sequenceviewer.extraction.engine.ExtractionResult;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExtractionRunner {
    /**
     * Grows with every addResults call across frames; getDocuments returns this live list.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final List<AnnotatedPluginDocument> secondaryDocuments = new ArrayList<AnnotatedPluginDocument>();

    private final SequenceViewerContext viewer;
    private final ExtractionOptions options;
    private final ExtractType type;
    private final SelectedRegions regions;
    private final List<SequenceAnnotationWrapper> annotations;
    private final ExtractionEngine engine;

    /**
     * Null until an extract call creates a result; getResultType then falls back to the
     * constructor's type.
     */
    private ExtractType resultType;
    private Options resultOptions;

    ExtractionRunner(SequenceViewerContext viewer, ExtractionOptions options,
                     ExtractType type, SelectedRegions regions, List<SequenceAnnotationWrapper> annotations)
    {

        this.viewer = viewer;
        this.options = options;
        this.type = type;
        this.regions = regions;
        this.annotations = annotations;
        // Built once and reused by every extract call, including all six frame passes.
        engine = ExtractionEngine.create(options, type);
    }

    public Options getResultOptions() {
        return resultOptions;
    }

    /**
     * Only the single-run path returns a ResultInfo. The six-frame path returns null both when it
     * finishes and when any pass fails, and documents from earlier passes stay added either way.
     */
    ResultInfo runWithFrames(ProgressListener progressListener) {
        if (options.getFrameOption() == TranslationOptions.FrameOptionValue.a) {
            // Progress is split into six equal subtasks, one per pass.
            CompositeProgressListener listener = new CompositeProgressListener(progressListener, 6);

            // For each output index k this holds the document's name from the first pass, followed
            // by the names of its amino acid sequences. Later passes reuse these names, so
            // suffixes never stack, e.g. "X frame 1", then "X frame 1 reverse", then "X frame 2".
            // They look names up by k and j, which relies on each pass returning documents and
            // sequences in the same order as the first pass.
            final List<List<String>> frameNames = new ArrayList<List<String>>();

            for (int i = 0; i < 3; i++) {
                for (final boolean reverse : new boolean[]{false, true}) {
                    final int frameIndex = i;
                    // Frame and reverse are set through ThreadUtilities.invokeNowOrWait before
                    // extract reads the options.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            // The frame is picked by index from the list that a(reverse) returns
                            // for this direction.
                            options.setFrameOption(TranslationOptions.FrameOptionValue.a(reverse).get(frameIndex));
                            options.setReverse(reverse);
                        }
                    });
                    listener.beginSubtask();
                    ExtractionResult result = extract(listener);
                    if(result == null) {
                        return null;
                    }
                    List<AnnotatedPluginDocument> removedDocuments = result.getDocuments();
                    for(int k = 0; k < removedDocuments.size(); k++) {
                        AnnotatedPluginDocument doc = removedDocuments.get(k);
                        String sequenceName;
                        if (i == 0 && !reverse) {
                            sequenceName = doc.getName();
                            List<String> names = new ArrayList<String>();
                            names.add(sequenceName);
                            frameNames.add(names);
                        } else {
                            sequenceName = frameNames.get(k).get(0);
                        }
                        String suffix = " frame " + (i + 1) + (reverse ? " reverse" : "");
                        doc.setName(sequenceName + suffix);
                        
                        // The sequences inside a list document are renamed too, but only when its
                        // class is exactly DefaultSequenceListDocument and the list is not a
                        // SequenceListOnDisk. Index j + 1 is used because index 0 holds the
                        // document's own name.
                        if (DefaultSequenceListDocument.class == doc.getDocumentClass()) {
                            List<SequenceDocument> aminoAcidSequences = ((SequenceListDocument)doc.getDocumentOrCrash()).getAminoAcidSequences();
                            if (!(aminoAcidSequences instanceof SequenceListOnDisk)) {
                                for (int j = 0; j < aminoAcidSequences.size(); j++) {
                                    SequenceDocument sequence = aminoAcidSequences.get(j);
                                    List<String> names = frameNames.get(k);
                                    String seqName;
                                    if (i == 0 && !reverse) {
                                        seqName = sequence.getName();
                                        names.add(seqName);
                                    } else {
                                        seqName = names.get(j + 1);
                                    }
                                    ((DefaultSequenceDocument)sequence).setName(seqName + suffix);
                                }
                            }
                        }
                    }
                    // Each pass's renamed documents are added before the next pass changes the
                    // options.
                    addResults(removedDocuments, result.getSecondaryDocuments());
                }
            }
        } else {
            // Any frame option other than FrameOptionValue.a gives a single extract with the
            // options as they are.
            ExtractionResult result = extract(progressListener);    // no looping
            if(result == null) {
                return null;
            }
            this.addResults(result.getDocuments(), result.getSecondaryDocuments());
            return result.getResultInfo();
        }
        return null;
    }

    /**
     * Appends without checking for duplicates, so calling runWithFrames twice would collect both
     * runs.
     */
    protected void addResults(List<AnnotatedPluginDocument> newDocuments, List<AnnotatedPluginDocument> newAssociatedDocuments) {
            documents.addAll(newDocuments);
            secondaryDocuments.addAll(newAssociatedDocuments);
    }

    public ExtractionResult extract(ProgressListener progressListener) {
        try {
            // Progress is weighted 1% to creating the result and 99% to processing it.
            CompositeProgressListener cp = new CompositeProgressListener(progressListener, new double[]{ 0.01, 0.99 });

            cp.beginSubtask();

            // A null from the factory returns null without showing a dialog.
            ExtractionResult result = ExtractionFactory.create(viewer, regions, annotations, options, type, engine);
            if(result == null) {
                return null;
            }

            resultType = result.getResultType();

            cp.beginSubtask();
            result.process(cp);
            // Result options are recorded only when process returns normally.
            resultOptions = result.getOptions();
            return result;

        } catch (final CantLoadDocumentException e) {
            // Falls back to "Can't load document" when the exception has no message.
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + (e.getMessage() != null ? e.getMessage() : "Can't load document"),
                    "Extraction failed");
            return null;
        } catch(DocumentOperationException.Canceled e) {
            // Cancellation returns null quietly, with no dialog.
            return null;
        }catch(DocumentOperationException e) {
            // Any other DocumentOperationException shows its message and returns null.
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + e.getMessage(),
                    "Extraction failed");
            return null;
        }
    }

    List<AnnotatedPluginDocument> getDocuments() {
		return documents;
	}

    List<AnnotatedPluginDocument> getSecondaryDocuments() {
        return secondaryDocuments;
    }

    public ExtractType getResultType() {
        // Gives the type produced by the last created result when there is one, else the requested
        // type.
        return resultType != null ? resultType : type;
    }
    public SelectedRegions getRegions() {
        return regions;
    }

    public List<SequenceAnnotationWrapper> getAnnotations() {
        return annotations;
    }

    /**
     * Both flags are read from the options on each call, so they reflect any changes made during
     * runWithFrames.
     */
    public boolean isStrandSpecific() {
        return options.isStrandSpecific();
    }

    public boolean isRetainAnnotations() {
        return options.isRetainAnnotations();
    }
}
