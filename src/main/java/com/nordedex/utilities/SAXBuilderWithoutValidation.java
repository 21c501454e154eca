package com.nordedex.utilities;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A JDOM SAXBuilder that never validates and never loads external entities.
 */
public class SAXBuilderWithoutValidation extends SAXBuilder {

    public SAXBuilderWithoutValidation() {
        super(false);
        ignoreExternalEntities();
    }

    public SAXBuilderWithoutValidation(String xmlReaderClassName) {
        super(xmlReaderClassName, false);
        ignoreExternalEntities();
    }

    /**
     * Validation can only be switched off; asking for it throws, so the non-validating setup from
     * the constructors cannot be undone through this setter.
     */
    public void setValidation(boolean validation) {
        if(validation) {
            throw new UnsupportedOperationException("This is a non-validating parser");
        }
        super.setValidation(validation);
    }

    /**
     * Resolves every external entity to empty content, so external entities are ignored completely.
     */
    private void ignoreExternalEntities() {
        setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // An empty source stands in for every external DTD or entity, so nothing is read
                // from disk or network and references expand to nothing.
                return new InputSource(new StringReader(""));
            }
        });
    }
}
