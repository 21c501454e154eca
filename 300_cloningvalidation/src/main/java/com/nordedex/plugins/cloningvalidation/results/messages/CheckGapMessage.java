/*
 * Builds a CHECK_GAP message as a JDOM element. It has three children, firstResidueIndex,
 * lastResidueIndex and currentIndex, which hold the given ints as decimal text in that order. For
 * example, (2, 40, 7) gives children with text "2", "40" and "7".
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class CheckGapMessage extends Element {

    public CheckGapMessage(int firstResidueIndex, int lastResidueIndex, int currentIndex) {
        super(MessageTypes.CHECK_GAP);

        Element firstResidueIndexElement = new Element("firstResidueIndex");
        firstResidueIndexElement.addContent(Integer.toString(firstResidueIndex));
        addContent(firstResidueIndexElement);

        Element lastResidueIndexElement = new Element("lastResidueIndex");
        lastResidueIndexElement.addContent(Integer.toString(lastResidueIndex));
        addContent(lastResidueIndexElement);

        Element currentIndexElement = new Element("currentIndex");
        currentIndexElement.addContent(Integer.toString(currentIndex));
        addContent(currentIndexElement);
    }
}
