/*
 * Builds a JUMP_TO_RANGE JDOM element in one of two shapes, with each child holding an int as
 * decimal text.
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class JumpToRangeMessage extends Element {
    /**
     * In the four-argument form, minIndex and maxIndex go into firstResidueIndex and
     * lastResidueIndex, followed by the min and max children.
     */
    public JumpToRangeMessage(int minIndex, int maxIndex, int min, int max) {
        super(MessageTypes.JUMP_TO_RANGE);
        Element firstResidueIndexElement = new Element("firstResidueIndex");
        firstResidueIndexElement.addContent(Integer.toString(minIndex));
        addContent(firstResidueIndexElement);

        Element lastResidueIndexElement = new Element("lastResidueIndex");
        lastResidueIndexElement.addContent(Integer.toString(maxIndex));
        addContent(lastResidueIndexElement);

        Element minElement = new Element("min");
        minElement.addContent(Integer.toString(min));
        addContent(minElement);

        Element maxElement = new Element("max");
        maxElement.addContent(Integer.toString(max));
        addContent(maxElement);
    }

    /**
     * Writes only min and max, taken from minIndex and maxIndex. For example, (3, 9) gives a min
     * child "3" and a max child "9", with no residue index children.
     */
    public JumpToRangeMessage(int minIndex, int maxIndex) {
        super(MessageTypes.JUMP_TO_RANGE);
        Element min = new Element("min");
        min.addContent(Integer.toString(minIndex));
        addContent(min);

        Element max = new Element("max");
        max.addContent(Integer.toString(maxIndex));
        addContent(max);

    }

}
