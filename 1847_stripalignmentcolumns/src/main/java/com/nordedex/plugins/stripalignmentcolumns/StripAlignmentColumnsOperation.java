/*
 * Offers a single-alignment operation that either strips site columns into a new alignment or adds
 * Masked annotations to the consensus. getOptions builds the choices from the alignment's sites,
 * and generate picks the path from the chosen output type. Both paths ask the chosen WhatToStrip
 * value for a SiteMask. findIntervals then turns that per-column mask into 1-based runs: kept runs
 * when stripping, masked runs when masking. Stripping extracts those runs from every sequence and
 * from a placeholder consensus that carries the annotations and tracks, while masking returns the
 * runs as a new track.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.operations.OperationMessages;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class StripAlignmentColumnsOperation extends SequenceAnnotationGenerator {

    /**
     * Shared by the action's description and getHelp, so both show the same text.
     */
    private static final String helpText = "Select an alignment document to create Masked annotations or to create a new alignment document with some sites "
            + "(for example all constant sites) stripped.";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the Tools main menu at position 0.4 and offered only to licensed users.
        return new GeneiousActionOptions("Mask Alignment...", helpText).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setLicensedOnly(true);
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.stripalignmentcolumns.StripAlignmentColumnsOperation";
    }

    @Override
    public String getHelp() {
        return helpText;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires exactly one alignment document (minimum and maximum both 1), so getOptions and
        // generate read documents[0] without further checks.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        // A positive circular length marks a circular contig, which is rejected before any options
        // are built, so neither output path runs on one.
        if(alignment.getCircularLength() > 0) {
            throw new DocumentOperationException(OperationMessages.formatMessage("Mask Alignment", "Mask Alignment is not supported on circular contigs. If you require " +
                    "this functionality, please click the " + PrivateApiUtilities.SUPPORT_BUTTON + " and let us know why."));
        }
        // The first sequence's type and length are used for the whole alignment; its length counts
        // gaps, so it equals the number of columns.
        SequenceDocument firstSequence = alignment.getSequence(0);

        List sites = AlignmentSites.fromAlignment(alignment);

        return new StripAlignmentColumnsOptions(sites, SequenceUtilities.getSequenceType(firstSequence), firstSequence.getSequenceLength());
    }

    /**
     * Passes null sites, so these options are not tied to any alignment.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new StripAlignmentColumnsOptions(null);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange,
                                ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions stripOptions = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

        int numberOfSequences = alignment.getNumberOfSequences();

        // Any output type other than "stripAlignment" falls through to masking.
        if(stripOptions.getOutputType().equals("stripAlignment")) {
            return wrapGeneratedDocument(
                    numberOfSequences, createStrippedAlignment(alignment, stripOptions, progressListener)
            );
        } else {
            return createMaskAnnotations(alignment, stripOptions, progressListener);
        }
    }

    /**
     * Builds the stripped alignment by masking columns, keeping the unstripped runs, extracting
     * them from each sequence and then rebuilding the consensus annotations and tracks in the new
     * coordinates. It throws if nothing is kept or if every kept part is gaps only, and returns
     * null if cancelled after extraction.
     */
    private AnnotatedPluginDocument createStrippedAlignment(
            SequenceAlignmentDocument alignment, StripAlignmentColumnsOptions stripOptions, ProgressListener progressListener)
            throws DocumentOperationException
    {
        SiteMask siteMask = stripOptions.getWhatToStrip().createSiteMask(alignment, progressListener);
        List<SequenceAnnotationInterval> intervals = findIntervals(alignment.getSequence(0).getSequenceLength(), siteMask, true, progressListener);
        // Placeholder consensus with "-" at each stripped column and "N" at each kept one. For
        // example, stripping columns 0 and 3 of 5 gives "-NN-N". It exists only to carry
        // annotations and tracks through the same extraction as the sequences.
        StringBuilder consensus = new StringBuilder();
        for (int i = 0; i < alignment.getSequence(0).getSequenceLength(); i++) {
            if(siteMask.shouldStrip(i)) {
                consensus.append("-");
            } else {
                consensus.append("N");
            }
        }

        // findIntervals already throws when nothing is stripped, so an empty list here means every
        // column is stripped.
        if(intervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all sites would be stripped.");
        }

        List<SequenceDocument> originalSequences = alignment.getSequences();
        int numberOfSlices = intervals.size() * originalSequences.size();
        Integer maximumSlices = stripOptions.getMaximumSlices();
        // Extraction annotations are added unless the slice count exceeds the cap. For example, 3
        // kept runs across 50 sequences make 150 slices, so a cap of 100 turns them off; a null
        // cap never does.
        boolean createExtractedRegionAnnotations = maximumSlices == null ? true : numberOfSlices <= maximumSlices;

        List<SequenceDocument> extractedSequences = new ArrayList<SequenceDocument>();
        SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        for (int i = 0; i < originalSequences.size(); i++) {
            // Memory is checked once every 100 sequences, at indexes 0, 100, 200 and so on.
            if(i % 100 == 0) {
                lowMemoryChecker.throwExceptionIfLowOnMemory();
            }
            SequenceDocument sequence = originalSequences.get(i);
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
            extractionOptions.setCreateExtractionAnnotations(createExtractedRegionAnnotations);
            extractionOptions.setOverrideName(getExtractionName(sequence, stripOptions.getKeepSequenceNames()));
            // Gaps are kept so every extracted sequence has the same column count. The gap-free
            // copy below is used only to find sequences left with no residues, and those sequences
            // are dropped.
            SequenceDocument extractedSequence = SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions.setRemoveGaps(false));
            String sequenceString = SequenceUtilities.removeGaps(extractedSequence.getCharSequence());
            if (sequenceString.length() > 0) {
                extractedSequences.add(extractedSequence);
            }
            // setProgress reports cancellation, and progress runs from 0 up to (n-1)/n across the
            // n sequences.
            if (progressListener.setProgress(((double) i / originalSequences.size()))) {
                throw new DocumentOperationException.Canceled();
            }
        }

        if(extractedSequences.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all remaining sites contain only gaps.");
        }

        // create the consensus
        DefaultSequenceDocument consensusSequence = new DefaultNucleotideSequence("consensus", consensus);
        List<SequenceAnnotation> consensusAnnos = alignment.getAnnotationsOnConsensus();
        // Annotations of type "extracted region" are not copied onto the consensus; all other
        // types are.
        final List<SequenceAnnotation> annotationsToKeep =
                consensusAnnos.stream().filter(anno -> !anno.getType().equals("extracted region")).collect(Collectors.toList());
        consensusSequence.setAnnotations(annotationsToKeep);

        // Source tracks are put on the placeholder so the same intervals cut them. If the
        // alignment has no track manager, no tracks are copied.
        SequenceTrack.Manager sourceTrackManager = SequenceTrack.getTrackManager(alignment);
        SequenceTrack.Manager destinationTrackManager = consensusSequence.getTrackManager(false);
        if (sourceTrackManager != null) {
            sourceTrackManager.getTracks().forEach(destinationTrackManager::addTrack);
        }

        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
        extractionOptions.setCreateExtractionAnnotations(false);
        // Extraction annotations are turned off here, so the consensus gets only its own
        // annotations, shifted to the kept columns.
        DefaultSequenceDocument strippedConsensus = SequenceExtractionUtilities.extractIntervals(consensusSequence, extractionOptions.setRemoveGaps(false));

        String outputName = getOutputName(alignment, stripOptions);
        if (progressListener.isCanceled()) {
            return null;
        }

        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(outputName, extractedSequences.toArray(new SequenceDocument[0]));

        // Referenced sequences are copied only when gaps alone are stripped.
        if(stripOptions.getWhatToStrip() instanceof WhatToStripOptionValue.GapsOnly) {
            copyReferencedSequences(alignmentDocument, alignment);
        }
        // The new alignment keeps the original's free-end-gap, contig, query-centric and
        // reference-index settings.
        alignmentDocument.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        alignmentDocument.setContig(alignment.isContig());
        alignmentDocument.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        alignmentDocument.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());

        alignmentDocument.setAnnotationsOnConsensus(strippedConsensus.getSequenceAnnotations());

        SequenceTrack.Manager trackManager = alignmentDocument.getTrackManager(false);
        strippedConsensus.getTrackManager(false).getTracks().forEach(trackManager::addTrack);

        return DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
    }

    /**
     * Pairs sequence i of the stripped alignment with sequence i of the original, looping over the
     * stripped alignment's count.
     */
    private static void copyReferencedSequences(SequenceAlignmentDocument strippedAlignment, SequenceAlignmentDocument originalAlignment) {
        for (int i = 0; i < strippedAlignment.getSequences().size(); i++) {
            strippedAlignment.setReferencedSequence(i, originalAlignment.getReferencedSequence(i));
        }
    }

    /**
     * Adds one "Masked" annotation per run of masked columns and returns them as a new track on
     * the input rather than as a new document.
     */
    private List<AnnotationGeneratorResult> createMaskAnnotations(final SequenceAlignmentDocument alignment, final StripAlignmentColumnsOptions stripOptions,
                                                                  final ProgressListener progressListener) throws DocumentOperationException {
        SiteMask siteMask = stripOptions.getWhatToStrip().createSiteMask(alignment, progressListener);
        List<SequenceAnnotationInterval> intervals = findIntervals(alignment.getSequence(0).getSequenceLength(), siteMask, false, progressListener);
        
        //we can't output the entire alignment as masked
        int length = alignment.getSequence(0).getSequenceLength();
        // findIntervals has already thrown if no column is masked. A single run from 1 to the full
        // length, such as 1–10 for length 10, means every column is masked.
        if(intervals.size() == 1 && intervals.get(0).getMinimumIndex() == 1 && intervals.get(0).getMaximumIndex() == length) {
            throw new DocumentOperationException("Can't mask alignment because all sites would be masked.");
        }

        List<SequenceAnnotation> extractedRegions = intervals.stream()
                .map(interval -> new SequenceAnnotation("", "Masked", interval))
                .collect(Collectors.toList());

        List<SequenceAnnotation> consensusAnnotations = new ArrayList<SequenceAnnotation>(alignment.getAnnotationsOnConsensus());
        consensusAnnotations.addAll(extractedRegions);

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        if(!extractedRegions.isEmpty()) {
            // The track is named like "Masked (D)", where D is the site description, without the
            // word " stripped".
            SequenceTrack track = new SequenceTrack("Masked" + getSuffix(alignment, stripOptions, false));
            track.setAnnotations(extractedRegions);
            result.addSequenceTrackToAdd(track);
        }
        int numberOfSequences = alignment.getNumberOfSequences();

        return new AnnotationGeneratorResultsOnSingleSequence(
                numberOfSequences+1, numberOfSequences, result
        );
    }

    /**
     * Keeps the sequence name or appends " (stripped)", so "seq1" becomes "seq1 (stripped)".
     */
    private String getExtractionName(SequenceDocument original, boolean keepName) {
        String originalName = original.getName();
        return keepName ? originalName : originalName + " (stripped)";
    }

    private String getOutputName(SequenceAlignmentDocument alignment, StripAlignmentColumnsOptions stripOptions) {
        return makeOutputName(alignment, stripOptions);
    }

    /**
     * Appends the suffix " (D stripped)" unless the name already contains it. A name that ends
     * with the suffix, or has it followed by a space and an integer, is returned ending at the
     * suffix. For example, "Aln (D stripped) 2" gives "Aln (D stripped)", while "Aln (D stripped)
     * copy" gives "Aln (D stripped) copy (D stripped)".
     */
    static String makeOutputName(SequenceAlignmentDocument alignment, StripAlignmentColumnsOptions stripOptions) {
        String oldName = alignment.getName();
        if(stripOptions.getKeepAlignmentName()) {
           return oldName;
        } else {
            String suffix = getSuffix(alignment, stripOptions, true);
            if(!oldName.contains(suffix)) {
                return oldName + suffix;
            } else {
                if(oldName.endsWith(suffix)) {
                    return oldName;
                } else {
                    // Only the first occurrence of the suffix is considered; remainder is
                    // everything after it.
                    int end = oldName.indexOf(suffix) + suffix.length();
                    String remainder = oldName.substring(end);
                    if(remainder.startsWith(" ")) {
                        // This only checks that the text after the space is an integer; the parsed
                        // value is not used.
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            Integer.parseInt(remainder.substring(1));
                            return oldName.substring(0, end);
                        } catch (NumberFormatException e) {
                            return oldName + suffix;
                        }
                    }

                    // Text after the suffix that does not start with a space also gets the suffix
                    // appended again.
                    return oldName + suffix;
                }
            }
        }
    }

    /**
     * Finds the intervals in the alignment that need to be masked or stripped
     * @param length The length of the alignment document
     * @param stripStuff Stuff to strip
     * @param isStripping true to return the intervals to keep, false to return the intervals to mask
     * @param cancelable can be canceled
     * @return the intervals found
     * @throws DocumentOperationException if the alignment has no sites to strip or mask
     */
    private static List<SequenceAnnotationInterval> findIntervals(
            final int length,
            final SiteMask stripStuff,
            boolean isStripping, final Cancelable cancelable) throws DocumentOperationException
    {
        // Scans the columns once, opening a run when the column kind switches to the wanted one
        // and closing it on the switch back. Each run is stored 1-based and inclusive, so 0-based
        // i..j becomes (i+1, j+1).
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        boolean containsStuffToStrip = false;
        boolean inAStripSection = false;
        int firstInSection = Integer.MIN_VALUE;
        for (int i = 0; i < length; i++) {
            boolean stripSite = stripStuff.shouldStrip(i);
            // Records whether any column is stripped at all; this is checked after the scan in
            // both modes.
            containsStuffToStrip = containsStuffToStrip || stripSite;
            if(isStripping) {
                // Stripping collects kept runs. For example, length 6 with columns 0 and 3
                // stripped gives (2,3) and (5,6).
                if(stripSite && inAStripSection) {
                    intervals.add(new SequenceAnnotationInterval(firstInSection + 1, i -1 + 1));
                    inAStripSection = false;
                } else if(!stripSite && !inAStripSection) {
                    firstInSection = i;
                    inAStripSection = true;
                }
            } else {
                // Masking collects stripped runs. The same mask gives (1,1) and (4,4), with no
                // direction.
                if (stripSite && !inAStripSection) {
                    inAStripSection = true;
                    firstInSection = i;
                } else if (!stripSite && inAStripSection) {
                    intervals.add(new SequenceAnnotationInterval(firstInSection + 1, i - 1 + 1, SequenceAnnotationInterval.Direction.none));
                    inAStripSection = false;
                }
            }

            if(cancelable.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // A run still open after the last column closes at 1-based index length.
        if(inAStripSection) {
            final int endPosition = length;
            if(isStripping) {
                intervals.add(new SequenceAnnotationInterval(firstInSection + 1, endPosition-1+1));
            } else {
                intervals.add(new SequenceAnnotationInterval(firstInSection + 1, endPosition-1+1, SequenceAnnotationInterval.Direction.none));
            }
        }
        // This is thrown in stripping mode too, so having nothing to strip is an error for both
        // outputs.
        if(!containsStuffToStrip) {
            throw new DocumentOperationException("Alignment had no sites containing " + stripStuff.description + ".");
        }
        return intervals;
    }

    /**
     * Returns the new alignment as a generated document rather than as annotations on the input.
     */
    private static List<AnnotationGeneratorResult> wrapGeneratedDocument(
            int numberOfSequences, AnnotatedPluginDocument alignment
    ) {
        AnnotationGeneratorResult alignmentGeneratorResult = new AnnotationGeneratorResult();
        alignmentGeneratorResult.addGeneratedDocument(alignment);
        return new AnnotationGeneratorResultsOnSingleSequence(
                numberOfSequences, 0, alignmentGeneratorResult);
    }

    /**
     * Builds " (D stripped)" for output names when strippedExtract is true and " (D)" for track
     * names otherwise, where D is the description the strip choice gives for this alignment.
     */
    static String getSuffix(SequenceAlignmentDocument alignment, StripAlignmentColumnsOptions options, boolean strippedExtract) {
        String siteDescription = options.getWhatToStrip().getSiteDescription(alignment);

        String strippedWord;
        if (strippedExtract) {
            strippedWord = " stripped";
        } else {
            strippedWord = "";
        }
        String suffix = siteDescription + strippedWord;
        return " (" + suffix + ")";
    }

}
