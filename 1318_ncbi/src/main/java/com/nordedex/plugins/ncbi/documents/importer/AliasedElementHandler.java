package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;

import org.jdom.Element;

/**
 * Handles elements that can appear with alternative names.
 */
class AliasedElementHandler extends DocumentFieldHandler {
    private final String alias;

    /**
     * @param alias Alias to respond to. Values read from it take precedence over the primary name.
     */
    AliasedElementHandler(String prefix, String alias, String primaryName, DocumentField field) {
        super(prefix, primaryName, field);
        this.alias = alias;
    }

    @Override
    protected boolean matches(String elementName, String expectedName) {
        for (String tag : Arrays.asList(alias, expectedName)) {
            if (super.matches(elementName, tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void parseElement(Element e) {
        if (getValue() == null || getValue().equals("") || matches(e.getName(), alias)) {
            // If the value has not been set, we take whatever element we receive.  We prefer matches on alias: if
            // the alias itself is set, and we receive a primary-name, we do not overwrite.
            super.parseElement(e);
        }
    }
}
