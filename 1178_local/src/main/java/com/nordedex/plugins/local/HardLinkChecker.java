/*
 * Writes a test file in the data directory, hard-links it to a second file and checks that the
 * link behaves as expected. The constructor runs every check, and callers then read two results: a
 * failure message when basic file operations break, and a flag that turns off hard-link use. Link
 * problems only clear the flag, while file-system errors also set the message.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Checks whether the current system configuration supports hard links and if they are working correctly
 *
 */
public class HardLinkChecker {
    /**
     * Starts true and is cleared when the system can't create a link or a link misbehaves; the
     * test loop stops once it is cleared.
     */
    private boolean hardLinksEnabled = true;
    /**
     * Non-null only when deleting, writing or sizing a plain test file fails, which the plugin
     * treats as fatal.
     */
    private String failureMessage = null;

    public boolean isHardLinksEnabled() {
        return hardLinksEnabled;
    }
    public String getFailureMessage() {
        return failureMessage;
    }

    public HardLinkChecker(File dataDirectory) {
        long time = Log.startTimer();
        // Runs up to ten rounds and stops early at the first disabled-link result or failure. Each
        // round pairs file i with file (i + 5) % 10, so round 0 uses files 0 and 5 and round 7
        // uses files 7 and 2.
        for (int i = 0; i < 10 && hardLinksEnabled && failureMessage == null; i++) {
            int otherNumber = (i + 5) % 10;
            final int factor;
            // Rounds 2, 5 and 8 repeat the pattern 20000 times instead of 1000, so a few rounds
            // also test larger files.
            if(i%3 == 2) {
                factor = 20000;
            } else {
                factor = 1000;
            }
            testHardLinkPair(dataDirectory, i, otherNumber, factor);
        }
        Log.logTimeTaken(time, 0, "testFileSystemWorksCorrectly");
    }

    private void testHardLinkPair(File dataDirectory,
            int listNumber1,
            int listNumber2,
            int repeatsFactor){
        File file1 = new File(dataDirectory, "testHardLinks" +listNumber1+ ".txt");
        File file2 = new File(dataDirectory, "testHardLinks" +listNumber2+ ".txt");

        String failureMessagePrefix = "The file system doesn't work correctly. Geneious can't continue. ";

        String randomData = CharSequenceUtilities.repeatedCharSequence("GATTACA", repeatsFactor).toString();
        try {
            // Clears leftovers from an earlier run first, because linking needs the destination to
            // be absent and the size check needs fresh contents.
            file1.delete();
            if(file1.exists()) {
                failureMessage = failureMessagePrefix + "Can't delete file " + file1;
                return;
            }
            file2.delete();
            if(file2.exists()) {
                failureMessage = failureMessagePrefix + "Can't delete file " + file2;
                return;
            }

            // Write the test file
            FileUtilities.writeTextToFile(file1, randomData);
            if(!file1.exists()) {
                failureMessage = failureMessagePrefix + "Wrote data to file successfully and the file system says it doesn't exist! File was " + file1;
                return;
            }
            // Catches writes that were cut short or recoded; the message records file.encoding
            // because a charset change would alter the byte count.
            if (file1.length() != randomData.length()) {
                failureMessage = failureMessagePrefix + "File size is incorrect for " + file1 + " Got size=" + file1.length() + " but expected " + randomData.length() + ". File encoding was " + System.getProperty("file.encoding");
                return;
            }
        } catch (IOException e) {
            failureMessage = failureMessagePrefix + e.getMessage();
            return;
        }

        if (FileUtilities.createHardLink(file1, file2)) {
            String failureDetails = checkLinkedContents(file1, file2, randomData);
            if (failureDetails != null) {
                reportAndDisableHardLinks(failureDetails + " (files are " + file1 + " and " + file2 + ")");
            }
        } else {
            hardLinksEnabled = false;
            Log.warning("File system doesn't support hard links. Too bad, performance won't be great with big data sets :-(");
        }
        // file1 may already be gone, because checkLinkedContents deletes it on its success path.
        file1.delete();
        file2.delete();
    }

    /**
     * Returns null when the link works and a description otherwise. It checks sizes, deletes the
     * original and then checks that the link still holds the full text.
     */
    private String checkLinkedContents(File file1, File file2, String regularData) {
        if (!file2.exists()) {
            return "Created a hard link between 2 files, but destination doesn't exist!";
        }
        if (file1.length() != regularData.length()) {
            return "Created a hard link between 2 files, but the original file changed in size to " + file1.length() + "!";
        }
        if (file1.length() != file2.length()) {
            return "Created a hard link between 2 files, but original size is " + file1.length() + " and new file has length " + file2.length() + "!";
        }
        FileUtilities.deleteFileOrDirectory(file1, FileUtilities.RetryPolicy.Now);
        if (file1.exists()) {
            return "Failed to delete " + file1.getName() + " after hard linking to it!";
        }

        // With a real hard link, deleting one name leaves the shared data reachable through the
        // other.
        if (!file2.exists()) {
            return "Created a link from " + file1.getName() + " to " + file2.getName() + " then deleted " + file1.getName() + " and the file system incorrectly deleted " + file2.getName() + " too!";
        }
        if (file2.length() != regularData.length()) {
            return "Created a link from " + file1.getName() + " to " + file2.getName() + " then deleted " + file1.getName() + " and now " + file2.getName() + " has length " + file2.length() + "!";
        }
        try {
            String result = FileUtilities.getTextFromFile(file2);
            if (result.equals(regularData)) {
                return null;
            } else {
                return "Created hard link, but failed to read correct text back from destination. Got length " + result.length() + " expected " + regularData.length();
            }
        } catch (IOException e) {
            return "Created hard link, but failed to read text from result: " + e.getMessage();
        }
    }

    private void reportAndDisableHardLinks(String failureDetails){
        hardLinksEnabled = false;
        String message = "Your file system appears to be behaving incorrectly when managing file hard links which could cause data loss. " +
                "So Geneious won't use hard links for now which will hurt performance but should prevent data loss.\n" +
                "\nDetails: "+failureDetails;

        Log.warning(message);

        // Records the result as a system property so that other code can read it without a
        // reference to this checker.
        System.setProperty("hardLinksDisabled", "true");
        // Outside release builds, and only with assertions enabled, a bad link fails loudly
        // instead of being logged and skipped.
        if (!com.nordedex.geneious.common.ApplicationInfo.isReleaseBuild() && !assertionsOff) {
            throw new AssertionError(failureDetails);
        }
    }
    private static final boolean assertionsOff = !HardLinkChecker.class.desiredAssertionStatus();
}
