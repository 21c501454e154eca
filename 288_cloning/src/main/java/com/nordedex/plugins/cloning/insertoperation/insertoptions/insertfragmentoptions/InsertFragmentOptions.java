/*
 * Collects the user's settings for one insert fragment and produces the resulting fragment
 * document. The settings are the direction, the overhang adjustments and warnings about
 * restriction sites. The direction child options and the overhang option both notify one listener,
 * which redraws the cut-site picture from getOrientedInsert, so the picture follows every change.
 * getResultDocument applies the chosen overhangs unless the fragment has no ends, and
 * getOrientedInsert reverse-complements that result for rightToLeft. Warnings are computed from
 * the whole insert document, while direction and overhangs come from the fragment.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FragmentEnds;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption.OverhangOption;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class InsertFragmentOptions extends Options {

    private final DirectionalityOptions directionOptions;
    private final NucleotideSequenceDocument insertDocument;
    private final URN urn;
    private final OverhangOption overhangOption;
    private final boolean noOverhangs;

    public InsertFragmentOptions(ConcatenationInput<NucleotideSequenceDocument> wholeInsert,
                                 NucleotideSequenceDocument insertFragment) throws DocumentOperationException {
        this.insertDocument = insertFragment;
        this.urn = wholeInsert.urn;
        directionOptions = new DirectionalityOptions(insertFragment);
        addChildOptions("directionality", "", "", directionOptions);

        final CutSitePictureOption cutSitePicture = new CutSitePictureOption("insertPicture", "", true, insertFragment);
        addCustomOption(cutSitePicture);

        // A single listener serves both direction and overhang changes, so the preview is rebuilt
        // from the current oriented insert whichever option moves.
        SimpleListener changeListener = new SimpleListener() {
            public void objectChanged() {
                cutSitePicture.setInsertFragment(getOrientedInsert());
            }
        };
        directionOptions.addChangeListener(changeListener);
        addWarnings(wholeInsert.document);
        overhangOption = new OverhangOption(insertFragment);
        // Fixed at construction. When true, the overhang option is still created and listened to
        // but never shown, and getResultDocument ignores it.
        noOverhangs = new FragmentEnds(insertFragment).hasNoEnds();
        if(!noOverhangs) {
            addCustomOption(overhangOption);
        }
        overhangOption.addChangeListener(changeListener);
    }

    private void addWarnings(NucleotideSequenceDocument wholeInsert) throws DocumentOperationException {
        addNoSiteWarning(wholeInsert);
        addEnzymeWarning(wholeInsert);
    }



    public String getLabel() {
        return "Insert";
    }

    private void addNoSiteWarning(NucleotideSequenceDocument insertDocument) throws DocumentOperationException {
        // Warns only when the whole insert has no cutting enzymes and no fragment ends, because
        // the full sequence is then inserted unchanged.
        if(FirstRunInsertOptions.findCuttingEnzymes(insertDocument).isEmpty() && new FragmentEnds(insertDocument).hasNoEnds()) {
            addCustomOption(new WarningOption("No restriction sites or overhangs.  Inserting entire sequence.", false));
        }
    }

    private void addEnzymeWarning(NucleotideSequenceDocument document) throws DocumentOperationException {
        List<SequenceAnnotation> sites = RestrictionSiteFinder.findSites(document);
        if(!sites.isEmpty()) {
            // True only for exactly one annotation holding exactly one interval. Two sites, or one
            // site with two intervals, give the plural "additional positions".
            boolean singleSite = sites.size() == 1 && sites.get(0).getIntervals().size() == 1;
            List<String> names = getAnnotationNames(sites);
            addCustomOption(new WarningOption(buildEnzymeWarning(names, singleSite), false));
        }

    }

    /**
     * Noun and verb agree with the name count: one name gives "Enzyme ... cuts", two or more give
     * "Enzymes ... cut". The position wording follows singleRestriction independently of the name
     * count.
     */
    private String buildEnzymeWarning(List<String> annotationNames, boolean singleRestriction) {
        return
                "Enzyme" +
                        (annotationNames.size() == 1 ? "" : "s") +
                        " " +
                        StringUtilities.humanJoin(annotationNames) +
                        " cut" +
                        (annotationNames.size() == 1 ? "s" : "") +
                        "" +
                        " the insert in " +
                        (singleRestriction ?
                                "an additional position" :
                                "additional positions") +
                        " to those annotated"
        ;
    }

    private List<String> getAnnotationNames(List<SequenceAnnotation> sites) {
        List<String> result = new ArrayList<String>();
        for (SequenceAnnotation restrictionSite : sites) {
            result.add(restrictionSite.getName());
        }
        return result;
    }

    public Direction getDirection() {
        return directionOptions.getDirection();
    }

    public NucleotideSequenceDocument getOrientedInsert() {
        NucleotideSequenceDocument insert = getResultDocument();
        // Only rightToLeft is reverse-complemented; leftToRight and bothWays return the result
        // document as it is.
        if(directionOptions.getDirection() == Direction.rightToLeft) {
            insert = (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(insert);
        }
        return insert;
    }

    public NucleotideSequenceDocument getResultDocument() {
        // Uses the current left and right overhang settings each call, so the result reflects the
        // latest option state.
        return noOverhangs ? insertDocument : OverhangEnd.OverhangApplier.applyOverhangs(insertDocument, getOverhangEnd(true), getOverhangEnd(false));
    }

    public boolean isModified() {
        // Compares references, not sequences. With no overhangs the stored document itself comes
        // back, so this is false; otherwise it depends on whether applyOverhangs returns that same
        // object.
        return getResultDocument() != insertDocument;
    }

    public OverhangEnd getOverhangEnd(boolean left) {
        return overhangOption.getOverhangOptions(left);
    }

    public void setDirection(Direction direction) throws DocumentOperationException {
        directionOptions.setDirection(direction);
    }

    public OverhangOption getOverhangOption() {
        return overhangOption;
    }

    public void addListener(SimpleListener listener) {
        addChangeListener(listener);
        // Registers the listener both for this option set's changes and for the individual
        // overhang controls.
        overhangOption.listenToOverhangs(listener);
    }
}
