/*
 * Holds one file sent with a feedback report; JAXB reads the fields directly, with no getters, and
 * writes fileName before content.
 */
package com.nordedex.plugins.feedback.webservice;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file sent along with a feedback message: its name and its contents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "feedbackAttachment", propOrder = {"fileName", "content"})
public class FeedbackAttachment {

    private String fileName;

    // The MIME type marks the contents as raw binary data of type application/octet-stream rather
    // than text.
    @XmlMimeType("application/octet-stream")
    private DataHandler content;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContent(DataHandler content) {
        this.content = content;
    }
}
