package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Adds a geneiousVersion attribute to provided elements, removes it again, or filters out elements
 * written by newer Geneious versions.
 */
public class VersionedElementProviders {
    private static final String GENEIOUS_VERSION_ATTRIBUTE = "geneiousVersion";

    /**
     * Wraps all element providers to inject the current Geneious version into the returned elements.
     * @param delegates The element providers to wrap.
     * @return Element providers wrapping the given element providers but injecting version information.
     */
    public static Map<String, ElementProvider> wrapAll(Map<String, ElementProvider> delegates) {
        Map<String, ElementProvider> map = new HashMap<String, ElementProvider>();
        for (Map.Entry<String, ElementProvider> entry : delegates.entrySet()) {
            ElementProvider delegate = entry.getValue();
            // Null delegates stay null, so the key set of the result matches the input.
            map.put(entry.getKey(), delegate != null ? new VersionStampingElementProvider(delegate) : null);
        }
        return map;
    }

    /**
     * Returns the element providers whose elements are not from a newer (or possibly newer) version of Geneious.
     *
     * @param providers The element providers to filter
     * @return Element providers excluding those whose elements are from a newer version of Geneious.
     */
    public static Map<String, ElementProvider> excludeNewerVersions(Map<String, ElementProvider> providers) {
        Map<String, ElementProvider> out = new HashMap<String, ElementProvider>();
        for (Map.Entry<String, ElementProvider> entry : providers.entrySet()) {
            try {
                ElementProvider provider = entry.getValue();
                // Each element is built once here just to read its version; providers that fail
                // with IOException are dropped after printing the trace.
                if(provider != null && !isNewerThanCurrent(provider.getElement(ProgressListener.EMPTY))) {
                    out.put(entry.getKey(), entry.getValue());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /**
     * Returns an element provider which will delegate to the given element provider but return elements without the geneiousVersion
     * attribute.
     *
     * @param delegate The element provider to wrap
     * @return An element provider wrapping <code>delegate</code> which strips out version information.
     */
    static ElementProvider stripVersionAttribute(final ElementProvider delegate) {
        return new ElementProvider() {
            @Override
            public Element getElement(ProgressListener progressListener) throws IOException {
                Element element = delegate.getElement(progressListener);
                if(element != null) {
                    // Cloned so the attribute is removed without changing an element the delegate
                    // may still hold.
                    element = (Element)element.clone();
                    element.removeAttribute(GENEIOUS_VERSION_ATTRIBUTE);
                }
                return element;
            }
        };
    }

    private static class VersionStampingElementProvider implements ElementProvider {
        private ElementProvider delegate;

        private VersionStampingElementProvider(ElementProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Element getElement(ProgressListener progressListener) throws IOException {
            // Cloned before stamping so the delegate's element is not changed; a null element from
            // the delegate throws here.
            Element element = (Element)delegate.getElement(progressListener).clone();
            element.setAttribute(GENEIOUS_VERSION_ATTRIBUTE, Geneious.getVersion());
            return element;
        }

    }

    /**
     * Elements without a version count as not newer; minor version numbers are ignored, so only a
     * higher major version excludes an element.
     */
    private static boolean isNewerThanCurrent(Element element) {
        String version = element.getAttributeValue(GENEIOUS_VERSION_ATTRIBUTE);
        if(version != null) {
            if(VersionNumberUtilities.compareIgnoringMinorVersionNumbers(version, Geneious.getVersion()) > 0) {
                return true;
            }
        }
        return false;
    }
}
