/*
 * Refreshes the local enzyme-set file from REBASE when the stored last-fetch time is at least 31
 * days old. updateEnzymes checks that time in user preferences, downloads the msbuffmin file and
 * then calls exportEnzymeSets. That method imports the withrefm and proto listings, builds five
 * enzyme sets and writes them as one document file in the data directory. The fetch time is stored
 * only after a successful export, so any failure leads to a retry on a later call.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.importers.RecordImporter;
import com.nordedex.utilities.DownloadUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

import unnamed.PluginLog;
import unnamed.ServiceUrls;

/**
 * Updates the enzyme sets from rebase once a month.
 */
public final class RebaseEnzymeLoader {
    /**
     * Service addresses are resolved once, when the class loads; the msbuffmin entry is kept as
     * text and turned into a URL at download time.
     */
    private static final URL WITHREFM_URL = ServiceUrls.getInstance().getUrl("REBASE_WITHREFM");
    private static final URL PROTO_URL = ServiceUrls.getInstance().getUrl("REBASE_PROTO");
    private static final String msbuffminUrlKey = ServiceUrls.getInstance().getUrlText("REBASE_MSBUFFMIN");
    private static final File msbuffminFile = new File(Enzyme.DATA_DIRECTORY, "msbuffmin.out");
    /**
     * The withrefm importer built with no filter marks every enzyme as not commercially available.
     */
    private static final RecordImporter<Enzyme> withrefmImporter = new WithrefmImporter();
    private static final RecordImporter<Enzyme> protoImporter = new ProtoImporter();

    /**
     * Checks if enough time has passed and updates the file with enzymes if necessary
     */
    public static void updateEnzymes() {
        Preferences prefs = Preferences.userNodeForPackage(RebaseEnzymeLoader.class);
        long lastFetchTime = prefs.getLong("lastFetchTime", 0);
        // Times are in seconds. The interval is 31 days, or 2,678,400 seconds, and a missing
        // preference reads as 0, so the first call always updates.
        long currentTime = System.currentTimeMillis() / 1000;
        long updateInvervalInSeconds = TIME_BETWEEN_UPDATES * 24 * 60 * 60;
        long remaining = lastFetchTime + updateInvervalInSeconds - currentTime;
        PluginLog.debug("time until next updateEnzymes=" + remaining + " seconds (" + remaining / 24 /60/60 + " days)");
        // A positive remainder means the last fetch is recent enough.
        if (remaining > 0) return;
        PluginLog.info("Downloading new enzyme sets from rebase now...");
        // Created before downloading, because the msbuffmin file and the exported sets are written
        // there.
        Enzyme.DATA_DIRECTORY.mkdirs();

        try {
            URL url = DownloadUtilities.toUrl(msbuffminUrlKey);
            URLConnection urlConnection = url.openConnection();
            DownloadUtilities.download(ProgressListener.EMPTY, msbuffminFile, urlConnection, "Downloading methylation info from Rebase");
        } catch (IOException e) {
            // The failure is recognised by its text, so a missing host is only logged at debug
            // level; in either case the method returns before the export and leaves the fetch time
            // unchanged.
            if (e.toString().contains("UnknownHostException")) {
                PluginLog.debug("No internet connection, trying again next startup. " +
                        "Using previous enzyme files until then.");
            } else {
                e.printStackTrace();
            }
            return;
        }

        if (exportEnzymeSets(Enzyme.DATA_DIRECTORY)) {
            lastFetchTime = currentTime;
            GregorianCalendar cal = new GregorianCalendar();
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Back-dates the stored time to the 2nd of the month, which keeps the next due date
            // near that day; for example, on the 10th it subtracts 8 days, so the next update is
            // due 23 days later, around the 2nd of the next month.
            if (dayOfMonth > 2) {
                lastFetchTime -= (dayOfMonth - 2) * 24 * 60 * 60;
            }
            prefs.putLong("lastFetchTime", lastFetchTime);
        }
    }

    // updates once a month
    private static final int TIME_BETWEEN_UPDATES = 31;

    /**
     * Returns true only when both REBASE listings were imported and the export call completed;
     * import and I/O failures are logged and give false.
     */
    public static boolean exportEnzymeSets(File dataDirectory) {
        try {
            // load enzymes from rebase
            File tmpEnzymeFile = File.createTempFile("withrefm", "");
            EnzymeSet allEnzymes = new EnzymeSet("all enzymes", withrefmImporter.importUrl(WITHREFM_URL));
            AnnotatedPluginDocument allEnzymesDoc =
                    DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(allEnzymes));
            // The commercially available subset is written to a temporary REBASE file so that
            // loadEnzymeSet can read it back and flag the enzymes that match a prototype.
            EnzymeSet commerciallyAvailable = allEnzymes.getCommerciallyAvailable();
            commerciallyAvailable.exportAsRebase(tmpEnzymeFile);
            EnzymeSet protoSet = loadEnzymeSet(tmpEnzymeFile, PROTO_URL);
            //noinspection ResultOfMethodCallIgnored
            tmpEnzymeFile.delete();
            AnnotatedPluginDocument protoEnzymesDoc =
                    DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(protoSet));

            EnzymeSet fivePrime = new EnzymeSet("5' overhang (commercially available)");
            EnzymeSet threePrime = new EnzymeSet("3' overhang (commercially available)");
            EnzymeSet blunt = new EnzymeSet("blunt cutters (commercially available)");

            // Sorted by overhang direction: positive goes to 5', negative to 3' and zero to blunt;
            // enzymes without an overhang go into none of the three.
            for (Enzyme enzyme : commerciallyAvailable) {
                CutPosition.Overhang overhang = enzyme.getOverhang();
                if (overhang == null) {
                    continue;
                }
                int direction = overhang.getDirection();
                if (direction > 0) fivePrime.add(enzyme);
                else if (direction < 0) threePrime.add(enzyme);
                else if (direction == 0) blunt.add(enzyme);
            }

            AnnotatedPluginDocument fivePrimeEnzymesDoc =
                    DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(fivePrime));
            AnnotatedPluginDocument threePrimeEnzymesDoc =
                    DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(threePrime));
            AnnotatedPluginDocument bluntEnzymesDoc =
                    DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(blunt));


            // export to geneious
            File outName = new File(dataDirectory + File.separator + "enzymes_to_load_at_startup.geneious");
            // The export goes to a temp_ file first and is then renamed over the final name, so an
            // export that throws does so before the existing file is deleted.
            File out = new File(dataDirectory + File.separator + "temp_" + "enzymes_to_load_at_startup.geneious");
            PluginUtilities.exportDocuments(out, new AnnotatedPluginDocument[]{
            			protoEnzymesDoc,
            			allEnzymesDoc,
            			fivePrimeEnzymesDoc,
            			threePrimeEnzymesDoc,
            			bluntEnzymesDoc
            });

            //noinspection ResultOfMethodCallIgnored
            outName.delete();
            //noinspection ResultOfMethodCallIgnored
            out.renameTo(outName);
            return true;
        } catch (IOException ioe) {
            PluginLog.warning("Couldn't update / export enzymes. " +
                    "Did user change data location or interrupt the download or so?");
            ioe.printStackTrace();
        } catch (ImportException e) {
            PluginLog.warning("Couldn't load enzymes. " +
                    "Is something wrong with the file? " +
                    "Ignoring this for now, might be fixed with next update.");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every enzyme in rebaseFile is returned; the filter only sets the commercially available
     * flag, which is true when an Enzyme rebuilt from the name and site is in the prototype set
     * and false when it cannot be built.
     */
    public static EnzymeSet loadEnzymeSet(File rebaseFile, URL protoUrl) throws ImportException, IOException {
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", protoImporter.importUrl(protoUrl));
        WithrefmImporter withrefmLoader =
                new WithrefmImporter(new WithrefmImporter.EnzymeFilter() {
                    @Override
                    public boolean accepts(String name, String recognitionSequence) {
                        try {
                            return prototypes.contains(Enzyme.fromRebaseLine(name, recognitionSequence, true));
                        } catch (DocumentOperationException e) {
                            return false;
                        }
                    }
                });
        return new EnzymeSet("commercially available enzymes", withrefmLoader.importFile(rebaseFile));
    }
}
