package com.nordedex.utilities;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for XML held in jdom elements.
 */
public class XmlUtilities {

    private XmlUtilities() {
    }

    /**
     * The number of bytes the outputter writes for element, counted without building the text in memory;
     * see {@link Utils#elementToStringLength(Element, XMLOutputter, ProgressListener)}. Canceling the
     * progress listener stops the count early.
     */
    public static long getXmlStringSize(Element element, XMLOutputter outputter, ProgressListener progress) {
        return getXmlStringSize(element, outputter, progress, false);
    }

    /**
     * @param setComplete whether to set the progress to complete once counted
     * @see #getXmlStringSize(Element, XMLOutputter, ProgressListener)
     */
    public static long getXmlStringSize(Element element, XMLOutputter outputter, ProgressListener progress, boolean setComplete) {
        long size = Utils.elementToStringLength(element, outputter, progress);
        if (setComplete) {
            progress.setProgress(1.0);
        }
        return size;
    }
}
