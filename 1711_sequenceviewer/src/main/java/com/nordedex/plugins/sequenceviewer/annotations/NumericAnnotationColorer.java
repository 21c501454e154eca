/*
 * Colours annotations by a numeric qualifier value, which it maps to a blend weight between a
 * lightened form of the sequence colour and the colour itself. Positive and optional negative bin
 * thresholds come from a constructor or from PositiveBins/NegativeBins XML elements, and toXML
 * writes them back in the same val-element form. Each constructor then calls updateNormalized,
 * which records whether every bin lies in [0, 1]. colorForValue uses the value directly as the
 * weight when the bins are normalized, and otherwise counts how many bins lie below the value.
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
    /**
     * Null means there are no negative bins; several branches in colorForValue depend on that
     * distinction.
     */
    private BigDecimal[] negativeBins;

    boolean normalized = true;

    public NumericAnnotationColorer(Element e) throws XMLSerializationException {
        super(e);
        Element positiveBinsElement = e.getChild("PositiveBins");
        if(positiveBinsElement != null) {
            positiveBins = parseBins(positiveBinsElement);
        } else {
            positiveBins = new BigDecimal[0];
        }
        // Unlike PositiveBins, a missing NegativeBins element leaves this field null rather than
        // empty.
        Element negativeBinsElement = e.getChild("NegativeBins");
        if(negativeBinsElement != null) {
            negativeBins = parseBins(negativeBinsElement);
        }
        updateNormalized();
    }

    public NumericAnnotationColorer(String qualifier, BigDecimal[] bins) {
        super(qualifier);
        this.positiveBins = bins;
        updateNormalized();
    }

    public NumericAnnotationColorer(String qualifier, BigDecimal[] positiveBins, BigDecimal[] negativeBins) {
        super(qualifier);
        this.positiveBins = positiveBins;
        this.negativeBins = negativeBins;
        updateNormalized();
    }

    /**
     * Example: bins {0.2, 0.8} give normalized true, while adding a bin of -0.5 or a bin of 5
     * makes it false.
     */
    private void updateNormalized() {
        List<BigDecimal> allBins = new ArrayList<BigDecimal>();
        allBins.addAll(Arrays.asList(positiveBins));
        if(negativeBins != null) {
            allBins.addAll(Arrays.asList(negativeBins));
        }
        normalized = true;
        for(BigDecimal value : allBins) {
            if(value.compareTo(BigDecimal.ZERO) < 0) {
                normalized = false;
            }
            if(value.compareTo(BigDecimal.ONE) > 0) {
                normalized = false;
            }
        }
    }

    /**
     * @param valueString A numeric string representing a value, with an optional trailing '%',
     *                    or a range of values, like '1234.0 -> 5678.0'
     * @return The average of the values in |valueString|.
     */
    public static BigDecimal parseValue(String valueString) throws NumberFormatException {
        // Example: "45%" becomes 45 and "1.0 -> 2.0" becomes 1.5. The quotient keeps the scale of
        // the sum, so "1 -> 2" rounds 1.5 half up to 2.
        if (valueString.endsWith("%")) {
            valueString = valueString.replace("%", "");
        }
        final String rangeString = " -> ";
        int indexOfArrow = valueString.indexOf(rangeString);
        if (indexOfArrow >= 0) {
            BigDecimal lowerValue = new BigDecimal(valueString.substring(0, indexOfArrow));
            BigDecimal upperValue = new BigDecimal(valueString.substring(indexOfArrow + rangeString.length()));
            return lowerValue.add(upperValue).divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);
        } else {
            return new BigDecimal(valueString);
        }
    }

    @Override
    protected Color getColor(String s, Color sequenceColor) {
        BigDecimal d;
        try{
            d = parseValue(s);
        }catch(NumberFormatException e){
            // A non-numeric qualifier value yields null instead of a colour.
            return null;
        }
        return colorForValue(d, sequenceColor);
    }

    private Color colorForValue(BigDecimal d, Color c){
        // This is the base colour for the blend: the sequence colour mixed with white at weight
        // 180.
        Color opaqueColor = ColorBlender.blend(c, Color.WHITE, 180);
        boolean containsPvalue = getQualifier().toLowerCase().contains("pvalue") ||
                getQualifier().toLowerCase().contains("p-value");

        // Example: a value of 0.5 gives weight 127, and values outside [0, 1] are clamped to
        // weight 0 or 255. Qualifiers naming a p-value never take this path.
        if (normalized && !containsPvalue){    // interpolate between dark and light color
            double percentage = d.doubleValue();
            if(percentage < 0) {
                percentage = 0;
            }
            if(percentage > 1) {
                percentage = 1;
            }
            int alpha = (int)(percentage*255);
            return ColorBlender.blend(opaqueColor, c, alpha);
        }


        //first, reduce to only the positive or negative bins that we actually need to refer to.
        BigDecimal[] b;
        if(negativeBins != null) {
            b = d.compareTo(new BigDecimal(0)) >= 0 ? positiveBins : negativeBins;
        } else {
            b = positiveBins;
        }

        int position = 0;
        // When the first and last bins are equal and there are no negative bins, position jumps to
        // the end and gives full weight; otherwise position counts the bins below the value.
        // Example: bins {1, 2, 3} and value 2.5 give position 2 and weight (int)(2*85) = 170.
        if(!b[0].equals(b[b.length-1]) || negativeBins != null) {    // if not just one value, but not discrete (eg. note bin)
            while(position < b.length && b[position].compareTo(d) < 0) {
                position++;
            }
        } else {
            position = b.length;
        }
        int alpha = (int)(position*(255.0/b.length));

        // P-values invert the weight, so smaller p-values get the larger weight. With negative
        // bins, negative values use a base darkened with black, and positive values invert the
        // weight.
        if(containsPvalue) {
            alpha = 255-alpha;
        } else if(negativeBins != null && negativeBins.length > 0) {
            if(d.compareTo(new BigDecimal(0)) < 0) {
                opaqueColor = ColorBlender.blend(c, Color.BLACK, 180);
            } else {
                alpha = 255-alpha;
            }
        }
        return ColorBlender.blend(opaqueColor, c, alpha);
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        if(positiveBins != null) {
            e.addContent(createBinsElement("PositiveBins", positiveBins));
        }
        if(negativeBins != null) {
            e.addContent(createBinsElement("NegativeBins", negativeBins));
        }
        return e;
    }


    private Element createBinsElement(String elementName, BigDecimal[] bins) {
        Element e = new Element(elementName);
        for(BigDecimal bin : bins) {
            e.addContent(new Element("val").setText(bin.toString()));
        }
        return e;
    }

    /**
     * Reads each val child's text as a BigDecimal in document order; non-numeric text throws
     * NumberFormatException.
     */
    private BigDecimal[] parseBins(Element binElement) {
        List children = binElement.getChildren("val");
        BigDecimal[] result = new BigDecimal[children.size()];
        for(int i = 0; i < children.size(); i++) {
            Element child = (Element)children.get(i);
            result[i] = new BigDecimal(child.getText());
        }
        return result;
    }



}
