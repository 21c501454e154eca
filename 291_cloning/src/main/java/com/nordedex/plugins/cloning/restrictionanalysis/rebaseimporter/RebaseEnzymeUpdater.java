/*
 * Refreshes the restriction enzyme sets from Rebase at most once per stored interval, then
 * rebuilds the enzyme file that is loaded at startup. updateEnzymes checks a timestamp kept in
 * user preferences, downloads a methylation file and two raw enzyme lists, and hands the two lists
 * to exportEnzymeSets. exportEnzymeSets parses them into five enzyme sets and writes them as one
 * exported document file. The timestamp is advanced only when that export succeeds, so any failed
 * or cancelled run is retried on the next call.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.d;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.ae;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

import unnamed.CloningLog;
import unnamed.ServiceUrls;

public final class RebaseEnzymeUpdater {

    /**
     * The three source URLs are looked up by key from ServiceUrls once, when the class is
     * initialised.
     */
    private static final URL withRefmUrl = ServiceUrls.getInstance().getUrl("REBASE_WITHREFM");
    private static final URL protoUrl = ServiceUrls.getInstance().getUrl("REBASE_PROTO");
    private static final URL msBuffMinUrl = ServiceUrls.getInstance().getUrl("REBASE_MSBUFFMIN");
    /**
     * withRefmImporter uses the no-argument FilteredEnzymeImporter and so builds the unfiltered
     * "all enzymes" set, while protoImporter reads the prototype list.
     */
    private static final com.nordedex.importers.g<m> withRefmImporter = new FilteredEnzymeImporter();
    private static final com.nordedex.importers.g<m> protoImporter = new PrototypeEnzymeImporter();

    /**
     * Returns early, without any download, while the interval since the last successful export has
     * not passed. Returns without touching the stored timestamp on cancellation or an IOException.
     */
    public static void updateEnzymes(ProgressListener progressListener) {

        Preferences prefs = Preferences.userNodeForPackage(RebaseEnzymeUpdater.class);
        long lastFetchTime = prefs.getLong("lastFetchTime", 0);
        // Timestamps are stored in whole seconds, not milliseconds.
        long timeNow = System.currentTimeMillis()/1000;
        // 2678400 seconds is 31 days of 86400 seconds each.
        long remoteCheckParseFrequency = 2678400;
        // Example: if lastFetchTime equals timeNow minus 10 days, the result is 21 days' worth of
        // seconds, which is positive, so nothing is fetched; a first run reads the default 0 and
        // is always due.
        long timeUntilNextUpdate = (lastFetchTime + remoteCheckParseFrequency) - timeNow;
        CloningLog.debug("time until next updateEnzymes=" + timeUntilNextUpdate + " seconds (" + (timeUntilNextUpdate/24/60/60) + " days)");

        if (timeUntilNextUpdate > 0) {
            return; // Don't try to download if we've already done it in the last month
        }
        CloningLog.info("Downloading new enzyme sets from rebase now...");
        // mkdirs is called so the directory exists before any file is written into it.
        File enzymeDir = m.a();
        enzymeDir.mkdirs();

        File withRefmTempFile, protoTempFile;

        try {
            // Unlike the two lists below, this target is a fixed file inside the enzyme directory
            // rather than a temp file, and nothing later in this class reads it.
            ae.a(progressListener, new File(enzymeDir, "msbuffmin.out"), msBuffMinUrl.openConnection(), "Downloading methylation info from Rebase");
            if (progressListener.isCanceled()) {
                CloningLog.debug("rebase download cancelled");
                return;
            }

            // A null result means the user cancelled, so the method stops before exporting.
            withRefmTempFile = downloadToTempFile(withRefmUrl, "withrefmRaw", "Downloading commercially available enzymes from Rebase", progressListener);
            if (withRefmTempFile == null) {
                return;
            }
            protoTempFile = downloadToTempFile(protoUrl, "protoRaw", "Downloading commercially available prototypes from Rebase", progressListener);
            if (protoTempFile == null) {
                return;
            }
        } catch (IOException ex) {
            String message = ex.toString();
            // The no-network case is recognised by searching the exception text for
            // UnknownHostException and is only logged at debug level.
            if (message.contains("UnknownHostException")) {
                CloningLog.debug("No internet connection, trying again next startup. Using previous enzyme files until then.");
            } else {
                ex.printStackTrace();
            }
            return;
        }

        // The stored timestamp changes only when exportEnzymeSets returns true.
        if (exportEnzymeSets(withRefmTempFile, protoTempFile, enzymeDir)) {
            long rebaseTimeStamp = timeNow;

            // Set lastFetchTime to the 1st or 2nd of the month
            int dayOfMonth = (new GregorianCalendar()).get(Calendar.DAY_OF_MONTH);
            // Moving the stamp back aligns the next refresh with the month start. Example: on day
            // 10 the stamp becomes timeNow minus 8 days, so the next run is due 31 days after the
            // 2nd.
            if (dayOfMonth > 2) {
                rebaseTimeStamp = timeNow - (24 * 60 * 60 * (dayOfMonth - 2)); //24 hours * 60 minutes * 60 seconds = normal 1 day in seconds
            }
            prefs.putLong("lastFetchTime", rebaseTimeStamp);
        }

        // Both temp files are deleted whether or not the export succeeded.
        withRefmTempFile.delete();
        protoTempFile.delete();
    }

    /**
     * Creates the temp file before the transfer, then returns null instead of the file if the
     * listener reports cancellation.
     */
    private static File downloadToTempFile(URL source, String fileNamePrefix, String downloadDescription, ProgressListener progress) throws IOException {
        File destinationFile = FileUtilities.createTempFile(fileNamePrefix, true);
        ae.a(progress, destinationFile, source.openConnection(), downloadDescription);
        if (progress.isCanceled()) {
            CloningLog.debug("rebase download cancelled");
            return null;
        }
        return destinationFile;
    }

    /**
     * Builds the five sets and writes them to outputDir. Returns true only after the rename step
     * is reached; IOException, ImportException and RuntimeDocumentOperationException are logged
     * and give false.
     */
    private static boolean exportEnzymeSets(File withRefmTempFile, File protoTempFile, File outputDir) {
        try {
            // make an 'all enzymes' set from withrefm, not taking into account commercial availability
            File temp = FileUtilities.createTempFile("withrefm", true);
            EnzymeSet all = new EnzymeSet("all enzymes", withRefmImporter.a(withRefmTempFile));
            AnnotatedPluginDocument allDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(all));

            // filter out non-commercial enzymes
            EnzymeSet commercial = all.getCommerciallyAvailable();

            // The commercial subset is written back out in Rebase format so loadCommercialEnzymes
            // can re-read it through a filtering importer.
            commercial.exportAsRebase(temp);

            EnzymeSet commercialPrototypes = loadCommercialEnzymes(temp, protoTempFile);

            temp.delete();

            final AnnotatedPluginDocument commercialDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(commercialPrototypes));

            // create 5' overhang, 3' overhang and blunt cutter sets
            EnzymeSet fiveOverhang = new EnzymeSet("5' overhang (commercially available)");
            EnzymeSet threeOverhang = new EnzymeSet("3' overhang (commercially available)");
            EnzymeSet bluntCutters = new EnzymeSet("blunt cutters (commercially available)");
            // Each commercial enzyme goes into exactly one of the three sets by the sign of its
            // overhang's a(): positive to 5', negative to 3', zero to blunt. An enzyme whose a()
            // returns null is left out of all three.
            for (m enzyme : commercial) {
                d.a overhang = enzyme.a();
                if (overhang == null) {
                    continue;
                }

                int pos = overhang.a();
                if (pos > 0) {
                    fiveOverhang.add(enzyme);
                } else if(pos < 0) {
                    threeOverhang.add(enzyme);
                } else if (pos == 0) {
                    bluntCutters.add(enzyme);
                }
            }

            // Create documents from the sets
            AnnotatedPluginDocument fiveOverhangDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(fiveOverhang));
            AnnotatedPluginDocument threeOverhangDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(threeOverhang));
            AnnotatedPluginDocument bluntCuttersDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(bluntCutters));

            // The export order sets the order of documents in the file: commercial prototypes
            // first, then all enzymes, then the three overhang sets.
            final AnnotatedPluginDocument[] sequencesToExport = new AnnotatedPluginDocument[]{commercialDoc, allDoc, fiveOverhangDoc, threeOverhangDoc, bluntCuttersDoc};
            File enzymesFile = new File(outputDir+File.separator+"enzymes_to_load_at_startup.geneious");
            //we export into a temp file first and then rename it to the real file,
            //so that no half-written file is left behind
            File tempFile =new File(outputDir+File.separator+"temp_"+"enzymes_to_load_at_startup.geneious");
            PluginUtilities.exportDocuments(tempFile, sequencesToExport);
            enzymesFile.delete();
            // The old file is deleted before the rename, and only then does the newly written file
            // take its name.
            tempFile.renameTo(enzymesFile);
            return true;

        } catch (IOException ioe) {
            CloningLog.warning("Couldn't update / export enzymes. Did user change data location or interrupt the download? \nMessage was: " + ioe.getMessage());
            ioe.printStackTrace();
        } catch (ImportException ie) {
            CloningLog.warning("Couldn't load enzymes. Is something wrong with the file? \nMessage was: " + ie.getMessage());
            ie.printStackTrace();
        } catch (RuntimeDocumentOperationException rdoe) {
            CloningLog.warning("Couldn't export enzymes. \nMessage was: " + rdoe.getMessage());
            rdoe.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the enzymes in withrefmFile that the matcher accepts. The matcher builds an m from
     * each name and recognition site and keeps it only if the prototype set contains it. A
     * DocumentOperationException while building drops that enzyme rather than failing the whole
     * load.
     */
    private static EnzymeSet loadCommercialEnzymes(File withrefmFile, File protoFile) throws ImportException, IOException {
        // the proto file is used to only select enzymes that are among the prototypes
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", protoImporter.a(protoFile));
        FilteredEnzymeImporter enzymeImporter = new FilteredEnzymeImporter(new FilteredEnzymeImporter.EnzymeMatcher() {
            @Override
            public boolean matches(String enzymeName, String recognitionSite) {
                try {
                    m newEnzyme = m.a(enzymeName, recognitionSite, true);
                    return prototypes.contains(newEnzyme);
                } catch (DocumentOperationException de) {
                    return false;
                }
            }
        });
        return new EnzymeSet("commercially available enzymes", enzymeImporter.a(withrefmFile));
    }
}
