/*
 * Creates random test annotations on a nucleotide sequence in one or more sets. Each set is
 * clustered inside a randomly placed window of setRange bases, and each annotation gets a random
 * length and random qualifier values. Each set goes either into a track of its own or straight
 * into the result as plain annotations. The nested options class holds the settings, and generate
 * reads them all before building everything into one result.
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
import java.util.List;
import java.util.Random;

import jebl.util.ProgressListener;

public class RandomAnnotationGenerator extends SequenceAnnotationGenerator {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Random Annotations (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    public String getHelp() {
        return "HELP";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // generate reads only the first document and casts it to a sequence document.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, 1)};
    }

    /**
     * Both option entry points return a new default options object.
     */
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean addToExisting) throws DocumentOperationException {
        return new RandomAnnotationOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new RandomAnnotationOptions();
    }

    private static class RandomAnnotationOptions extends Options {
        private IntegerOption annotationSetCount = addIntegerOption("numberAnnotationSets", "Number of annotation sets", 1, 1, Integer.MAX_VALUE);
        private IntegerOption annotationsPerSet = addIntegerOption("numberAnnotationsPerSet", "Number of annotations per set", 10000, 1, Integer.MAX_VALUE);
        private StringOption annotationType;
        private IntegerOption minSize;
        private IntegerOption maxSize;
        private IntegerOption setRange;
        private BooleanOption createTracks;
        private BooleanOption visibleByDefault;

        {
            setRange = addIntegerOption("setRange", "distribution length (in bases) of each set", 250000000, 1, Integer.MAX_VALUE);
        }
        {
            annotationType = addStringOption("annotationType", "Annotation Type", "random");
            minSize = addIntegerOption("minSize", "Minimum size", 1, 1, Integer.MAX_VALUE);
            maxSize = addIntegerOption("maxSize", "Maximum size", 50, 1, Integer.MAX_VALUE);

            createTracks = addBooleanOption("createTracks", "Create Tracks", true);
            visibleByDefault = addBooleanOption("visibleByDefaultOnThisDocumentOnly", "Tracks visible by default on this document only", false);
        }

    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange,
                                                    ProgressListener progressListener, Options options) throws DocumentOperationException {
        RandomAnnotationOptions ops = (RandomAnnotationOptions) options;
        int sequenceLength = ((SequenceDocument) annotatedDocuments[0].getDocument()).getSequenceLength();
        // An empty sequence leaves no valid position for an annotation, so it is rejected before
        // any random draw.
        if (sequenceLength == 0) {
            throw new DocumentOperationException("empty sequences not supported");
        }
        int annotationSetCount = ops.annotationSetCount.getValue();
        int annotationsPerSet = ops.annotationsPerSet.getValue();
        String annotationType = ops.annotationType.getValue();
        boolean visibleByDefault = ops.visibleByDefault.getValue();
        int minSize = ops.minSize.getValue();
        // random.nextInt(sizeSpread) needs a positive bound, so maxSize must be greater than
        // minSize; annotation lengths run from minSize to maxSize - 1.
        int sizeSpread = ops.maxSize.getValue() - minSize;
        int setLength = ops.setRange.getValue();
        // Capping the window at sequenceLength - 1 keeps the bound sequenceLength - setLength at
        // least one. For a 1000-base sequence with the default range, the window becomes 999 and
        // nextInt(1) gives a center of 499.
        if(setLength > sequenceLength-1) {
            setLength = sequenceLength - 1;
        }

        Random random = new Random();
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        for(int set = 0; set < annotationSetCount; set ++) {
            // Progress is reported once per set, and a cancel request stops generation by
            // throwing.
            if(progressListener.setProgress(set, annotationSetCount)) {
                throw new DocumentOperationException.Canceled();
            }
            // The window start is drawn from 0 to sequenceLength - setLength - 1, so the window
            // always lies inside the sequence.
            int setCenter = setLength / 2 + random.nextInt(sequenceLength - setLength);
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for(int annotationNum = 0; annotationNum < annotationsPerSet; annotationNum ++) {
                int annotationCenter = setCenter - setLength / 2 + random.nextInt(setLength);
                int annotationLength = minSize + random.nextInt(sizeSpread);
                // minIndex is clamped into 0 to sequenceLength - annotationLength. A 10-base
                // annotation centered at 98 on a 100-base sequence starts at 93 and is pulled back
                // to 90.
                int minIndex = annotationCenter - annotationLength / 2;
                if(minIndex < 0) {
                    minIndex = 0;
                }
                if(minIndex >= sequenceLength-annotationLength) {
                    minIndex = sequenceLength-annotationLength;
                }
                // Converts the 0-based start to a 1-based inclusive interval, so a start of 90
                // with length 10 becomes 91 to 100.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(minIndex+1, minIndex+annotationLength);
                SequenceAnnotation annotation = new SequenceAnnotation(""+set+"."+annotationNum, annotationType, new SequenceAnnotationInterval[]{interval});
                annotation.setQualifier("number", "number"+annotationNum);
                // A random letter from A to E.
                char random2 = (char)('A' + random.nextInt(5));
                annotation.setQualifier("textQualifier", ""+(random2));
                annotation.setQualifier("integerQualifierBetween0And10", ""+random.nextInt(10));
                annotation.setQualifier("numericQualifierBetween0And1", ""+random.nextDouble());
                int part = random.nextInt(100);
                // Values 1 to 99 become a mantissa from 0.1 to 9.9 with an exponent from 0 to 49;
                // for example, 37 with exponent 12 gives "3.7E-12", and 0 gives "0". The extreme
                // qualifier uses exponents up to 999.
                annotation.setQualifier("eValueQualifier", part == 0 ? "0" : (""+(part/10)+"."+part%10+"E-"+random.nextInt(50)));
                part = random.nextInt(100);
                annotation.setQualifier("extremeEValueQualifier", part == 0 ? "0" : (""+(part/10)+"."+part%10+"E-"+random.nextInt(1000)));
                annotations.add(annotation);
            }
            if((Boolean)ops.createTracks.getValue()) {
                String trackName = "Random Track";
                // Tracks are numbered only when there is more than one set; the optional default
                // visibility is tied to the input document's URN.
                if(annotationSetCount > 1) {
                    trackName += " " + (set + 1);
                }
                SequenceTrack track = new SequenceTrack(trackName);
                track.setAnnotations(annotations);
                if(visibleByDefault) {
                    track.setDocumentVisibleByDefaultOn(annotatedDocuments[0].getURN());
                }
                result.addSequenceTrackToAdd(track);
            } else {
                for(SequenceAnnotation annotation : annotations) {
                    result.addAnnotationToAdd(annotation);
                }
            }
        }

        return Collections.singletonList(result);
    }
}
