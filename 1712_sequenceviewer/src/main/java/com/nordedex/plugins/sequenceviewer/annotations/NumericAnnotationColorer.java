/*
 * Colours an annotation by a numeric qualifier value. It either scales the value directly when
 * every bin bound lies between 0 and 1, or counts how many bin bounds lie below it. Positive bins
 * are always used. Negative bins are optional and, when present, give negative values a separate
 * darker shade. Bins are BigDecimal values, stored as val children of PositiveBins and
 * NegativeBins elements.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class NumericAnnotationColorer extends AnnotationColorer {

    private BigDecimal[] positiveBins;
    private BigDecimal[] negativeBins;

    /**
     * True when no bin bound is below 0 or above 1; each constructor recomputes it through
     * updateUnitRangeFlag.
     */
    boolean allWithinUnitRange = true;

    public NumericAnnotationColorer(Element e) throws XMLSerializationException {
        super(e);

        Element binElement = e.getChild("PositiveBins");
        if(binElement != null) {
            this.positiveBins = readBins(binElement);
        }
        else {
            this.positiveBins = new BigDecimal[0];
        }

        Element negBins = e.getChild("NegativeBins");
        if(negBins != null) {
            this.negativeBins = readBins(negBins);
        }
        updateUnitRangeFlag();
    }

    public NumericAnnotationColorer(String fieldName, BigDecimal[] positiveBins) {
        super(fieldName);
        this.positiveBins = positiveBins;
        updateUnitRangeFlag();
    }

    public NumericAnnotationColorer(String fieldName, BigDecimal[] positiveBins, BigDecimal[] negativeBins) {
        super(fieldName);
        this.positiveBins = positiveBins;
        this.negativeBins = negativeBins;
        updateUnitRangeFlag();
    }

    private void updateUnitRangeFlag() {
        List<BigDecimal> values = new ArrayList<BigDecimal>();
        values.addAll(Arrays.asList(positiveBins));
        if(negativeBins != null) {
            values.addAll(Arrays.asList(negativeBins));
        }
        allWithinUnitRange = true;
        for (BigDecimal value : values) {
            if(value.compareTo(BigDecimal.ZERO) < 0) {
                allWithinUnitRange = false;
            }
            if(value.compareTo(BigDecimal.ONE)>0) {
                allWithinUnitRange = false;
            }
        }
    }

    @Override
    protected Color getColorForValue(String value, Color defaultColor) {

        try {
            // Every percent sign is removed before parsing, so "12%" is treated as 12. Unparseable
            // text gives null.
            BigDecimal d = new BigDecimal(value.replace("%", ""));
            return colorForValue(d, defaultColor);
        }
        catch(NumberFormatException ex) {
            return null;
        }
    }

    private Color colorForValue(BigDecimal d, Color defaultColor) {
        // The low end of each scale is the annotation colour blended with white at weight 180.
        Color minColor = ColorBlender.blend(defaultColor, Color.WHITE, 180);

        // Qualifiers whose name contains "pvalue" or "p-value", in any case, always take the bin
        // path, with the scale inverted.
        boolean isPValue = getQualifier().toLowerCase().contains("pvalue") || getQualifier().toLowerCase().contains("p-value");

        // Direct scaling clamps the value to 0..1 and uses it as the blend weight, so 0.5 gives
        // weight 127.
        if(allWithinUnitRange && !isPValue) {
            double interpolationFactor = d.doubleValue();
            if (interpolationFactor < 0.0) {
                interpolationFactor  = 0.0;
            }
            if (interpolationFactor > 1.0) {
                interpolationFactor  = 1.0;
            }
            return ColorBlender.blend(minColor, defaultColor, (int) (interpolationFactor * 255));
        }
        else {
            BigDecimal[] binBounds;
            if(negativeBins != null) {
                binBounds = d.compareTo(new BigDecimal(0)) >= 0 ? positiveBins : negativeBins;
            }
            else {
                binBounds = positiveBins;
            }
            int i =0;
            // When the first and last bounds are equal and there are no negative bins, the count
            // starts at the end, so v becomes 255 for every value.
            if(binBounds[0].equals(binBounds[binBounds.length -1]) && negativeBins == null) {
                i = binBounds.length;
            }

            // i counts the leading bounds strictly below the value. Bounds 1, 5, 10 and a value of
            // 7 give i = 2, so v = (int)(2 * 85) = 170. A p-value gets 255 - 170 = 85.
            while(i < binBounds.length && binBounds[i].compareTo(d) < 0) {
                i++;
            }
            double f = (double)255 / (double)binBounds.length;
            int v = (int)(i * f);
            if(isPValue) {
                v = 255 - v;
            }
            else if(negativeBins != null && negativeBins.length > 0) {// not isPValue
                Color fromColor;
                if(d.compareTo(new BigDecimal(0)) < 0) {
                    fromColor = ColorBlender.blend(defaultColor, Color.BLACK, 180);
                }
                else {
                    fromColor = minColor;
                    v = 255 - v;
                }
                minColor = fromColor;
            }
            return ColorBlender.blend(minColor, defaultColor, v);
        }
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        if(positiveBins != null) {
            e.addContent(binsElement("PositiveBins", positiveBins));
        }
        if(negativeBins != null) {
            e.addContent(binsElement("NegativeBins", negativeBins));
        }
        return e;
    }

    private Element binsElement(String name, BigDecimal[] bins) {
        Element binElement = new Element(name);
        for (BigDecimal pd : bins) {
            Element binMax = new Element("val").setText(pd.toString());
            binElement.addContent(binMax);
        }
        return binElement;
    }

    private BigDecimal[] readBins(Element binElement) {
        List vals = binElement.getChildren("val");
        BigDecimal[] binMaxs = new BigDecimal[vals.size()];
        for(int i=0; i<vals.size(); i++) {
            Element val = (Element)vals.get(i);
            binMaxs[i] = new BigDecimal(val.getText());
        }
        return binMaxs;
    }
}
