package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request bean for the moveToDatabaseFolder web service operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moveToDatabaseFolder", propOrder = {
        "arg0",
        "arg1",
        "arg2"
})
public class MoveToDatabaseFolder {

    // The three ints are serialized in the propOrder sequence arg0, arg1, arg2, so renaming or
    // reordering these fields changes the wire format seen by the other side.
    protected int arg0;
    protected int arg1;
    // Primitive ints have no null state; an unset argument is sent as 0.
    protected int arg2;

    /**
     * Gets the value of the arg0 property.
     */
    public int getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     */
    public int getArg1() {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     */
    public void setArg1(int value) {
        this.arg1 = value;
    }

    /**
     * Gets the value of the arg2 property.
     */
    public int getArg2() {
        return arg2;
    }

    /**
     * Sets the value of the arg2 property.
     */
    public void setArg2(int value) {
        this.arg2 = value;
    }

}
