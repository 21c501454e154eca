/*
 * Chooses a display colour for an annotation from the numeric value of its qualifier, as a blend
 * weight between a background form of the base colour and the base colour itself. When every bin
 * value lies in [0,1] and the qualifier is not a p-value, the value is used as the weight
 * directly. Otherwise the weight comes from how many bin thresholds the value exceeds. An optional
 * second bin set covers negative values. The bins round-trip through XML as PositiveBins and
 * NegativeBins elements holding val children.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class NumericAnnotationColorer extends AnnotationColorer {
    private BigDecimal[] positiveBins;
    private BigDecimal[] negativeBins;
    /**
     * True only when every bin value, positive and negative, lies between 0 and 1 inclusive;
     * recomputed by each constructor.
     */
    boolean normalized = true;

    public NumericAnnotationColorer(Element rootElement) throws XMLSerializationException {
        super(rootElement);

        Element posBinsElement = rootElement.getChild("PositiveBins");
        if(posBinsElement != null) {
            positiveBins = parseBins(posBinsElement);
        } else {
            // With no PositiveBins element the positive scale is empty, while a missing
            // NegativeBins element leaves negativeBins null, which marks a one-sided scale.
            positiveBins = new BigDecimal[0];
        }
        Element negBinsElement = rootElement.getChild("NegativeBins");
        if(negBinsElement != null) {
            negativeBins = parseBins(negBinsElement);
        }
        updateNormalized();
    }

    public NumericAnnotationColorer(String qualifierName, BigDecimal[] bins) {
        super(qualifierName);
        this.positiveBins = bins;
        updateNormalized();
    }

    public NumericAnnotationColorer(String qualifierName, BigDecimal[] positiveBins, BigDecimal[] negativeBins) {
        super(qualifierName);
        this.positiveBins = positiveBins;
        this.negativeBins = negativeBins;
        updateNormalized();
    }

    private void updateNormalized() {
        List<BigDecimal> sortedValues = new ArrayList<BigDecimal>();
        sortedValues.addAll(Arrays.asList(positiveBins));
        if(negativeBins != null) {
            sortedValues.addAll(Arrays.asList(negativeBins));
        }

        normalized = true;
        for(BigDecimal value : sortedValues) {
            if(value.compareTo(BigDecimal.ZERO) < 0) {
                normalized = false;
            }

            if(value.compareTo(BigDecimal.ONE) > 0) {
                normalized = false;
            }
        }
    }

    /**
     * A trailing percent sign is removed and the rest is parsed. For a range "a -> b" the midpoint
     * is returned, rounded half-up at the scale of the sum: "2 -> 5" gives 7/2 at scale 0, which
     * is 4, while "2.0 -> 5.0" gives 3.5.
     */
    public static BigDecimal parseValue(String valueString) throws NumberFormatException {
        if(valueString.endsWith("%")) {
            valueString = valueString.replace("%","");
        }
        String rangePrefix = " -> ";
        int dashIndex = valueString.indexOf(rangePrefix);
        if(dashIndex >= 0) {
            String from = valueString.substring(0, dashIndex);
            String to = valueString.substring(dashIndex + rangePrefix.length());
            BigDecimal fromDecimal = new BigDecimal(from);
            BigDecimal toDecimal = new BigDecimal(to);
            return fromDecimal.add(toDecimal).divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);
        }
        return new BigDecimal(valueString);
    }

    @Override
    protected Color getColor(String value, Color c) {
        try {
            BigDecimal numericValue = parseValue(value);
            return colorForValue(numericValue,c);
        } catch(NumberFormatException e) {
            //do nothing
        }
        // A value that does not parse as a number or range gets no colour.
        return null;
    }

    private Color colorForValue(BigDecimal v, Color c) {
        Color backgroundBlended = ColorBlender.blend(c, Color.WHITE, 180);
        // The p-value check ignores case and skips the direct [0,1] path, so such values always go
        // through the bins, with the weight inverted.
        boolean pValue = getQualifierName().toLowerCase().contains("pvalue") || getQualifierName().toLowerCase().contains("p-value");

        if(normalized && !pValue) {
            double normalizedValue = v.doubleValue();
            if(normalizedValue < 0) {
                // Out-of-range values are clamped so the weight stays within 0..255.
                normalizedValue = 0;
            }
            if(normalizedValue > 1) {
                normalizedValue = 1;
            }
            return ColorBlender.blend(backgroundBlended, c, (int)(normalizedValue * 255));
        }

        BigDecimal[] bins;
        if(negativeBins != null) {
            // Zero counts as positive when choosing the bin set.
            bins = v.compareTo(new BigDecimal(0)) >= 0 ? positiveBins : negativeBins;
        } else {
            bins = positiveBins;
        }

        //handles the case where there is only one bin
        int startIndex = 0;
        // When the first and last bins are equal and there are no negative bins, the scan starts
        // past the end, so i equals the bin count and the weight is the full 255.
        if(bins[0].equals(bins[bins.length - 1]) && negativeBins == null) {
            startIndex = bins.length;
        }

        // i becomes the number of leading bins below v; with bins {0.1, 0.5, 2} and v = 0.7 the
        // scan stops at 2, so i is 2.
        int i = startIndex;
        while(i < bins.length && bins[i].compareTo(v) < 0) {
            i++;
        }

        // Continuing that example, the increment is 255/3 = 85 and the weight is 170.
        double increment = 255.0 / bins.length;
        int percent = (int)(i * increment);
        if(pValue) {
            percent = 255 - percent;
        } else {
            if(negativeBins != null && negativeBins.length > 0) {
                if(v.compareTo(new BigDecimal(0)) < 0) {
                    // On a two-sided scale, negative values blend from a black-mixed background
                    // instead, and positive values get an inverted weight.
                    backgroundBlended = ColorBlender.blend(c, Color.BLACK, 180);
                } else {
                    percent = 255 - percent;
                }
            }
        }
        return ColorBlender.blend(backgroundBlended, c, percent);
    }

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        // Each bin set is written only when present, so a null negativeBins stays absent on
        // reload.
        if(positiveBins != null) {
            rootElement.addContent(createBinsElement("PositiveBins", positiveBins));
        }
        if(negativeBins != null) {
            rootElement.addContent(createBinsElement("NegativeBins", negativeBins));
        }
        return rootElement;
    }

    private Element createBinsElement(String binsType, BigDecimal[] bins) {
        Element currentBins = new Element(binsType);
        for(BigDecimal b : bins) {
            currentBins.addContent(new Element("val").setText(b.toString()));
        }
        return currentBins;
    }

    /**
     * Reads every val child in document order; text that is not a decimal throws
     * NumberFormatException.
     */
    private BigDecimal[] parseBins(Element e) {
        List binsFromXML =  e.getChildren("val");
        BigDecimal[] bins = new BigDecimal[binsFromXML.size()];
        for(int i = 0 ; i < binsFromXML.size(); i++) {
            Element binElement = (Element)binsFromXML.get(i);
            bins[i] = new BigDecimal(binElement.getText());
        }
        return bins;
    }
}
