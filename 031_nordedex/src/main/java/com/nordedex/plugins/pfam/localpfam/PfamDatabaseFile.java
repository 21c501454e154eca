/*
 * Represents one Pfam data file in the local database folder and tracks whether that file has been
 * checked. The check result is stored as a user preference whose key is "FILE_VERIFIED_" plus the
 * file path. verifyFile tests the file by running the subclass's retrieve with a throwaway query
 * and callback. When do-it-yourself setup is on, isSetUpAtLocation also requires that flag.
 * openProgressStream opens the file from the PfamDatabase folder and reports progress and an
 * estimate of the time remaining.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.pfam.pfamservices.PfamServices;
import com.nordedex.plugins.pfam.pfamservices.PfamFileSetup;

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

/**
 * A Pfam data file stored in the location of the local {@link PfamDatabase}.
 */
public abstract class PfamDatabaseFile extends FileDatabaseFile {

    private final String displayName;
    private final boolean seedFile;

    public PfamDatabaseFile(String name, String filename, boolean seedFile) {
        super(filename);
        this.displayName = name;
        this.seedFile = seedFile;
        // Instance field initializers have already run at this point, so preferences is usable. A
        // flag saved under the bare filename in the PfamServices package node is copied into this
        // class's node, which is keyed by full path.
        loadVerifiedState();
    }

    private void loadVerifiedState() {
        final Preferences prefs = Preferences.userNodeForPackage(PfamServices.class);
        if (prefs.getBoolean("FILE_VERIFIED_" + getFilename(), false)) {
            setVerified(true);
        }
        // also remove from the old node
        new Thread("remove file verified preference from old node") {
            @Override
            public void run() {
                prefs.remove("FILE_VERIFIED_" + getPathIncludingName());
            }
        }.start();
    }

    public String getDisplayName() {
        return displayName;
    }

    public abstract void retrieve(final Query query, final RetrieveCallback callback, URN[] urns) throws IOException, DatabaseServiceException;

    /**
     * Resets lastExceptionStacktrace and then runs a real retrieve with a fixed search text and no
     * URNs. Any exception is printed and stored, and verification fails; if nothing is thrown, the
     * file counts as readable.
     */
    public boolean verifyFile(final ProgressListener progress) {
        lastExceptionStacktrace = "";
        BasicSearchQuery query = new BasicSearchQuery() {
            public String getSearchText() {
                return "rgergergregrygws";
            }

            public Object getExtendedOptionValue(String id) {
                return null;
            }

            public boolean isBrowse() {
                return false;
            }

            public Element toXML() {
                return null;
            }

            public void fromXML(Element element) throws XMLSerializationException {
            }
        };
        // Plain documents are silently dropped because only the absence of an exception matters.
        // An annotated document throws, and verifyFile catches that as a failure.
        RetrieveCallback dummyCallback = new RetrieveCallback(progress) {
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException();
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            }
        };

        try {
            retrieve(query, dummyCallback, new URN[0]);
        } catch (Exception e) {
            e.printStackTrace();
            lastExceptionStacktrace = StringUtilities.formatStackTrace(e);
            return false;
        }
        return true;
    }

    /**
     * The node belongs to the package of the runtime subclass, not of this class.
     */
    protected Preferences preferences = Preferences.userNodeForPackage(getClass());

    public boolean isVerified() {
        return isVerifiedAt(getPathExcludingName());
    }

    /**
     * On Unix, the path "/db" with filename "Pfam-A.seed" reads the key
     * "FILE_VERIFIED_/db/Pfam-A.seed". A missing key reads as false.
     */
    public boolean isVerifiedAt(String path) {
        return preferences.getBoolean("FILE_VERIFIED_" + path + File.separator + getFilename(), false);
    }

    public void setVerified(boolean verifiedValue) {
       preferences.putBoolean("FILE_VERIFIED_" + getPathIncludingName(), verifiedValue);
    }

    /**
     * The update interval is 86400000 ms, which is 24 hours. The remote size and the local size
     * both report getSize.
     */
    private FileDatabaseProperties databaseProperties = new FileDatabaseProperties() {
        protected String getPropertyFileName() {
            return "pfam_23";
        }

        protected String getDatabaseFileName() {
            return PfamDatabaseFile.this.getFilename();
        }

        protected long getDefaultUpdateInterval() {
            return 86400000L;
        }

        protected Class<? extends FileDatabaseFile> getFileClass() {
            return PfamDatabaseFile.class;
        }

        public double getRemoteSize() {
            return this.getSize();
        }

        public double getLocalSize() {
            return this.getSize();
        }
    };

    public FileDatabaseProperties getProperties() {
        return databaseProperties;
    }

    public String getPathExcludingName() {
        return PfamDatabase.getInstance().getPath();
    }

    public FileSetup getSetup() {
        return new PfamFileSetup(this);
    }

    public List<String> getGeneratedFilenames() {
        return Collections.emptyList();
    }

    @Override
    public boolean isSetUpAtLocation(String filePath) {
        // The base check alone decides unless do-it-yourself setup is active. In that case the
        // file must also have been verified at filePath.
        return super.isSetUpAtLocation(filePath) && (!PfamServices.isDoItYourselfSetup() || isVerifiedAt(filePath));
    }

    protected InputStream openProgressStream(RetrieveCallback callback, final AtomicReference<Long> startTime) throws FileNotFoundException {
        final AtomicReference<Long> startRef = startTime;
        RangeProgressListener.ProgressListenerAdapter progressListener = new RangeProgressListener.ProgressListenerAdapter(callback) {
            private double lastProgress = 0;
            @Override
            public void setProgress(long numerator, long denominator) {
                super.setProgress(numerator, denominator);
                double currentProgress = (double)numerator/(double)denominator;
                // Status is only updated after the progress fraction rises by at least 0.001. This
                // also keeps the division below from running while progress is still 0.
                if(currentProgress >= lastProgress + .001) {

                    // No time estimate is sent until the caller stores a start time in the shared
                    // reference.
                    if(startRef.get() != null) {
                        // Remaining time is elapsed time times (1-p)/p. For example, p=0.25 after
                        // 30000 ms gives 3 × 30000 = 90000, in the milliseconds of
                        // currentTimeMillis.
                        double estRemaining = (1 - currentProgress)/(currentProgress) * (System.currentTimeMillis() - startRef.get());
                        long timeInSecondts = (long)estRemaining;
                        callback.setStatus(null, -1, false, timeInSecondts, -1, -1);
                    }
                    lastProgress = currentProgress;
                }
            }
        };
        // Reads the file from the database folder joined with the filename, the same location
        // getPathExcludingName supplies to isVerified.
        return ProgressInputStream.forFile(new File(getPathExcludingName() + File.separator + getFilename()), progressListener);
    }

    public final boolean isSeedFile()  {
        return seedFile;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
