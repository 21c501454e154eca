/*
 * Stores one end of an insert and converts it to and from an "insertCut" XML element. The cutSite
 * child is written only when a cut site exists, and the overhang child is always written.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * One end of an insert: its cut site, which may be null, and its overhang adjustment.
 */
class InsertCut {
    private final CutSite cutSite;
    private final ReconstitutedOverhang overhang;

    InsertCut(CutSite cutSite, ReconstitutedOverhang overhang) {
        this.cutSite = cutSite;
        this.overhang = overhang;
    }

    InsertCut(Element element) throws DocumentOperationException {
        Element cutSiteElement = element.getChild("cutSite");
        // A missing cutSite element restores a null cut site, matching toXML, which skips that
        // element when the cut site is null.
        this.cutSite = cutSiteElement == null ? null : new CutSite(cutSiteElement);
        this.overhang = new ReconstitutedOverhang(element.getChild("reconstitutedOverhangAdjustment"));
    }

    public Element toXML() {
        Element element = new Element("insertCut");
        if (cutSite != null) {
            element.addContent(cutSite.toXML());
        }
        element.addContent(overhang.toXML());
        return element;
    }

    public ReconstitutedOverhang getOverhang() {
        return overhang;
    }

    /**
     * Returns null when there is no cut site, so callers must handle a null name.
     */
    public String getEnzymeName() {
        return cutSite == null ? null : cutSite.getEnzyme().f();
    }

    public CutSite getCutSite() {
        return cutSite;
    }
}
