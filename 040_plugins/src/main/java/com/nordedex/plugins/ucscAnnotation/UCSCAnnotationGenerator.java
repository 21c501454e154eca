/*
 * Adds a menu action that downloads the selected annotation tracks for a genome and annotates the
 * chosen nucleotide sequences with them. getOptions builds a map from sequence name to length,
 * rejecting duplicate names, for the options panel. For each selected track, generate downloads a
 * file or uses cachedFile, picks an importer for the track, and merges its per-chromosome results
 * into one result per chromosome name. Results keep the order of the name list. Progress is split
 * into a download subtask and an import subtask per track.
 */
package com.nordedex.plugins.ucscAnnotation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.bedimporter.BedImporterPlugin;
import com.nordedex.plugins.ucscAnnotation.importers.AnnotationFormats;
import com.nordedex.plugins.ucscAnnotation.importers.TrackImporter;
import com.nordedex.plugins.ucscAnnotation.options.UCSCAnnotationOptions;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Logger;

public class UCSCAnnotationGenerator extends SequenceAnnotationGenerator {
    public static final String BASE_URL = "http://www.broadinstitute.org/igvdata/genomes/";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Listed under the Annotate and Predict menu and marked pro-only.
        return new GeneiousActionOptions("Download Annotation Tracks...").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return super.getGeneratedAnnotationGroup();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures()  {
        // Accepts one or more nucleotide sequences, with no upper limit.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean hasCustomInterval) throws DocumentOperationException {
        return new UCSCAnnotationOptions(this.getClass(), buildChromosomeMap(annotatedDocuments));
    }

    private static AnnotationConfig buildChromosomeMap(AnnotatedPluginDocument[] documents) throws DocumentOperationException {

        // Keyed by sequence name, which serves as the chromosome name the options work with.
        Map<String, Integer> map = new HashMap<String, Integer>();

        // The double cast lets the returned list be used as a list of SequenceDocument; only
        // nucleotide sequences are taken.
        List<SequenceDocument> sequences = (List<SequenceDocument>) (List) SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        for(SequenceDocument document : sequences) {
            String name = document.getName();
            Integer sequenceLength = document.getSequenceLength();
            // put returns the earlier value when a name repeats, so two sequences with the same
            // name stop the operation and neither length overwrites the other.
            if(map.put(name, sequenceLength) != null) {
                throw new DocumentOperationException( "Cannot match chromosome to sequence; there is at least one duplicate name: " + name);
            }
        }

        return new AnnotationConfig(map);
    }

    /**
     * When set, this file is used instead of downloading each track.
     */
    private static File cachedFile = null;
    /**
     * Downloads and imports each selected track and merges the results by chromosome position; a
     * track whose importer returns null is skipped unless it is the only selected track.
     */
    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progress, Options options) throws DocumentOperationException {
        UCSCAnnotationOptions annotationOptions = (UCSCAnnotationOptions) options;

        // If the options name one chromosome, only that name is used; otherwise every input
        // nucleotide sequence name is, so there is one result per name.
        List<String> chromosomeNames = annotationOptions.getSelectedChromosome() == null ?
                getChromosomeNames(documents, annotationOptions) : Collections.singletonList(annotationOptions.getSelectedChromosome().getName());

        List<TrackInfo> selectedTracks = annotationOptions.getSelectedTracks();
        // An empty selection fails before anything is downloaded.
        if(selectedTracks.size() == 0) {
            throw new DocumentOperationException("No tracks selected");
        }

        progress.setIndeterminateProgress();
        // Two steps per track, matching the "Downloading" and "Importing" beginSubtask calls
        // below.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2 * selectedTracks.size());
        try {
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            // One empty result per chromosome is made up front, so every track's results can be
            // merged into the same slot by index.
            for(int i = 0; i < chromosomeNames.size(); i++) {
                results.add(new AnnotationGeneratorResult());
            }
            
            for(TrackInfo trackInfo : selectedTracks) {
                String trackName = trackInfo.name;
                compositeProgress.beginSubtask("Downloading");
                Logger.log("Downloading "+trackName);
                // Downloads go into a folder named after the genome under the plugin directory.
                File pluginDirectory = new File(BedImporterPlugin.pluginDirectory, annotationOptions.getGenomeName());
                // When cachedFile is set, nothing is downloaded and every track reads that same
                // file.
                File downloadedFile = cachedFile == null ? TrackDownloader.download(trackName, compositeProgress, pluginDirectory) : cachedFile;

                TrackImporter importer = AnnotationFormats.getImporter(trackInfo, downloadedFile, chromosomeNames);
                compositeProgress.beginSubtask("Importing");
                if(importer == null) {
                    throw new DocumentOperationException("No annotation generator found for "+downloadedFile.getName());
                }
                List<AnnotationGeneratorResult> tempResults = importer.importTrack(trackInfo.displayName, downloadedFile, chromosomeNames, compositeProgress);
                // Null means the track had nothing for these chromosomes; that fails only when it
                // is the single selected track, otherwise the track is skipped.
                if(tempResults == null) {
                    if(selectedTracks.size() == 1) {
                        throw new DocumentOperationException("There were no annotations for " + StringUtilities.humanJoin(chromosomeNames) + " in " + trackInfo.displayName);
                    }
                    continue;
                }
                    
                // Merging by index relies on the importer returning results in the order of
                // chromosomeNames and no more than there are names; with names chr1 and chr2,
                // entry 1 of every track goes into results[1].
                for(int i = 0; i < tempResults.size(); i++)  {
                    AnnotationGeneratorResult result = results.get(i);
                    AnnotationGeneratorResult tempResult = tempResults.get(i);
                    for(SequenceAnnotation newAnnotation : tempResult.getAnnotationsToAdd()) {
                        result.addAnnotationToAdd(newAnnotation);
                    }
                    for(SequenceTrack newSequenceTrack : tempResult.getSequenceTracksToAdd()) {
                        result.addSequenceTrackToAdd(newSequenceTrack);
                    }
                }
            }
            return results;

        } catch(IOException e) {
            e.printStackTrace();
            // Download and import I/O failures are rethrown as an operation failure, with the
            // original exception as the cause.
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private static List<String> getChromosomeNames(AnnotatedPluginDocument[] documents, UCSCAnnotationOptions annotationOptions) throws DocumentOperationException {
        List<String> selectedChromosomes = new ArrayList<String>();
        // The names come in the order of SequenceUtilities.getSequences, and that order sets the
        // order of the results.
        for(SequenceDocument sequence : (List<SequenceDocument>) (List) SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
            selectedChromosomes.add(sequence.getName());
        }
        return selectedChromosomes;
    }

    @Override
    public boolean usesAnnotationsOnInputSequences() {
        return false;
    }
}
