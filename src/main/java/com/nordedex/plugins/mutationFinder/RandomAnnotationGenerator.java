/*
 * Places randomly sized annotations at random positions on a single nucleotide sequence, grouped
 * into sets. Each set is clustered in a window of up to distributionLength bases around a random
 * centre and gets random qualifier values. generate reads its inputs from RandomAnnotationOptions
 * and can drop overlapping annotations within a set. It then puts each set in its own track or
 * adds the annotations straight to the sequence, returning one result.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jebl.util.ProgressListener;

public class RandomAnnotationGenerator extends SequenceAnnotationGenerator{
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Random Annotations (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "HELP";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence is accepted, which is why generate reads only
        // annotatedDocuments[0].
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, 1)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean typeOptionChanged) throws DocumentOperationException {
        return new RandomAnnotationOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new RandomAnnotationOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        RandomAnnotationOptions options = (RandomAnnotationOptions) _options;

        SequenceDocument sequence = (SequenceDocument) annotatedDocuments[0].getDocument();
        int length = sequence.getSequenceLength();
        // Rejected up front: with length 0, setSize would be clamped to -1 and
        // random.nextInt(setSize) below would throw.
        if(length == 0) {
            throw new DocumentOperationException("empty sequences not supported");
        }

        int numberOfSets = options.numberOfSets.getValue();
        int annotationPerSet = options.annotationsPerSet.getValue();
        String type = options.annotationType.getValue();
        boolean visibleByDefault = options.visibleByDefault.getValue();
        int minSize = options.minSize.getValue();
        int maxSize = options.maxSize.getValue();
        int size = maxSize-minSize;
        int setSize = options.distributionLength.getValue();

        // Keeps length-setSize at least 1 so the nextInt call for the set centre gets a positive
        // bound; with length 1000 the default 250000000 becomes 999.
        if(setSize > length-1) {
            setSize = length-1;
        }
        Random random = new Random();

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();


        for(int setNumber = 0 ; setNumber < numberOfSets; setNumber++) {
            // A true return from setProgress ends the run with a cancellation.
            if(progressListener.setProgress(setNumber, numberOfSets)) {
                throw new DocumentOperationException.Canceled();
            }
            // Picks the window centre so the window stays inside the sequence: with length 1000
            // and setSize 200, the centre falls in 100..899 and the window in 0..999.
            int setStart = setSize/2 + random.nextInt(length-setSize);



            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            for(int i = 0; i < annotationPerSet; i++) {

                // The start point is uniform over the window, from setStart - setSize/2 up to one
                // less than setStart + setSize/2.
                int currentStart = setStart - setSize/2 + random.nextInt(setSize);
                // size is inclusive of both minimum and maximum
                int currentSize = minSize + random.nextInt(size + 1);
                // Shifting back by half the size centres the annotation on the chosen point, and
                // the clamps pull it back inside the sequence; point 5 with size 20 gives -5,
                // clamped to 0.
                currentStart -= currentSize/2;
                if(currentStart < 0) {
                    currentStart = 0;
                }
                if(currentStart >= length-currentSize) {
                    currentStart = length-currentSize;
                }

                // The 0-based start becomes a 1-based inclusive interval, so start 0 with size 20
                // covers 1..20.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(currentStart+1, currentStart+currentSize);
                // Named by set and position within it, for example "0.3" for the fourth annotation
                // of the first set.
                SequenceAnnotation annotation=  new SequenceAnnotation(""+setNumber+"."+i, type, new SequenceAnnotationInterval[] {interval});
                annotation.setQualifier("number", "number"+i);
                // One of the five letters A to E.
                char c = (char) ('A' + random.nextInt(5));
                annotation.setQualifier("textQualifier",  c+"");
                annotation.setQualifier("integerQualifierBetween0And10",  random.nextInt(10)+"");
                annotation.setQualifier("numericQualifierBetween0And1",  random.nextDouble()+"");
                int eVal = random.nextInt(100);
                // Forms a scientific-notation string from two random digits and an exponent below
                // 50: eVal 37 with exponent 12 gives "3.7E-12", and eVal 0 gives "0".
                annotation.setQualifier("eValueQualifier",  eVal==0 ? "0" : eVal/10+"."+eVal%10+"E-"+random.nextInt(50));
                eVal = random.nextInt(100);
                // Same format, with exponents up to 999.
                annotation.setQualifier("extremeEValueQualifier",  eVal==0 ? "0" : eVal/10+"."+eVal%10+"E-"+random.nextInt(1000));
                annotations.add(annotation);
            }

            if(options.removeOverlapping.getValue()) {
                // Sorting by minimum index is needed for the single pass below, which compares
                // each annotation only against the last kept one.
                Collections.sort(annotations, new Comparator() {
                    @Override
                    public int compare(Object annotation1, Object annotation) {
                        return compareByMinimumIndex((SequenceAnnotation)annotation1, (SequenceAnnotation)annotation);
                    }

                    public int compareByMinimumIndex(SequenceAnnotation annotation1, SequenceAnnotation annotation2)
                    {
				        return annotation1.getInterval().getMinimumIndex()-annotation2.getInterval().getMinimumIndex();
                    }
                });
                List<SequenceAnnotation> filtered= new ArrayList<SequenceAnnotation>();
                // Keeps an annotation only if it starts after the last kept one ends; with 1..20
                // kept, one starting at 20 is dropped and one starting at 21 is kept.
                int previousMax = -1;
                for(int i = 0; i < annotations.size(); i++) {
                    SequenceAnnotation annotation = annotations.get(i);
                    int thisMin = annotation.getInterval().getMinimumIndex();
                    if(thisMin > previousMax) {
                        filtered.add(annotation);
                        previousMax = annotation.getInterval().getMaximumIndex();
                    }
                }
                annotations = filtered;
            }
            if(options.createTracks.getValue()) {
                String name = "Random Track";
                // Track names are numbered from 1 only when more than one set is made.
                if(numberOfSets > 1) {
                    name += " "+(setNumber+1);
                }
                SequenceTrack track = new SequenceTrack(name);
                track.setAnnotations(annotations);
                if(visibleByDefault) {
                    // Visibility is tied to the URN of the input document.
                    track.setDocumentVisibleByDefaultOn(annotatedDocuments[0].getURN());
                }
                result.addSequenceTrackToAdd(track);
            }
            else {
                // Without tracks, every annotation of every set is added directly to the same
                // result.
                for(SequenceAnnotation annotation : annotations) {
                    result.addAnnotationToAdd(annotation);
                }
            }

        }
        // All sets go into one result, matching the single selected document.
        return Collections.singletonList(result);
    }


    /**
     * Holds the controls that generate reads directly through these fields; a fresh instance is
     * built for both the per-run and the general options.
     */
    private static class RandomAnnotationOptions extends Options{
        private Options.IntegerOption numberOfSets;
        private Options.IntegerOption annotationsPerSet;
        private Options.StringOption annotationType;
        private Options.IntegerOption minSize;
        private Options.IntegerOption maxSize;
        private Options.IntegerOption distributionLength;
        private Options.BooleanOption createTracks;
        private Options.BooleanOption visibleByDefault;
        private final BooleanOption removeOverlapping;

        private RandomAnnotationOptions() {
            // Counts and sizes have a lower bound of 1.
            numberOfSets = addIntegerOption("numberAnnotationSets", "Number of annotation sets", 1, 1, Integer.MAX_VALUE);
            annotationsPerSet =  addIntegerOption("numberAnnotationsPerSet", "Number of annotations per set", 10000, 1, Integer.MAX_VALUE);
            // The large default is cut down in generate to one less than the sequence length.
            distributionLength = addIntegerOption("setRange", "distribution length (in bases) of each set", 250000000, 1, Integer.MAX_VALUE);
            annotationType = addStringOption("annotationType", "Annotation Type", "random");
            minSize = addIntegerOption("minSize", "Minimum size", 1, 1, Integer.MAX_VALUE);
            maxSize = addIntegerOption("maxSize", "Maximum size", 50, 1, Integer.MAX_VALUE);
            removeOverlapping = addBooleanOption("removeOverlappingAnnotations", "Remove overlapping annotations", false);
            createTracks = addBooleanOption("createTracks", "Create Tracks", true);
            visibleByDefault = addBooleanOption("visibleByDefaultOnThisDocumentOnly", "Tracks visible by default on this document only", false);
        }

    }
}
