package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Preferences kept with a set of documents (such as a viewer's layout), stored as per-user additional
 * XML of the documents under prefix + key. They are read from the first document of the set and saved
 * to all of them; saving happens on a background thread, and {@link #flushAll()} waits for it.
 */
public class DocumentPreferenceFlusher {

    private static final ExecutorService saver = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Save per-document preferences");
        thread.setDaemon(true);
        return thread;
    });

    private final String key;
    private final AnnotatedPluginDocument[] documents;

    public DocumentPreferenceFlusher(String key, AnnotatedPluginDocument[] documents) {
        this.key = key;
        this.documents = documents;
    }

    /**
     * @return the preferences stored under prefix + key, or null if there are none or they cannot be read
     */
    public Element load(String prefix) {
        AnnotatedPluginDocument document = findDocumentWithCachedDetails(documents);
        if (document == null) {
            return null;
        }
        try {
            return document.getAdditionalXml(prefix + key, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the preferences under prefix + key on every document, in the background.
     */
    public void save(Element preferences, String prefix) {
        final String fullKey = prefix + key;
        final AnnotatedPluginDocument[] targets = documents.clone();
        saver.execute(() -> {
            for (AnnotatedPluginDocument document : targets) {
                try {
                    document.setAdditionalXml(fullKey, true, (Element) preferences.clone());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @return the document the preferences of this set of documents are read from (the first), or null if there are none
     */
    public static AnnotatedPluginDocument findDocumentWithCachedDetails(AnnotatedPluginDocument[] documents) {
        return documents == null || documents.length == 0 ? null : documents[0];
    }

    /**
     * Reads the preferences stored under each key, so that later loads find them cached.
     */
    public static void cacheAdditionalXml(Set<String> keys, ProgressListener progress, AnnotatedPluginDocument[] documents) throws IOException {
        AnnotatedPluginDocument document = findDocumentWithCachedDetails(documents);
        if (document == null || keys.isEmpty()) {
            return;
        }
        CompositeProgressListener composite = new CompositeProgressListener(progress, keys.size());
        for (String key : keys) {
            composite.beginSubtask();
            document.getAdditionalXml(key, true);
        }
        composite.setComplete();
    }

    /**
     * Waits until every save started so far has finished.
     */
    public static void flushAll() {
        try {
            saver.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
