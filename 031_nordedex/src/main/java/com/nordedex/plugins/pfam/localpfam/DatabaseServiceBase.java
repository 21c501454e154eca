/*
 * Base for Pfam file-backed database services: it holds a service name, keeps a per-directory
 * verified flag, and opens the local file as a progress-reporting stream for subclasses' retrieve.
 * verify runs retrieve with a throwaway query and callback, and any exception counts as failure.
 * Construction first copies a verified flag from the shared PfamServices preference node into the
 * per-class node. The b(directory) override consults that flag when
 * PfamServices.isGeneiousDoingIt() is true.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.f;
import com.nordedex.geneious.plugins.filedatabase.filesetup.s;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.pfamservices.PfamFtpFileSetup;
import com.nordedex.plugins.pfam.pfamservices.PfamServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class DatabaseServiceBase extends b {
    @SuppressWarnings({"RefusedBequest"})
    private final String name;
    private final boolean indexed;
    static final String VERIFIED_PREFIX = "FILE_VERIFIED_";
    /**
     * One file type is shared by every instance, keyed by the plugin's alphabet size.
     */
    private static f fileType = new f("pfam_" + PfamPlugin.alphabetSize, PfamPlugin.class);
    
    public DatabaseServiceBase(String name, String filename, boolean indexed) {
        super(filename);
        this.name = name;
        this.indexed = indexed;
        migrateVerifiedPreference();
    }

    /**
     * Moves the verified preference from the old shared preference node to the per-class node.
     */
    private void migrateVerifiedPreference() {

        // The read is synchronous, and only a true value is copied, so an absent or false flag
        // leaves the per-class node untouched.
        boolean verified = getPreferences().getBoolean(VERIFIED_PREFIX + c(), false); //the old verify node

        if(verified) {
            setVerified(verified);
        }

        // The thread starts only after the read and copy are done, so the removal can't race them;
        // it removes the key built with d(), not c().
        new Thread("remove file verified preference from old node") {
            public void run() {
                getPreferences().remove(VERIFIED_PREFIX + d());
            }
        }.start();
    }

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(PfamServices.class); 
    }

    
    @SuppressWarnings({"RefusedBequest"})
    public String getName() {
        return name;
    }

    @SuppressWarnings({"RefusedBequest"})
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws IOException, DatabaseServiceException;

    public boolean verify(final ProgressListener progress) throws DocumentOperationException.Canceled {
        // Reset to empty at the start, and set to the formatted stack trace only when retrieve
        // throws.
        b = "";

        // A fixed query that only exercises retrieve; any results it yields are dropped by the
        // callback below.
        BasicSearchQuery query = new BasicSearchQuery() {
          public String getSearchText() {
                return "rgergergregrygws";
            }

            public Object getExtendedOptionValue(String optionCode) {
                return null;
            }

            @SuppressWarnings({"ReturnOfNull"})
            public boolean isBrowse() {
                return false;
            }

            public Element toXML() {
                return null;
            }

            public void fromXML(Element element) throws XMLSerializationException {

            }
        };

        RetrieveCallback callback = new RetrieveCallback(progress) {
            protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResultProperties) {
                // If this exception propagates out of retrieve, the catch below turns it into
                // false unless the callback was canceled.
                throw new UnsupportedOperationException();
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {

            }
        };

        try {
            retrieve(query, callback, new URN[0]);
        } catch (Exception e) {
            // Cancellation is checked first, so a user cancel surfaces as Canceled instead of a
            // false result with a stack trace.
            if (callback.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            e.printStackTrace();
            b = StringUtilities.formatStackTrace(e);
            return false;
        }
        return true;
    }

    private Preferences getClassPreferences() {
        return Preferences.userNodeForPackage(getClass()); 
    }

    public boolean isVerified() {
        return isVerifiedAt(getDirectory());
    }

    public boolean isVerifiedAt(String directory) {
        // The key is the prefix, the directory, the platform separator, then c(); setVerified
        // writes VERIFIED_PREFIX + d(), so the two meet only when d() yields that same string.
        return getClassPreferences().getBoolean(VERIFIED_PREFIX + directory + File.separator + c(), false);
    }

    public void setVerified(boolean verified) {
        getClassPreferences().putBoolean(VERIFIED_PREFIX + d(), verified);
    }


    public f getFileType() {
        return fileType;
    }

    public String getDirectory() {
        // The verification key and the opened file both follow the directory held by the registry
        // singleton.
        return PfamDatabaseRegistry.getInstance().b();
    }

    public s createFileSetup() {
        return new PfamFtpFileSetup(this);
    }

    public List<String> getExcludedNames() {
        return Collections.emptyList();
    }

    
    @SuppressWarnings({"RefusedBequest"})
    @Override
    public boolean b(String directory) {
        // A directory the parent accepts but that was never verified passes when
        // isGeneiousDoingIt() is false, and fails when it is true.
        return super.b(directory) && (!PfamServices.isGeneiousDoingIt()|| isVerifiedAt(directory));
    }

    protected InputStream openStream(final RetrieveCallback callback, final AtomicReference<Long> startTime) throws FileNotFoundException {
        return openStream(callback, startTime, 1);
    }

    /**
     * @param proportionOfTotalDownload - scales the reported progress, so that several files can be read in the
     * same operation without the progress bar being reset
     */
    protected InputStream openStream(final RetrieveCallback callback, final AtomicReference<Long> startTime, final double proportionOfTotalDownload) throws FileNotFoundException {        
        ProgressListener progressWrapper = new ProgressListener() {
            private double lastProgress = 0;

            protected void _setProgress(double progress) {
                // A value is forwarded only if it is at least 0.001 past the last forwarded one,
                // or below 0.001. With lastProgress 0.5, 0.5005 is dropped, and 0.6 is sent as 0.3
                // when proportionOfTotalDownload is 0.5.
                if(progress < lastProgress + 0.001 && progress >= 0.001) {
                    //ignore callback
                }
                else {
                    callback.setProgress(progress * proportionOfTotalDownload);
                    if(startTime.get() != null) {
                        // Scales elapsed time by the unfinished share: at progress 0.25 after
                        // 30000 ms, (0.75/0.25)*30000 gives 90000 ms.
                        long estimatedTimeRemaining = (long) ((1.0 - progress) / progress * (System.currentTimeMillis() - startTime .get()));
                        callback.setStatus(null, -1, false, estimatedTimeRemaining, -1, -1);
                    }
                    // Only forwarded values move the threshold, so dropped updates don't shift it.
                    lastProgress = progress;
                }
            }

            protected void _setIndeterminateProgress() {
                callback.setIndeterminateProgress();
            }

            protected void _setMessage(String message) {
                callback.setMessage(message);
            }

            public boolean isCanceled() {
                return callback.isCanceled();
            }
        };

        File file = new File(getDirectory() + File.separator + c());
        return  new ProgressInputStream(progressWrapper, file);
    }

    public final boolean isIndexed() {
        return indexed;
    }

    @Override
    public String toString() {
        return name;
    }
}
