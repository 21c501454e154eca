/*
 * Builds a JUMP_RIGHT JDOM element with one index child that holds the given int as decimal text.
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class JumpRightMessage extends Element {

    public JumpRightMessage(int index) {
        super(MessageTypes.JUMP_RIGHT);

        Element indexElement = new Element("index");
        indexElement.addContent(Integer.toString(index));
        addContent(indexElement);
    }
}
