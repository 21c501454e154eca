/*
 * Builds its score-to-colour map either from a "colorMap" XML element or from the caller. The map
 * is sorted by score once into sortedEntries, which colorForValue walks for each annotation value.
 * toXML writes the map back in the same entry format the XML constructor reads.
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

/**
 * Attempts to parse annotation values as decimal numbers and gradients colors in between a set of default colors based
 * on those numbers.
 */
public class GradientAnnotationColorer extends AnnotationColorer {
    private Map<Double, Color> colorMap;
    private List<Map.Entry<Double,Color>> sortedEntries;

    public GradientAnnotationColorer(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);

        Element colorMapElement = xmlElement.getChild("colorMap");
        if(colorMapElement != null) {
            // A LinkedHashMap keeps the entries in document order, so toXML writes them back in
            // the order they were read.
            colorMap = new LinkedHashMap<Double, Color>();
            for(Element entry : (List<Element>)colorMapElement.getChildren()) {
                double score = Double.parseDouble(entry.getAttributeValue("score"));
                // The colour attribute is the int from Color.getRGB and is read back with its
                // alpha channel, so translucent colours survive a round trip through toXML.
                Color color = new Color(Integer.parseInt(entry.getAttributeValue("color")), true);

                colorMap.put(score, color);
            }
        }
        sortedEntries = sortEntries(colorMap);
    }

    public GradientAnnotationColorer(String type, Map<Double, Color> colorMap) {
        super(type);
        this.colorMap = colorMap;
        sortedEntries = sortEntries(colorMap);
    }

    private ArrayList<Map.Entry<Double,Color>> sortEntries(Map<Double,Color> colorMap) {
        ArrayList<Map.Entry<Double,Color>> sortedEntries = new ArrayList<Map.Entry<Double,Color>>(colorMap.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Double,Color>>() {
            public int compare(Map.Entry<Double, Color> o1, Map.Entry<Double, Color> o2) {
                // Orders entries by ascending score so that colorForValue can stop at the first
                // threshold above the value.
                return o1.getKey() > o2.getKey() ? 1 : o1.getKey().equals(o2.getKey()) ? 0 : -1;
            }
        });
        return sortedEntries;
    }

    @Override
    protected Color colorForValue(String value, Color currentColor) {
        try {
            double score = NumericAnnotationColorer.parseValue(value).doubleValue();

            // Below the lowest score the lowest colour is used, and at or above the highest score
            // the highest colour is used. In between, with scores 0 and 10, a value of 2.5 gives
            // alpha (2.5 - 0) / (10 - 0) * 255 = 63 after truncation, which is passed with the two
            // neighbouring colours to ColorBlender.blend.
            for(int i=0; i<sortedEntries.size(); i++) {
                if(score < sortedEntries.get(i).getKey()) {
                    if(i == 0) {
                        return sortedEntries.get(0).getValue();
                    }
                    else {
                        Color upperColor = sortedEntries.get(i).getValue();
                        Color lowerColor = sortedEntries.get(i-1).getValue();
                        int alpha = (int)((score-sortedEntries.get(i-1).getKey())/(sortedEntries.get(i).getKey()-sortedEntries.get(i-1).getKey())*255);

                        return ColorBlender.blend(lowerColor, upperColor, alpha);
                    }
                }
                else if(i == sortedEntries.size()-1) {
                    return sortedEntries.get(i).getValue();
                }
            }

        } catch (NumberFormatException e) {
            // A value that does not parse as a number gets no colour from this colorer.
            return null;
        }
        // Reached only when there are no entries to compare against.
        return null;
    }

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        if(colorMap != null) {
            Element colorMapElement = new Element("colorMap");
            for(Map.Entry<Double, Color> entry : colorMap.entrySet()) {
                Element e = new Element("entry")
                        .setAttribute("color", ""+entry.getValue().getRGB())
                        .setAttribute("score", ""+entry.getKey());
                colorMapElement.addContent(e);
            }
            rootElement.addContent(colorMapElement);
        }
        return rootElement;
    }
}
