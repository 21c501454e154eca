package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteFinder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.range.BaseRange;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Options for one input document: the two site regions that bound the fragment cut from it.
 */
public class GatewayLigationRegionOptions extends Options {
    /**
     * Index 0 is unused, so indexes 1 and 2 match the site region numbers used throughout.
     */
    private final GatewaySiteRegionOptions[] regions = new GatewaySiteRegionOptions[3];
    private NucleotideSequenceDocument document;
    private final String name;
    private final Site site;
    private static final int OVERHANG_OUTSITE_NUCLEUS = 4;

    GatewayLigationRegionOptions(AnnotatedPluginDocument document, Site site, SequenceSelection selection)
            throws DocumentOperationException {
        this.name = document.getName();
        this.site = site;
        for (int region = 1; region <= 2; region++) {
            regions[region] = addRegionOptions(site, region, selection, document);
        }
    }

    private GatewaySiteRegionOptions addRegionOptions(Site site, int region, SequenceSelection selection,
                                       AnnotatedPluginDocument document) throws DocumentOperationException {
        this.document = (NucleotideSequenceDocument)document.getDocument();
        String optionLabel = site.toString() + region;
        GatewaySiteRegionOptions options = new GatewaySiteRegionOptions(site, region, selection, document);
        addChildOptions(optionLabel, optionLabel, "", options);
        return options;
    }

    /**
     * @return a panel showing the options of both site regions side by side
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new GridLayout(1,2));
        for (int i = 1; i <= 2; i++) {
            addPanel(panel, regions[i].getPanel());
        }
        return panel;
    }

    private static void addPanel(JPanel mainPanel, JPanel subPanel) {
        subPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(subPanel);
    }

    /**
     * A site split across the origin of a circular sequence comes as two ranges. The one ending at
     * the sequence end is joined to the next by adding the length: length 100, ranges 95-100 and
     * 1-3 give 95-103.
     */
    private SequenceAnnotationInterval getInterval(List<BaseRange> aliquotPositions, int whichEnd) {
        SequenceAnnotationInterval.Direction direction = getDirection(whichEnd);
        if(aliquotPositions.size() == 1) {
            BaseRange range = aliquotPositions.get(0);
            return new SequenceAnnotationInterval(range.getStart(), range.getEnd(), direction);
        } else {
            assert aliquotPositions.size() == 2;
            Collections.sort(aliquotPositions, getRangeComparator());
            assert aliquotPositions.get(0).getEnd() == document.getSequenceLength();
            int end = aliquotPositions.get(1).getEnd() + document.getSequenceLength();
            return new SequenceAnnotationInterval(aliquotPositions.get(0).getStart(), end, direction);
        }
    }

    private static SequenceAnnotationInterval.Direction getDirection(int whichEnd) {
        return whichEnd == 1 ?
                SequenceAnnotationInterval.Direction.leftToRight :
                SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Sorts by start, descending, so the range ending at the origin comes first.
     */
    private Comparator<BaseRange> getRangeComparator() {
        return new Comparator<BaseRange>(){
            public int compare(BaseRange baseRange, BaseRange baseRange1) {
                return baseRange1.getStart() - baseRange.getStart();
            }
        };
    }

    AnnotatedPluginDocument getDocumentExtraction() throws DocumentOperationException {
        SequenceAnnotationInterval extractionInterval = getExtractionInterval();
        DefaultNucleotideSequence sequence = (DefaultNucleotideSequence)SequenceExtractionUtilities.extractIntervals(getDocumentWithSiteAnnotationsStandardised(), new SequenceAnnotationInterval[]{extractionInterval});
        addOverhangAnnotations(sequence);
        addAttAnnotationFromOverOrigin(sequence, extractionInterval);

        return DocumentUtilities.createAnnotatedPluginDocument(sequence);
    }

    private void addAttAnnotationFromOverOrigin(DefaultNucleotideSequence sequence, SequenceAnnotationInterval extractionInterval) {
        if(!site.foundInVector) {
            return;
        }

        SequenceAnnotation oldAttAnnotation = regions[2].getAnnotation();
        // Only an att annotation running past the sequence end, across the origin, needs to be
        // mapped into the extracted fragment.
        if(oldAttAnnotation == null || oldAttAnnotation.getIntervals().get(0).getMaximumIndex() <= document.getSequenceLength()) {
            return;
        }
        SequenceAnnotation newAttAnnotation = getAnnotationFromOverOrigin(extractionInterval, oldAttAnnotation);
        if(newAttAnnotation != null) {
            addAnnotation(sequence, newAttAnnotation);
        }
    }

    private static void addAnnotation(DefaultNucleotideSequence sequence, SequenceAnnotation annotation) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        annotations.add(annotation);
        sequence.setAnnotations(annotations);
    }

    private SequenceAnnotation getAnnotationFromOverOrigin(SequenceAnnotationInterval extractionInterval,
                                                           SequenceAnnotation oldAttAnnotation) {
        // Shifting back by the sequence length puts the wrapped part of the annotation at its
        // position after the origin.
        SequenceAnnotationInterval interval =
                new SequenceAnnotation(oldAttAnnotation, -document.getSequenceLength()).getIntervals().get(0);
        int newMax = interval.getMaximumIndex() - extractionInterval.getMinimumIndex();

        if(newMax < 0) {
            return null;
        }
        // Reversed, and the start is flagged as truncated, since only the part inside the
        // extraction survives.
        interval = new SequenceAnnotationInterval(newMax - interval.getLength() + 2, newMax + 1,
                SequenceAnnotationInterval.Direction.rightToLeft, true, false);
        return new SequenceAnnotation(oldAttAnnotation.getName(), oldAttAnnotation.getType(),
                new SequenceAnnotationInterval[]{interval});
    }

    /**
     * Marks the first and last seven bases of the fragment as overhangs: length 50 gives 1-7 and
     * 44-50.
     */
    private static void addOverhangAnnotations(DefaultNucleotideSequence sequence) {
        List<SequenceAnnotation> sequenceAnnotations = sequence.getSequenceAnnotations();
        sequenceAnnotations.add(getOverhangAnnotation(1, 7));
        int sequenceLength = sequence.getSequenceLength();
        sequenceAnnotations.add(getOverhangAnnotation(sequenceLength, sequenceLength - 6));
        sequence.setAnnotations(sequenceAnnotations);
    }

    private static SequenceAnnotation getOverhangAnnotation(int from, int to) {
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(from, to)});
    }

    private NucleotideSequenceDocument getDocumentWithSiteAnnotationsStandardised() throws DocumentOperationException {
        return getDocumentCopy(getStandardisedSiteAnnotations());
    }

    private List<SequenceAnnotation> getStandardisedSiteAnnotations() {
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
        for(int side = 1; side <= 2; side++) {
            standardiseAnnotation(side, allAnnotations);
        }
        return allAnnotations;
    }

    /**
     * The user's chosen annotation must be in the list; a failed removal means the regions and the
     * document have gone out of step.
     */
    private void standardiseAnnotation(int side, List<SequenceAnnotation> allAnnotations) {
        SequenceAnnotation annotation = regions[side].getAnnotation();
        if(annotation != null && !allAnnotations.remove(annotation)) {
            throw new IllegalArgumentException("Didn't remove!");
        }
        
        SequenceAnnotationInterval interval = getInterval(regions[side].getRegions(), side);
        allAnnotations.add(site.getStandardAnnotation(side, interval));
    }

    private DefaultNucleotideSequence getDocumentCopy(List<SequenceAnnotation> newAnnotations)
            throws DocumentOperationException {
        DefaultNucleotideSequence copyDoc = new DefaultNucleotideSequence(name, document.getDescription(),
                document.getSequenceString(), new Date());
        copyDoc.setAnnotations(newAnnotations);
        copyDoc.setCircular(document.isCircular());
        return copyDoc;
    }

    /**
     * Inside a vector the fragment runs from site 2 round to site 1, otherwise from site 1 to site
     * 2. If the end comes before the start, the sequence length is added so the range crosses the
     * origin.
     */
    private SequenceAnnotationInterval getExtractionInterval() {
        int from = getNucleusStart(site.foundInVector ? 2 : 1);
        int to = getNucleusStart(site.foundInVector ? 1 : 2);
        if(to < from) {
            to += document.getSequenceLength();
        }
        return new SequenceAnnotationInterval(from, to-1);
    }

    /**
     * For a vector the cut falls in the middle of the nucleus. Otherwise four extra bases outside
     * the nucleus are kept: before it at end 1, after it at end 2.
     */
    private int getNucleusStart(int whichEnd) {
        SequenceAnnotationInterval interval = getInterval(regions[whichEnd].getRegions(), whichEnd);
        int nucleusPosition = SiteFinder.findSite(interval, site, whichEnd,
                document.getSequenceString(), false).nucleusInterval.getMinimumIndex();
        int nucleusLength = Site.ConstantBases.nucleii.get(whichEnd).length();
        if(site.foundInVector) {
            return nucleusPosition + nucleusLength/2;
        } else {
            return whichEnd == 1 ? nucleusPosition-OVERHANG_OUTSITE_NUCLEUS :
                    nucleusPosition+nucleusLength+OVERHANG_OUTSITE_NUCLEUS;
        }
    }

    /**
     * True only when each region holds exactly one site annotation, leaving nothing to choose.
     */
    boolean matchesPerfectly() {
        return regions[1].getAnnotationCount() == 1 && regions[2].getAnnotationCount() == 1;
    }

    String getDocumentName() {
        return name;
    }
}
