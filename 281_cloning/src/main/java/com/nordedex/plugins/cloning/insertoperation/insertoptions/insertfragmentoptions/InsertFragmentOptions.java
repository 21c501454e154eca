/*
 * Assembles the options for one insert fragment: a direction choice, a cut-site picture, warnings
 * drawn from the whole insert, and an overhang editor that is added only when the fragment has
 * overhangs. The documents derived from the fragment are built on demand. getInsertDocument
 * applies the current overhang adjustments unless the fragment is blunt, and getOrientedInsert
 * reverse-complements that result when the direction is rightToLeft. One listener redraws the
 * picture from getOrientedInsert whenever either the direction or the overhang settings change.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.sequenceconcatenation.A;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption.OverhangOption;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class InsertFragmentOptions extends Options {
    private final DirectionalityOptions directionalityOptions;
    private final SequenceDocument insertFragment;
    private final URN insertUrn;
    private final OverhangOption overhangOption;

    /**
     * Computed once from the fragment's overhang annotations in the constructor; later overhang
     * edits don't change it.
     */
    private final boolean blunt;

    public InsertFragmentOptions(A<SequenceDocument> wholeInsert, SequenceDocument insertFragment) throws DocumentOperationException {
        this.insertFragment = insertFragment;
        insertUrn = wholeInsert.b;
        directionalityOptions = new DirectionalityOptions(insertFragment);
        addChildOptions("directionality", "", "", directionalityOptions);
        final CutSitePictureOption cutSitePicture = new CutSitePictureOption("insertPicture", "", true, insertFragment);
        addCustomOption(cutSitePicture);

        // Redraws through getOrientedInsert, so the picture reflects both the chosen direction and
        // the current overhang adjustments.
        SimpleListener directionListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                cutSitePicture.setInsertFragment(getOrientedInsert());
            }
        };
        directionalityOptions.addChangeListener(directionListener);

        addWarnings(wholeInsert.a);

        overhangOption = new OverhangOption(insertFragment);
        blunt = new OverhangPair(insertFragment).isBlunt();
        // The overhang option is created and listened to even for blunt fragments, but it is only
        // shown when there are overhangs, and getInsertDocument never consults it when blunt.
        if(!blunt) {
            addCustomOption(overhangOption);
        }
        overhangOption.addChangeListener(directionListener);
    }

    private void addWarnings(SequenceDocument wholeInsert) throws DocumentOperationException {
        addNoSitesWarning(wholeInsert); 
        addEnzymeWarning(wholeInsert);
    }

    public String getInsertName() {
        return "Insert";
    }

    private void addNoSitesWarning(SequenceDocument wholeInsert) throws DocumentOperationException {
        // Warns only when no enzymes are found for the whole insert and neither end carries an
        // overhang annotation.
        if(FirstRunInsertOptions.findEnzymes(wholeInsert).isEmpty() && new OverhangPair(wholeInsert).isBlunt()) {
            String message = "No restriction sites or overhangs.  Inserting entire sequence.";
            WarningOption warningOption = new WarningOption(message, false);
            addCustomOption(warningOption);
        }
    }

    private void addEnzymeWarning(SequenceDocument wholeInsert) throws DocumentOperationException {
        List<SequenceAnnotation> insertRestrictionSiteAnnotations = SiteAnnotationMerger.mergeSiteAnnotations(wholeInsert);
        if(insertRestrictionSiteAnnotations.isEmpty()) return;
        // True only for exactly one enzyme with exactly one extra site, which selects the singular
        // wording.
        boolean singleInterval = insertRestrictionSiteAnnotations.size() == 1 &&  insertRestrictionSiteAnnotations.get(0).getIntervals().size() == 1;
        List<String> enzymeNames = getAnnotationNames(insertRestrictionSiteAnnotations);

        addCustomOption(new WarningOption(describeEnzymeCut(enzymeNames, singleInterval), false));
    }

    /**
     * With one name the words are "Enzyme" and "cuts"; with any other count they are "Enzymes" and
     * "cut". The position phrase depends on singleInterval, not on the name count.
     */
    private String describeEnzymeCut(List<String> enzymeNames, boolean singleInterval) {
        String enzymeWord = "Enzyme" + (enzymeNames.size() == 1 ? "" : "s");
        String cutWord = "cut" + (enzymeNames.size() == 1 ? "s" : "");
        String additionalPositions = singleInterval ? "an additional position" : "additional positions";
        return enzymeWord + " " + StringUtilities.humanJoin(enzymeNames) + " " + cutWord + " the insert in "
                + additionalPositions + " to those annotated";
    }

    private List<String> getAnnotationNames(List<SequenceAnnotation> insertRestrictionSiteAnnotations) {
        List<String> names = new ArrayList<String>();
        for (SequenceAnnotation annotation : insertRestrictionSiteAnnotations) {
            names.add(annotation.getName());
        }
        return names;
    }

    public SequenceAnnotationInterval.Direction getDirection() {
        return directionalityOptions.getDirection();
    }

    public SequenceDocument getOrientedInsert() {
        //getInsertDocument applies the overhang adjustments
        SequenceDocument proxySequence = getInsertDocument();
        // Only rightToLeft is reversed; bothWays and leftToRight return the adjusted insert as is.
        if(directionalityOptions.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            return SequenceExtractionUtilities.reverseComplement(proxySequence);
        }
        return proxySequence;
    }

    public SequenceDocument getInsertDocument() {
        // A blunt fragment is returned as the same object, with no copy made.
        return blunt ? insertFragment : OverhangEnd.OverhangApplier.applyOverhangs(insertFragment, getOverhangEnd(true), getOverhangEnd(false));
    }

    public boolean isModified() {
        // Relies on identity: the unchanged fragment comes back when the fragment is blunt or both
        // overhang lengths are zero, and any other path builds a new document, so this reports
        // true even if the content ends up equal.
        return getInsertDocument() != insertFragment;
    }

    public OverhangEnd getOverhangEnd(boolean leftEnd) {
        return overhangOption.getOverhangAdjustment(leftEnd);
    }

    public void setDirection(SequenceAnnotationInterval.Direction direction) throws DocumentOperationException {
        directionalityOptions.setDirection(direction);
    }

    public OverhangOption getOverhangOption() {
        return overhangOption;
    }

    /**
     * The listener hears changes on these options and also on the overhang option, even when that
     * option isn't shown.
     */
    public void listenToChanges(SimpleListener listener) {
        addChangeListener(listener);
        overhangOption.addChangeListener2(listener);
    }
}
