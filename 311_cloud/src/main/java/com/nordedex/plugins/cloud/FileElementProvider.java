/*
 * Supplies a document's XML root element from a file on disk, parsing it lazily and keeping the
 * parsed tree only weakly. getElement returns the cached tree while it is still reachable and
 * otherwise reads and parses the file again, so the file must stay in place for as long as the
 * provider is used.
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
    /**
     * Held weakly so the garbage collector can reclaim a large parsed tree; the next getElement
     * call then rebuilds it from the file.
     */
    private WeakReference<Element> cachedElement;

    private FileElementProvider(File file, @Nullable Element element){
        Preconditions.checkNotNull(file);
        cachedElement = new WeakReference<>(element);
        this.file = file;
    }

    public static FileElementProvider fromFile(File file){
        return new FileElementProvider(file, null);
    }

    /**
     * The text is written to disk first, and the provider starts with an empty cache, so the first
     * getElement call parses the file that was just written.
     */
    public static FileElementProvider createFromText(File file, String xml) throws IOException {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        FileUtilities.writeTextToFile(file, xml);
        return new FileElementProvider(file, null);
    }

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        // The double check inside the lock stops two threads that both see an empty cache from
        // both parsing the file.
        Element element = cachedElement.get();
        if (element == null) {
            synchronized (this){
                element = cachedElement.get();
                if (element == null) {
                    element = parseXml(FileUtilities.getTextFromFile(file));
                    cachedElement = new WeakReference<>(element);
                }
            }
        }
        if (element == null) {
            throw new IOException("Failed to load XML");
        }
        return element;
    }

    /**
     * The text is encoded as UTF-8 bytes before parsing, and a JDOMException is rethrown as an
     * IOException so callers of getElement handle a single exception type.
     */
    private static Element parseXml(String xml) throws IOException {
        FastSaxBuilder builder = new FastSaxBuilder();
        try {
            return builder.build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootElement();
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }
}
