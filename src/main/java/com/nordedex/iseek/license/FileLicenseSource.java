/*
 * Keeps a licence in a UTF-8 text file named user.license, located through DataLocation. Line one
 * holds the encoded licence. Line two holds the licence record: encoded flags, the marker "C:" and
 * the encoded features. storeLicense replaces only line one and writeLicenseRecord only line two;
 * each reads the current lines first, so the other line survives. readLicense decodes both lines.
 * All three are synchronized on the single instance, so their read-modify-write steps do not
 * interleave within this process.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the user's licence in a file in the data directory. The first line is the licence, the
 * second the licence record (flags and features), in the formats of {@link LicenseSource}.
 */
final class FileLicenseSource extends LicenseSource {
    private static final String FILE_NAME = "user.license";
    private static final FileLicenseSource INSTANCE = new FileLicenseSource();

    private FileLicenseSource() {
    }

    static LicenseSource getInstance() {
        return INSTANCE;
    }

    private static File getFile() {
        return DataLocation.getFile(FILE_NAME);
    }

    @Override
    synchronized void storeLicense(LicenseState license) {
        List<String> lines = readLines();
        String licenseLine = encodeLicense(license.getLicense());
        if (lines.isEmpty()) {
            lines.add(licenseLine);
        } else {
            lines.set(0, licenseLine);
        }
        writeLines(lines);
    }

    @Override
    synchronized void writeLicenseRecord(LicenseState license) {
        List<String> lines = readLines();
        // With no licence line yet, one is written from the state so that the record lands on line
        // two.
        if (lines.isEmpty()) {
            lines.add(encodeLicense(license.getLicense()));
        }
        String record = encodeFlags(license) + "C:" + encodeFeatures(license.getFeatures());
        if (lines.size() < 2) {
            lines.add(record);
        } else {
            lines.set(1, record);
        }
        writeLines(lines);
    }

    @Override
    synchronized LicenseState readLicense() throws LicenseLoadException {
        File file = getFile();
        // A missing file means no stored licence and returns null instead of throwing.
        if (!file.isFile()) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty() || lines.get(0).isEmpty()) {
                return null;
            }
            LicenseInformation license = decodeLicense(lines.get(0));
            if (lines.size() < 2 || lines.get(1).isEmpty()) {
                // no record yet: valid, with no features
                return new LicenseState(true, new LicenseFeatures(), license, Collections.singletonList("-"));
            }
            String record = lines.get(1);
            // The flags are the text before findFlagsEnd, and the features follow the separator
            // that findFeaturesSeparator finds.
            LicenseFlags flags = decodeFlags(record.substring(0, findFlagsEnd(record)));
            List<String> features = decodeFeatures(record.substring(findFeaturesSeparator(record) + 1));
            return new LicenseState(flags.valid, flags.licenseFeatures, license, features);
        } catch (IOException | InvalidLicenseException e) {
            throw new LicenseLoadException();
        }
    }

    private static List<String> readLines() {
        File file = getFile();
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        try {
            return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    private static void writeLines(List<String> lines) {
        try {
            // Lines are joined with "\n" and end with a newline.
            FileUtilities.writeTextToFile(getFile(), String.join("\n", lines) + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Could not store the license in " + getFile() + ": " + e.getMessage(), e);
        }
    }
}
