/*
 * Wraps an e-value as a Number that prints in scientific notation with a chosen number of decimal
 * places, orders by its numeric value alone, and round-trips both fields through an XML element.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * An e-value together with the number of decimal places used when displaying it.
 */
public class EValue extends Number implements XMLSerializable, Comparable<EValue> {
    /**
     * Stays null after the no-argument constructor until fromXML sets it.
     */
    private Double value;
    /**
     * Defaults to 0, giving output such as "1e-05" when no count is set.
     */
    private Integer decimalPlacesDisplayed = 0;

    public EValue(double value, int decimalPlacesDisplayed) {
        this.value = value;
        setDecimalPlacesDisplayed(decimalPlacesDisplayed);
    }

    public EValue() {
    }

    public EValue(double value) {
        this.value = value;
    }

    public void setDecimalPlacesDisplayed(int decimalPlacesDisplayed) {
        this.decimalPlacesDisplayed = decimalPlacesDisplayed;
    }

    @Override
    public String toString(){
        // Zero prints as a plain "0" instead of an exponent form.
        if (value == 0) {
            return "0";        
        } else {
            // With 2 places, 0.000123 formats as "1.23e-04".
            return String.format("%1." + decimalPlacesDisplayed + "e", value);
        }
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * Orders by Double.compareTo and ignores the displayed decimal places.
     */
    public int compareTo(EValue eValue) {
        return this.value.compareTo(eValue.value);
    }

    public Element toXML() {
        Element element = new Element("evalue");
        Element valElement = new Element("value");
        valElement.setText(value.toString());
        element.addContent(valElement);
        Element decimalElement = new Element("decimalPlacesDisplayed");
        decimalElement.setText(decimalPlacesDisplayed.toString());
        element.addContent(decimalElement);
        return element;
    }

    /**
     * Reads the child elements that toXML writes; a malformed number throws NumberFormatException.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        String text = e.getChildText("value");
        this.value = new Double(text);
        text = e.getChildText("decimalPlacesDisplayed");
        this.decimalPlacesDisplayed = new Integer(text);
    }
}
