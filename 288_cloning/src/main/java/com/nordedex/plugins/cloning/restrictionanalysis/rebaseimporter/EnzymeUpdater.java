/*
 * Refreshes the locally stored restriction enzyme sets from REBASE, at most once per 31-day
 * period. updateEnzymes checks a timestamp kept in user preferences. It downloads the methylation
 * file into the enzyme directory and the withrefm and proto files into temporary files, then hands
 * the two temporary files to exportEnzymeSets. That method parses withrefm, derives the
 * commercially available subset, splits it by overhang type and writes five enzyme set documents
 * into a single file that is then moved into place. The timestamp advances only when that export
 * succeeds, so a cancellation, download failure or parse error leads to a retry on a later call.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.resources.UrlRegistry;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.importers.CloningHelper;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

public final class EnzymeUpdater {
    /**
     * Each endpoint is looked up once from its registry key when the class is initialised; the
     * fields are final, so later calls reuse the same URLs.
     */
    private static final URL withrefmUrl = UrlRegistry.getInstance().getUrl("REBASE_WITHREFM");
    private static final URL protoUrl = UrlRegistry.getInstance().getUrl("REBASE_PROTO");
    private static final URL msbuffminUrl = UrlRegistry.getInstance().getUrl("REBASE_MSBUFFMIN");

    public static void updateEnzymes(final ProgressListener p) {
        Preferences preferences = Preferences.userNodeForPackage(EnzymeUpdater.class);
        // The value is in seconds since the epoch. A missing key yields 0, so the first call on a
        // machine finds the fetch long overdue.
        long lastFetchTime = preferences.getLong("lastFetchTime", 0);
        final long currentTime = System.currentTimeMillis() / 1000;
        long frequency = 86400 * 31; //Check for updates every thirty one days
        // A positive value means the period has not yet elapsed. Example: a fetch 1,000,000 s ago
        // gives 2,678,400 - 1,000,000 = 1,678,400 s, about 19 days, so the method returns early.
        long timeUntilNextFetch = frequency + lastFetchTime - currentTime;

        // The day figure uses integer division, so it is truncated toward zero, and it is negative
        // once the fetch is overdue.
        Log.debug("time until next updateEnzymes=" + timeUntilNextFetch + " seconds (" + timeUntilNextFetch / 24 / 60 / 60 + " days)");

        if (timeUntilNextFetch > 0) {
            return;
        } // Too soon to download the updates from REBASE's website again.
        Log.info("Downloading new enzyme sets from rebase now...");

        // The directory must exist before msbuffmin.out is written straight into it. Unlike the
        // other two downloads, that file keeps a fixed name and is not deleted afterwards.
        RestrictionEnzyme.getEnzymeDirectory().mkdirs();
        File withrefm;
        File proto;

        try {
            //Download methylation details.
            Utils.download(p, new File(RestrictionEnzyme.getEnzymeDirectory(), "msbuffmin.out"), msbuffminUrl.openConnection(), "Downloading methylation info from Rebase");
            // Cancellation is checked after each download. Returning leaves lastFetchTime
            // unchanged, so the update is retried on a later call.
            if (p.isCanceled()) {
                Log.debug("rebase download cancelled");
                return;
            }

            withrefm = downloadFile(withrefmUrl, "withrefmRaw", "Downloading commercially available enzymes from Rebase", p);
            // A null result means the user cancelled during this download.
            if (withrefm == null) return;

            proto = downloadFile(protoUrl, "protoRaw", "Downloading commercially available prototypes from Rebase", p);
            if (proto == null) return;
        } catch (IOException e) {
            // A missing connection is detected only by the exception's string form naming
            // UnknownHostException. In either branch the timestamp is untouched, so the existing
            // enzyme files stay in use.
            if(e.toString().contains("UnknownHostException")) {
                Log.debug("No internet connection, trying again next startup. Using previous enzyme files until then.");
            }else{
                e.printStackTrace();
            }
            return;
        }

        if (exportEnzymeSets(withrefm, proto, RestrictionEnzyme.getEnzymeDirectory()))   {
            //We only update the lastFetchTime on success.
            long thisWeeksTuesday = currentTime;
            // The stored time is moved back to the 2nd of the current month, keeping the current
            // time of day, so the next fetch falls due 31 days after that date. Example: on the
            // 10th, 8 × 86,400 = 691,200 s are subtracted; on the 1st or 2nd the current time is
            // stored unchanged.
            int todaysDay = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
            if (todaysDay > 2) {
				thisWeeksTuesday -= (todaysDay -2) * 24 * 60 * 60; // Set back to the 2nd of the month
            }
            preferences.putLong("lastFetchTime", thisWeeksTuesday);
        }
        // The temporary downloads are removed whether or not the export succeeded.
        withrefm.delete();
        proto.delete();
    }

    /**
     * Returns the filled temporary file, or null if the listener was cancelled. IOException from
     * opening or reading the connection propagates to updateEnzymes.
     */
    private static File downloadFile(URL url, String prefix, String message, ProgressListener p) throws IOException {
        File tempFile = FileUtilities.createTempFile(prefix, true);
        Utils.download(p, tempFile, url.openConnection(), message);
        if (p.isCanceled()) {
            Log.debug("rebase download cancelled");
            return null;
        }
        return tempFile;
    }

    /**
     * Both parsers are shared across calls. protoParser is used only by
     * filterCommerciallyAvailable.
     */
    private static final CloningHelper<RestrictionEnzyme> withrefmParser = new WithrefmEnzymeParser();
    private static final CloningHelper<RestrictionEnzyme> protoParser = new ProtoEnzymeParser();

    /**
     * Returns true only after the export file has been written and renamed. IO, import and
     * document-export failures are logged and give false.
     */
    private static boolean exportEnzymeSets(File withrefm, File proto, File dataDirectory) {
        try {
            File withrefmTemp = FileUtilities.createTempFile("withrefm", true);

            EnzymeSet all = new EnzymeSet("all enzymes", withrefmParser.parseFile(withrefm));
            AnnotatedPluginDocument allDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(all));

            EnzymeSet comm = all.getCommerciallyAvailable();

            // The commercial subset is written back in REBASE format and parsed again, so each
            // enzyme is rebuilt with its commercial flag taken from the prototype filter. The
            // temporary file is deleted straight after.
            comm.exportAsRebase(withrefmTemp);

            EnzymeSet proper = filterCommerciallyAvailable(withrefmTemp, proto);
            withrefmTemp.delete();
            AnnotatedPluginDocument properDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(proper));

            EnzymeSet fiveOh = new EnzymeSet("5' overhang (commercially available)");
            EnzymeSet threeOh = new EnzymeSet("3' overhang (commercially available)");
            EnzymeSet blunt = new EnzymeSet("blunt cutters (commercially available)");

            // Sets are chosen by the sign of the overhang length: a positive value goes to the 5'
            // set, a negative one to the 3' set and zero to blunt. Enzymes with no overhang land
            // in none of the three sets. Example: a length of 4 goes to fiveOh.
            for (RestrictionEnzyme e : comm) {
                CutPosition.Overhang cp = e.getOverhang();
                if (cp == null) continue;
                int diff = cp.getLength();
                if (diff > 0)    {
                    fiveOh.add(e);
                }   else if (diff < 0)   {
                    threeOh.add(e);
                }   else {
                    if (diff == 0)   {
                        blunt.add(e);
                    }
                }
            }

            AnnotatedPluginDocument fiveOhDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(fiveOh));
            AnnotatedPluginDocument threeOhDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(threeOh));
            AnnotatedPluginDocument bluntDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(blunt));

            // Writing under a temp_ name first means the startup file is deleted and replaced only
            // after all five documents have been exported. If the export throws, the previous file
            // is left in place.
            final File enzymeWildDestination = new File(dataDirectory + File.separator + "enzymes_to_load_at_startup.geneious");
            File enzymeDestination = new File(dataDirectory + File.separator + "temp_" + "enzymes_to_load_at_startup.geneious");
            PluginUtilities.exportDocuments(enzymeDestination, properDoc, allDoc, fiveOhDoc, threeOhDoc, bluntDoc);
            enzymeWildDestination.delete();
            enzymeDestination.renameTo(enzymeWildDestination);
            //Done exporting enzymes
            return true;

        } catch (IOException e)   {
            Log.error("Couldn't update / export enzymes. Did user change data location or interrupt the download? \nMessage was: " + e.getMessage());
             e.printStackTrace();
        } catch (ImportException e)   {
            Log.error("Couldn't load enzymes. Is something wrong with the file? \nMessage was: " + e.getMessage());
             e.printStackTrace();
        } catch (RuntimeDocumentOperationException e)   {
            Log.error("Couldn't export enzymes. \nMessage was: " + e.getMessage());
             e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses proto into a prototype set, then re-parses the given withrefm file with a filter that
     * accepts an enzyme when the prototype set contains one created from the same name and
     * recognition sequence. A DocumentOperationException while building that probe counts as
     * rejection.
     */
    private static EnzymeSet filterCommerciallyAvailable(File withrefm, File proto) throws ImportException, IOException {
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", protoParser.parseFile(proto));
        final WithrefmEnzymeParser ewp = new WithrefmEnzymeParser(new WithrefmEnzymeParser.EnzymeFilter() {
            public boolean accept(String name, String recognitionSequence) {
                try {
                    return prototypes.contains(RestrictionEnzyme.create(name, recognitionSequence, true));
                } catch (DocumentOperationException ignored) { return false; }
            }
        });
        return new EnzymeSet("commercially available enzymes", ewp.parseFile(withrefm));
    }

}
