package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.core.io.XMLSerializerImplementation;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesSetter;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.util.Locale;
import java.util.Map;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ApplicationInitializer {

    /**
     * The preferences factory property is set before configureEnvironment, which constructs
     * DocumentUtilitiesImplementation.
     */
    public static void initialize(boolean useFilePreferencesFactory) {
        if (useFilePreferencesFactory) {
            System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        }
        configureEnvironment(useFilePreferencesFactory);

        // A fixed licence implementation that always reports pro and ignores listeners, installed
        // only when file preferences are not used.
        if (!useFilePreferencesFactory) {
            LicenseImplementationSetter.setImplementation(new LicenseImplementationSetter.LicenseImplementation() {
                public void addLicenseTypeChangeListener(SimpleListener simpleListener) {

                }

                public void removeLicenseTypeChangeListener(SimpleListener simpleListener) {

                }

                public boolean isProVersion() {
                    return true;
                }

                public void initAfterBeingSet() {

                }

                public void addWeakLicenseTypeChangeListener(SimpleListener simpleListener) {

                }

                public void removeWeakLicenseTypeChangeListener(SimpleListener simpleListener) {

                }
            });
        }

        PrivateApiUtilities.setUtilities(new PrivateApiUtilities.Utilities() {
            public DatabaseService getLocalDatabaseService() {
                return ISeekServices.getInstance();
            }

            public String getLicenseKeyHash() {
                return GeneiousLicenseImplementation.getLicenseKeyHash();
            }

            public boolean hasLicenseKey() {
                return GeneiousLicenseImplementation.hasPurchasedKey();
            }
        });
    }

    public static void configureEnvironment(boolean usingFilePreferences) {
        // The assert runs its assignment only when assertions are enabled. With them off, the flag
        // stays false and start-up throws.
        if (!Program.shouldCheckAssertions()) {
            boolean assertionsEnabled = false;
            assert assertionsEnabled = true;
            if (!assertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Used -ea in commandline options");
            }
        }
        // Fixes the SAX parser to the JDK-internal Xerces implementation instead of whatever the
        // classpath supplies.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // Sets the UK locale as the JVM-wide default, which affects all later locale-dependent
        // formatting.
        Locale.setDefault(Locale.UK);

        XMLSerializer.setClassSerializer(new XMLSerializer.ClassSerializer() {
            public Element classToXML(String tag, XMLSerializable serializable) {
                return XMLSerializerImplementation.serializableToElement(tag, serializable);
            }

            public XMLSerializable classFromXML(Element element, Class cla) throws XMLSerializationException {
                return XMLSerializerImplementation.fromXMLExpecting(element, cla);
            }

            public Element fieldValueToElement(String name, Object value) {
                return DocumentSerializer.fieldValueToElement(name, null, value);
            }

            public Element fieldValuesToElement(String tag, Map m) {
                return DocumentSerializer.fieldValuesToElement(tag, null, m);
            }

            // A conversion failure is printed and yields null, not an exception.
            public Object getFieldValue(Element e) {
                try {
                    return DocumentSerializer.getFieldValue(e, null);
                } catch (XMLConversionException e1) {
                    e1.printStackTrace();
                }
                return null;
            }
            public void fieldsFromElement(Element element, Map map) {
                DocumentSerializer.fieldsFromElement(element, null, map);
            }
        });

        ImportedFileOriginalTextImplementation.setImplementation();

        DocumentUtilitiesSetter.setImplementation(new DocumentUtilitiesImplementation(usingFilePreferences));
        // The note type storage is installed only once, so a second call keeps the existing one.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }

        ExtendedPrintableFactoryImplementation.registerImplementation();

        PluginUtilitiesImplementation.setImplementation();

        QueryFactoryImplementation.setImplementation();

        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
    }
}
