/*
 * Builds a JUMP_LEFT JDOM element with one index child that holds the given int as decimal text.
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class JumpLeftMessage extends Element {

    public JumpLeftMessage(int index) {
        super(MessageTypes.JUMP_LEFT);

        Element indexElement = new Element("index");
        indexElement.addContent(Integer.toString(index));
        addContent(indexElement);
    }
}
