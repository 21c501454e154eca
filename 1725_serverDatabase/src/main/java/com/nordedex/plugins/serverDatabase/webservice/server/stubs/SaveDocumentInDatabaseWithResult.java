package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, not the getters, and propOrder fixes the element order arg0,
 * arg1, arg2 on the wire, so renaming or reordering fields changes the message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveDocumentInDatabaseWithResult", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
public class SaveDocumentInDatabaseWithResult {

    // Primitive fields default to 0 and false when unset, so an omitted element cannot be told
    // apart from an explicit zero or false.
    protected int arg0;
    // Left null unless set; a null document is not rejected here.
    protected RemoteAnnotatedPluginDocument arg1;
    protected boolean arg2;

    /**
     * Gets the value of the arg0 property.
     * 
     */
    public int getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteAnnotatedPluginDocument }
     *     
     */
    public RemoteAnnotatedPluginDocument getArg1() {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteAnnotatedPluginDocument }
     *     
     */
    public void setArg1(RemoteAnnotatedPluginDocument value) {
        this.arg1 = value;
    }

    /**
     * Gets the value of the arg2 property.
     * 
     */
    public boolean isArg2() {
        return arg2;
    }

    /**
     * Sets the value of the arg2 property.
     * 
     */
    public void setArg2(boolean value) {
        this.arg2 = value;
    }

}
