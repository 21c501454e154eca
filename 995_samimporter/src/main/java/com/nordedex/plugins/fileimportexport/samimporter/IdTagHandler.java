/*
 * Stores the value of an @RG line's ID tag as its owning header's current ID.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

class IdTagHandler extends HeaderParser.LineHandler {

    final HeaderParser.ReadGroupHeader owner;

    IdTagHandler(HeaderParser.ReadGroupHeader owner) {
        this.owner = owner;
    }

    @Override
    void handle(String value) {
        owner.currentId = value;
    }
}
