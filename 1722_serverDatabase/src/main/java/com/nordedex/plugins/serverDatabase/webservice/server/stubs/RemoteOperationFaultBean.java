package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Serializable description of a remote failure: message, stack trace, class name and cause.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteOperationFaultBean", propOrder = {
        "message",
        "stackTrace",
        "classname",
        "cause"
})
public class RemoteOperationFaultBean {

    // Fault data in plain fields so a failure can be sent over the web service.
    protected String message;
    @XmlElement(nillable = true)
    protected List<SerializableStackTraceElement> stackTrace;
    protected String classname;
    // cause points to another fault bean, so a chain of nested failures is sent as nested elements
    // and ends at a null cause.
    protected RemoteOperationFaultBean cause;

    /**
     * Gets the value of the message property.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the stackTrace property.
     */
    public List<SerializableStackTraceElement> getStackTrace() {
        // Created on first access and returned live; frames are added to the returned list.
        if (stackTrace == null) {
            stackTrace = new ArrayList<SerializableStackTraceElement>();
        }
        return this.stackTrace;
    }

    /**
     * Gets the value of the classname property.
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Sets the value of the classname property.
     */
    public void setClassname(String value) {
        this.classname = value;
    }

    /**
     * Gets the value of the cause property.
     */
    public RemoteOperationFaultBean getCause() {
        return cause;
    }

    /**
     * Sets the value of the cause property.
     */
    public void setCause(RemoteOperationFaultBean value) {
        this.cause = value;
    }

}
