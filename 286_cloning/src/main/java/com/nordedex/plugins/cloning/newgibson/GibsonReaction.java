/*
 * Gibson-type cloning reaction whose extension checks depend on whether the current overhang's
 * wrapper is synthesized. An overhang on a synthesized sequence makes this reaction not count as
 * an extension reaction, while it always needs primer extension.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;

import javax.annotation.Nullable;

import org.jdom.Element;

public class GibsonReaction extends CloningReaction {

    public GibsonReaction(GibsonOverhang currentOverhang, @Nullable RestrictionEnzyme enzyme) {
        super(Type.Gibson, currentOverhang, enzyme);
    }

    @Override
    public boolean isExtensionReaction() {
        // Without a current overhang, the base rule decides unchanged.
        if (getCurrentOverhang() == null) {
            return super.isExtensionReaction();
        } else {
            return !getCurrentOverhang().getSequenceWrapper().isSynthesize() && super.isExtensionReaction();
        }
    }

    @Override
    public boolean isExtension() {
        // Always reports an extension, independent of the overhang or enzyme.
        return true;
    }

    @Override
    public boolean isPrimerExtensionNeeded() {
        // Expects a current overhang to be set; a synthesized sequence needs primer extension
        // whatever the base rule says.
        return getCurrentOverhang().getSequenceWrapper().isSynthesize() || super.isPrimerExtensionNeeded();
    }

    public GibsonReaction(Element element, @Nullable CloningOverhang overhangFromAnnotation) throws XMLSerializationException {
        // Restores the reaction from saved XML, optionally tied to an overhang taken from an
        // annotation.
        super(element, overhangFromAnnotation);
    }
}
