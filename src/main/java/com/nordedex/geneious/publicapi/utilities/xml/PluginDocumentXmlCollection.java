package com.nordedex.geneious.publicapi.utilities.xml;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

/**
 * Utilities for writing a collection of XML elements (backed by an iterable) to a container XML element.
 * The elements may either be added directly to the container element, or streamed into a zipped temporary file
 * referenced by the container's "xmlFileData" attribute. In the latter case, file data referenced by the written
 * elements is recorded on the container element as "childFileData" elements.
 */
public class PluginDocumentXmlCollection {

    /**
     * elementCount sets how many progress subtasks there are. When includeChildFileData is true,
     * the elements are written to a temporary zip instead of being attached, and its path is
     * stored in xmlFileData.
     */
    public static Element toXml(Element containerElement, Iterable<Element> elements, int elementCount, ProgressListener progress, boolean includeChildFileData) throws XMLSerializationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, elementCount);
        if(includeChildFileData) {
            //Elements are written to a zipped temporary file; file data they reference is recorded on the container element.
            try {
                File file = FileUtilities.createTempFile("xmlCollectionFileData", ".zip", true);
                containerElement.setAttribute("xmlFileData", file.getPath());
                XmlFileWriter outputter = new XmlFileWriter(file, true, containerElement.getName(), "");
                for (Element contigElement : elements) {
                    progressListener.beginSubtask();
                    if(progressListener.isCanceled()) {
                        // Cancelling leaves the temporary file behind, and its writer is not
                        // closed.
                        throw new IOException("Canceled");
                    }
                    outputter.output(contigElement);
                    // Records every xmlFileData reference found in the element tree as a
                    // childFileData on the container, so fromXml can remap them.
                    collectFileData(containerElement, contigElement);
                }
                outputter.close();
            } catch(IOException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            for (Element element : elements) {
                progressListener.beginSubtask();
                if(progressListener.isCanceled()) {
                    throw new XMLSerializationException("Canceled");
                }
                containerElement.addContent(element);
            }
        }
        return containerElement;
    }

    public static abstract class ElementHandler {
        public abstract void handleElement(Element element) throws XMLSerializationException;
    }
    /**
     * Reads whichever form toXml wrote. Errors from the handler are rethrown only after the whole
     * file has been parsed.
     */
    public static void fromXml(Element containerElement,
                               final ElementHandler handler,
                               ProgressListener callback) throws XMLSerializationException {
        final String path = containerElement.getAttributeValue("xmlFileData");
        if(path != null) {
            //This takes the list of file data elements and builds up map of the stored names and locations of the file data.
            //It then goes through all the other elements updating their xml file data attribute if they have one
            final Map<String, String> fileDataLookup = new HashMap<String, String>();
            List<Element> children = containerElement.getChildren("childFileData");
            for(Element childElement : children) {
                String name = childElement.getAttributeValue("storedName");
                String filePath = childElement.getAttributeValue("xmlFileData");
                if(name != null && filePath != null) {
                    fileDataLookup.put(name, filePath);
                }
            }
            // Remapping happens whenever any childFileData child exists, even if none of them had
            // both attributes.
            final boolean hasFileData = !children.isEmpty();

            ZipInputStream zipStream = null;
            BufferedReader reader = null;
            try {
                File file = new File(path);
                if (!file.exists()) {
                    throw new XMLSerializationException("File data " + path + " does not exist");
                }
                ZipFile zipFile = new ZipFile(file);
                // Only the first entry is used, and its uncompressed size caps the text buffer.
                // getSize can return -1 when the size is unknown, and then growth is uncapped.
                ZipEntry entry = zipFile.entries().nextElement();
                long inputSize = entry.getSize();
                zipFile.close();
                //ProgressInputStream reports progress of reading the file
                BufferedInputStream bis = new BufferedInputStream(new ProgressInputStream(callback, file));
                zipStream = new ZipInputStream(bis);
                zipStream.getNextEntry();
                reader = new BufferedReader(new InputStreamReader(zipStream, "UTF-8"));
                // handle each element directly below the root element
                List<String> filterPaths = Collections.singletonList("*/*");

                final AtomicReference<XMLSerializationException> xmlException = new AtomicReference<>();
                final FilteredSaxHandler handler1 = new FilteredSaxHandler(filterPaths, new FilteredSaxHandler.ElementHandler() {
                    @Override
                    public void handleElement(Element element) {
                        assert(element.getParentElement() == null);
                        try {
                            if(hasFileData) {
                                remapFileData(element, fileDataLookup);
                            }
                            handler.handleElement(element);
                        } catch(XMLSerializationException e) {
                            // remember the first failure and rethrow it after parsing
                            if(xmlException.get() == null) {
                                xmlException.set(e);
                            }
                        }
                    }
                }, file.length());
                FastSaxBuilder builder = new FastSaxBuilder() {
                    @Override
                    protected SAXHandler createContentHandler() {
                        return handler1;
                    }
                };
                builder.build(reader, inputSize);
                if(xmlException.get() != null) {
                    throw xmlException.get();
                }

            } catch(IOException e) {
                throw new XMLSerializationException(e);
            } catch(JDOMException e) {
                throw new XMLSerializationException(e);
            } finally {
                try {
                    if(reader != null) {
                        reader.close();
                    }
                    if(zipStream != null) {
                        zipStream.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The inline form passes elements while they are still attached to the container,
            // unlike the streamed form.
            for(Element contigElement : (List<Element>) containerElement.getChildren() ) {
                handler.handleElement(contigElement);
            }
        }
    }


    /**
     * Look for xml file data on this child element and if present add a child "childFileData" element
     * that lists the xml file data and associated storage property
     * and then look down the child elements
     * @param root the container element
     * @param child an element being written
     */
    private static void collectFileData(Element root, Element child) {
        String fileDataName = child.getAttributeValue("xmlFileData");
        if (fileDataName != null) {
            Element fileDataElement = new Element("childFileData");
            fileDataElement.setAttribute("xmlFileData", fileDataName);
            // The stored name and the location are the same path at write time. Remapping may
            // change the location later.
            fileDataElement.setAttribute("storedName", fileDataName);
            root.addContent(fileDataElement);
        }

        for (Element grandChild : (List<Element>) child.getChildren()) {
            collectFileData(root, grandChild);
        }
    }

    /**
     * Replaces the xmlFileData attribute of this element and its descendants
     * with the location found in the lookup.
     * @param element element read from the collection
     * @param fileDataLookup map from stored names to file data locations
     * @throws XMLSerializationException if a referenced file data is missing from the lookup
      */
    private static void remapFileData(Element element, Map<String, String> fileDataLookup) throws XMLSerializationException {
        String fileDataName = element.getAttributeValue("xmlFileData");
        if (fileDataName != null) {
            String realFilePath = fileDataLookup.get(fileDataName);
            if (realFilePath == null) {
                // Every reference has to be listed; a missing one fails the whole read.
                throw new XMLSerializationException("File data lookup missing " + fileDataName);
            }
            element.setAttribute("xmlFileData", realFilePath);
        }
        for (Element child : (List<Element>) element.getChildren()) {
            remapFileData(child, fileDataLookup);
        }
    }
}
