/*
 * Colours an annotation by a numeric value using a piecewise-linear gradient between score stops.
 * The stops form a score-to-colour map, either passed in or read from the XML colorMap element.
 * They are copied once, in ascending score order, into sortedEntries at construction.
 * getColorForValue searches that list, while toXML writes the map back in its own iteration order
 * with each colour as its ARGB integer.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GradientAnnotationColorer extends AnnotationColorer {

    private Map<Double, Color> colorMap;

    private List<Map.Entry<Double, Color>> sortedEntries;

    public GradientAnnotationColorer(Element e) throws XMLSerializationException {
        super(e);

        Element colorMapElement = e.getChild("colorMap");
        if(colorMapElement != null) {
            this.colorMap = new LinkedHashMap<Double, Color>();
            List<Element> children = colorMapElement.getChildren();
            //noinspection unchecked
            for (Element entryElement : children) {
                double score = Double.parseDouble(entryElement.getAttributeValue("score"));
                // The true flag keeps the alpha byte, matching the getRGB value written by toXML.
                Color c = new Color(Integer.parseInt(entryElement.getAttributeValue("color")), true);
                colorMap.put(score, c);
            }
        }
        sortedEntries = sortEntries(colorMap);
    }

    public GradientAnnotationColorer(String fieldName, Map<Double,Color> colorMap) {
        super(fieldName);
        this.colorMap = colorMap;
        sortedEntries = sortEntries(colorMap);
    }

    private ArrayList<Map.Entry<Double, Color>> sortEntries(Map<Double, Color> colorMap) {
        ArrayList<Map.Entry<Double, Color>> sortedEntries = new ArrayList<Map.Entry<Double, Color>>(colorMap.entrySet());

        //sort the entry set in acending order
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Double, Color>>() {
            public int compare(Map.Entry<Double, Color> o1, Map.Entry<Double, Color> o2) {
                return (o1.getKey() > o2.getKey() ? 1 : o1.getKey().equals(o2.getKey()) ? 0 : - 1);
            }
        });
        return sortedEntries;
    }

    @Override
    protected Color getColorForValue(String value, Color defaultColor) {
        try {
            // A trailing percent sign is dropped, so "45%" is read as 45.
            if (value.endsWith("%")){
                value = value.substring(0, value.length() -1);
            }

            double d = Double.parseDouble(value);

            // A value below the first stop gets the first colour, and one at or above the last
            // stop gets the last colour. In between, the two neighbouring colours are blended with
            // a weight of 0 to 255: stops 0 and 10 with a value of 2.5 give (2.5 - 0) / (10 - 0) *
            // 255 = 63. A value equal to an inner stop gets weight 0 toward the next stop.
            for (int i = 0; i < sortedEntries.size(); i++) {
                if(d < sortedEntries.get(i).getKey()) {
                    if(i == 0) {
                        return sortedEntries.get(0).getValue();
                    }
                    Color max = sortedEntries.get(i).getValue();
                    Color min = sortedEntries.get(i -1).getValue();
                    return ColorBlender.blend(min, max, (int)((d - sortedEntries.get(i -1).getKey())/(sortedEntries.get(i).getKey() - sortedEntries.get(i -1).getKey()) * 255));
                }

                if(i == sortedEntries.size() - 1) {
                    return sortedEntries.get(i).getValue();
                }
            }
        }
        catch(NumberFormatException ex) {
            // Text that is not a number gets no colour, reported as null.
            return null;
        }
        // Reached only when the stop list is empty.
        return null;
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        if(colorMap != null) {
            Element mapRootElement = new Element("colorMap");
            for(Map.Entry<Double, Color> mapEntry : colorMap.entrySet()) {
                Element entryElement = new Element("entry").setAttribute("color", ""+mapEntry.getValue().getRGB()).setAttribute("score", ""+mapEntry.getKey());
                mapRootElement.addContent(entryElement);
            }
            e.addContent(mapRootElement);
        }
        return e;
    }
}
