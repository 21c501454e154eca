/*
 * Number that holds a percentage as a Double together with how many decimal places to show.
 * toString formats the value with that precision and a percent sign. toXML and fromXML carry both
 * fields through a JDOM element. Equality uses both fields, but ordering uses only the value.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class Percentage extends Number implements XMLSerializable, Comparable<Percentage> {
    private Double value;
    private Integer decimalPlacesDisplayed = 0;

    public Percentage(double value, int decimalPlacesDisplayed){
        this.value = value;
        setDecimalPlacesDisplayed(decimalPlacesDisplayed);
    }

    /**
     * Leaves the value null, so setValue or fromXML must run before toString, the numeric getters
     * or compareTo.
     */
    public Percentage(){
    }

    public void setValue(Double value) {
        this.value = value;
    }



    /**
     * Keeps the default of 0 decimal places.
     */
    public Percentage(double arg0) {
        value = arg0;
    }

    public void setDecimalPlacesDisplayed(int decimalPlacesDisplayed) {
        this.decimalPlacesDisplayed = decimalPlacesDisplayed;

    }


    public String toString() {
        if(Double.isNaN(value)){
            return "-";
        }
        // The value is shown as stored, not scaled. With 2 places the pattern is %1.2f%%, so
        // 3.14159 gives "3.14%".
        return String.format("%1."+decimalPlacesDisplayed+"f%%",value);
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public double doubleValue() {
        return value;
    }

    /**
     * Compares values only, so two instances that differ only in decimal places return 0 yet are
     * not equal.
     */
    public int compareTo(Percentage other) {
        return value.compareTo(other.value);
    }

    /**
     * Writes the value as element text and the places as an attribute, which is the layout the
     * first branch of fromXML reads.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.setText(value.toString());
        root.setAttribute("decimalPlacesDisplayed", decimalPlacesDisplayed.toString());
        return root;
    }


    @SuppressWarnings({"unchecked"})
    public void fromXML(Element element) throws XMLSerializationException {
        // When the attribute is present, the text and attribute layout from toXML is read.
        // Otherwise the values come from child elements named value and decimalPlacesDisplayed.
        // Non-numeric text throws NumberFormatException.
        String legacyDecipalPlacesDisplayed = element.getAttributeValue("decimalPlacesDisplayed");
        if (legacyDecipalPlacesDisplayed != null) {
            value = new Double(element.getText());
            decimalPlacesDisplayed = new Integer(legacyDecipalPlacesDisplayed);
        } else {
            String valueString = element.getChildText("value");
            value = new Double(valueString);
            String decimalPlacesString = element.getChildText("decimalPlacesDisplayed");
            decimalPlacesDisplayed = new Integer(decimalPlacesString);
        }

    }

    
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Percentage that = (Percentage) o;

        // Both fields must match, so the same value shown with 0 and with 1 decimal place is
        // unequal.
        if (decimalPlacesDisplayed != null ? !decimalPlacesDisplayed.equals(that.decimalPlacesDisplayed) : that.decimalPlacesDisplayed != null)
            return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (decimalPlacesDisplayed != null ? decimalPlacesDisplayed.hashCode() : 0);
        return result;
    }
}
