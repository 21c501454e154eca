/*
 * Holds a digest recorded as an ordered list of point-ligation steps, together with the output
 * name and a flag for whether the results are combined into one sequence list. toXML and the
 * Element constructor round-trip these: the name and the flag are stored as child texts, followed
 * by one child per step in list order.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pointligation.PointLigationOptions;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class PointLigationOptionsForDigestion extends Options {

    private final List<PointLigationOptions> pointLigationOptions;
    private boolean asSequenceList;
    private final String name;

    PointLigationOptionsForDigestion(List<PointLigationOptions> pointLigationOptions, boolean asSequenceList, String name) {
        this.pointLigationOptions = pointLigationOptions;
        this.asSequenceList = asSequenceList;
        this.name = name;
    }

    /**
     * A missing asSequenceList child gives a null text, which parseBoolean reads as false. A
     * missing name stays null. Steps are rebuilt from the pointLigation children in document
     * order.
     */
    PointLigationOptionsForDigestion(Element element) throws DocumentOperationException {
        name = element.getChildText("name");
        asSequenceList = Boolean.parseBoolean(element.getChildText("asSequenceList"));
        pointLigationOptions = new ArrayList<PointLigationOptions>();
        List<Element> pointLigationElements = element.getChildren("pointLigation");
        for (Element pointLigationElement : pointLigationElements) {
            PointLigationOptions pointLigationOption = new PointLigationOptions(pointLigationElement);
            pointLigationOptions.add(pointLigationOption);
        }
    }

    @Override
    public Element toXML() {
        Element e = new Element("pointLigationOptionsForDigestion");
        e.addContent(new Element("name").setText(name));
        // String concatenation writes "true" or "false", which Boolean.parseBoolean reads back
        // unchanged.
        e.addContent(new Element("asSequenceList").setText(asSequenceList + ""));
        for (PointLigationOptions pointLigationOption : pointLigationOptions) {
            e.addContent(pointLigationOption.toXML());
        }
        return e;
    }

    /**
     * Returns the stored list itself rather than a copy; with the first constructor, this is the
     * caller's own list.
     */
    List<PointLigationOptions> getPointLigationOptions() {
        return pointLigationOptions;
    }

    boolean getAsSequenceList() {
        return asSequenceList;
    }

    String getName() {
        return name;
    }
}
