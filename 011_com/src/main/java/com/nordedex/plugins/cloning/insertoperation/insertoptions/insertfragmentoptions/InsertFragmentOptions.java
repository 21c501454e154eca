/*
 * Builds the "Insert" options for one insert fragment. It holds a directionality choice, a
 * cut-site picture, warnings about the sequence passed as backboneSequence, and an overhang editor
 * that is added only when the fragment has overhangs. A single listener is registered on both the
 * directionality and the overhang option, and it pushes getInsertFragmentToShow() into the
 * picture, so the picture follows each direction change or overhang edit. The fragment to show is
 * the overhang option's value, or the original fragment when it is completely blunt. It is
 * reverse-complemented when the direction is right to left.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption.OverhangOption;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class InsertFragmentOptions extends Options  {
    private final DirectionalityOptions directionality;
    private final NucleotideSequenceDocument insertFragment;
    private final OverhangOption overhangs;
    private final boolean completelyBlunt;

    public InsertFragmentOptions(NucleotideSequenceDocument backboneSequence, NucleotideSequenceDocument insertFragment) throws DocumentOperationException {
        this.insertFragment = insertFragment;
        directionality = new DirectionalityOptions(insertFragment);
        addChildOptions("directionality", "", "", directionality);

        final CutSitePictureOption cutSitePictureOption = new CutSitePictureOption("insertPicture", "", true, insertFragment);
        addCustomOption(cutSitePictureOption);

        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                cutSitePictureOption.setInsertFragment(getInsertFragmentToShow());
            }
        };
        directionality.addChangeListener(simpleListener);

        // Warnings are added as custom options here, after the picture and before the overhang
        // option is added.
        addWarningIfNecessary(backboneSequence);

        // The overhang option is always constructed and always gets the listener below, even when
        // it is not added to the panel; insertFragment() ignores it in the blunt case.
        overhangs = new OverhangOption(insertFragment);
        // Computed once from the unedited fragment. This one flag decides both whether the
        // overhang editor is shown and whether insertFragment() reads its value.
        completelyBlunt = new OverhangPair(insertFragment).hasNoOverhangs();
        if(!completelyBlunt) {
            addCustomOption(overhangs);
        }

        overhangs.addChangeListener(simpleListener);
    }

    private void addWarningIfNecessary(NucleotideSequenceDocument backboneSequence) throws DocumentOperationException {
        addNoCutSitesWarningIfNecessary(backboneSequence);
        addUnannotatedCutSitesWarningIfNecessary(backboneSequence);
    }

    @Override
    public String getLabel() {
        return "Insert";
    }

    private void addNoCutSitesWarningIfNecessary(NucleotideSequenceDocument backboneSequence) throws DocumentOperationException {
        // Both conditions must hold: no enzyme cuts the sequence and it has no overhangs on either
        // end; either one alone adds no warning.
        if(InsertOptions.getEnzymesCuttingInsert(backboneSequence).isEmpty() && new OverhangPair(backboneSequence).hasNoOverhangs()) {
            addCustomOption(new WarningOption("No restriction sites or overhangs.  Inserting entire sequence.", false));
        }
    }

    private void addUnannotatedCutSitesWarningIfNecessary(NucleotideSequenceDocument backboneSequence) throws DocumentOperationException {
        List<SequenceAnnotation> sites = UnannotatedCutSiteFinder.findUnannotatedCutSites(backboneSequence);
        if(!sites.isEmpty()) {
            // Singular wording needs exactly one annotation with exactly one interval. One enzyme
            // with two extra intervals still gets "additional positions".
            boolean onlyOneOneSite = sites.size() == 1 && sites.get(0).getIntervals().size() == 1;
            addCustomOption(new WarningOption(getUnannotatedCutSitesWarning(getEnzymeNames(sites), onlyOneOneSite), false));
        }
    }

    /**
     * For one name "X" with one site this gives "Enzyme X cuts the insert in an additional
     * position to those annotated". Two or more names switch to "Enzymes", "cut" and a
     * StringUtilities.humanJoin of the names.
     */
    private String getUnannotatedCutSitesWarning(List<String> enzymeNames, boolean oneSiteOnly) {
        return "Enzyme" + (enzymeNames.size() == 1 ? "" : "s") //enzymes / enzyme
                + " " + StringUtilities.humanJoin(enzymeNames) + " cut" + (enzymeNames.size() == 1 ? "s" : "") + "" //enzyme1, enzyme2 cut (s)
                + " the insert in " + (oneSiteOnly ? "an additional position" : "additional positions") + " to those annotated";
    }

    private List<String> getEnzymeNames(List<SequenceAnnotation> sites) {
        List<String> names = new ArrayList<String>();
        for(SequenceAnnotation site : sites) {
            names.add(site.getName());
        }
        return names;
    }

    public Direction getDirection() {
        return directionality.getDirection();
    }

    public NucleotideSequenceDocument getInsertFragmentToShow() {
        NucleotideSequenceDocument fragment = insertFragment();
        if(directionality.getDirection() == Direction.rightToLeft) {
            return (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(fragment);
        }
        return fragment;
    }

    private NucleotideSequenceDocument insertFragment() {
        // When the fragment has overhangs, the overhang option's current value is used; it is cast
        // because getValue() is untyped.
        return completelyBlunt ? insertFragment : (NucleotideSequenceDocument) overhangs.getValue();
    }

    public boolean overhangsModified() {
        // Reference comparison: true only when the overhang option returned a different document
        // object from the original fragment, so it is always false for a blunt fragment.
        return insertFragment() != insertFragment;
    }
}
