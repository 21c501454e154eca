/*
 * Supplies a document's XML element from a file, parsing it on demand. The parsed element is held
 * only weakly, so memory pressure can drop it and a later call reparses the file. writeAndCreate
 * first writes the XML text to disk, creating parent folders. Both factories start with no cached
 * element, so the first getElement always reads the file.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FileElementProvider implements ElementProvider {

    private final File file;
    private WeakReference<Element> wasLoaded;

    private FileElementProvider(File file, @Nullable Element loaded) {
        Preconditions.checkNotNull(file);
        wasLoaded = new WeakReference<>(loaded);
        this.file = file;
    }

    public static FileElementProvider fromFile(File file) {
        return new FileElementProvider(file, null);
    }

    public static FileElementProvider writeAndCreate(File file, String xml) throws IOException {
        file.getParentFile().mkdirs();
        FileUtilities.writeTextToFile(file, xml);
        return new FileElementProvider(file, null);
    }

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        // The unlocked read serves the cached element. The synchronized block rechecks, so
        // concurrent callers parse at most once each time the weak reference is cleared.
        Element element = wasLoaded.get();
        if (element == null) {
            synchronized (this) {
                //check again (double-checked locking)
                element = wasLoaded.get();
                if (element == null) {
                    element = parseXml(FileUtilities.getTextFromFile(file));
                    // The local variable keeps a strong reference, so the element cannot be
                    // collected before it is returned.
                    wasLoaded = new WeakReference<>(element);
                }
            }
        }
        if (element == null) {
            throw new IOException("Failed to load XML");
        }
        return element;
    }

    private static Element parseXml(String text) throws IOException {
        FastSaxBuilder saxBuilder = new FastSaxBuilder();
        try {
            // The text is turned into UTF-8 bytes for the parser, and a JDOMException is rethrown
            // as IOException so callers catch one type.
            return saxBuilder.build(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getRootElement();
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }



}
