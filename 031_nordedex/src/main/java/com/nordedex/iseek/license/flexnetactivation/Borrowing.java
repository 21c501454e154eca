/*
 * Lets the user borrow a license from an encrypted borrow file or return a borrowed license.
 * borrowLicense asks for a file named borrow.txt, releases the FlexNet server license, and
 * decrypts the file. It parses the user, expiry and value lines, activates the borrowed license
 * with the expiry and value, and then checks out a local license of the Borrowed type. Once a
 * progress frame is shown, a finally block completes it. Failures are reported by a dialog and a
 * false return instead of being thrown.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.crypto.CryptoException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDecryptor;
import com.nordedex.iseek.license.LicenseProvider;
import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Borrowing {

    /**
     * Returns whatever Activation.releaseBorrowedLicense reports, while an indeterminate progress
     * frame is shown; the finally block closes the frame even if the release throws.
     */
    public static boolean returnBorrowedLicense() {
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license");
        progressFrame.setProgress(0);
        progressFrame.setIndeterminateProgress();

        try {
            if (Activation.releaseBorrowedLicense()) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            progressFrame.setComplete();
        }
    }

    public static boolean borrowLicense()  {
        // Set only after activateBorrowed succeeds, and used to pick the failure dialog's icon: an
        // error icon once the borrow data was accepted, an information icon for earlier failures
        // such as the wrong user or an unreadable file.
        boolean gotBorrowInfo = false;
        
        File borrowFile = chooseBorrowFile();

        // A cancelled chooser gives null and returns false before any progress frame or dialog
        // appears.
        if(borrowFile == null) {
            return false;
        }

        ProgressFrame progressFrame = new ProgressFrame("Borrowing License", "Borrowing license");

        try {
            progressFrame.setProgress(0);
            progressFrame.setIndeterminateProgress();

            // This runs before the file is read, so it happens even when the file later proves
            // invalid.
            GeneiousLicenseImplementation.releaseFlexNetServerLicense();

            BorrowData borrowData = readBorrowData(borrowFile);

            // A false result returns without any dialog from this method.
            if(!Activation.activateBorrowed(borrowData.expiry, borrowData.value)) {
                return false;
            }
            gotBorrowInfo = true;

            if (GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(LicenseProvider.Type.Borrowed)) {
                Dialogs.showMessageDialog("You are now using the borrowed license", "License Borrowed", null, Dialogs.DialogIcon.INFORMATION);
                return true;
            } else {
                // Thrown so the catch below shows the same dialog as other failures, here with the
                // error icon because gotBorrowInfo is already true.
                throw new InvalidLicenseException("Could not check out license");
            }
        } catch (InvalidLicenseException e) {
            Dialogs.showMessageDialog("Could not borrow license.  Reason: " + e.getMessage(), "Could not Borrow License",  null, gotBorrowInfo ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION);
            return false;
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * The filter accepts only files named exactly borrow.txt, matched case-sensitively.
     */
    private static File chooseBorrowFile() {
        return FileChooser.chooseFile("Select Borrow File", new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return "borrow.txt".equals(name);
            }
        }, 0);
    }

    /**
     * The decrypted text must hold newline-separated key=value lines in the order user, expiry,
     * value; only the text after '=' is used, and the keys themselves are not checked. A user of
     * "null" admits anyone, otherwise it must equal the user.name system property.
     */
    private static BorrowData readBorrowData(File borrowFile) throws InvalidLicenseException {
        try {
            String encrypted = FileUtilities.getTextFromFile(borrowFile);
            String decrypted = decryptBorrowFile(encrypted);

            String[] lines = decrypted.split("\n");

            String user = afterEquals(lines[0]);
            if(!"null".equals(user) && !System.getProperty("user.name").equals(user)) {
                throw new InvalidLicenseException("This borrow file is not authorised for this user");
            }

            String expiry = afterEquals(lines[1]);
            String value = afterEquals(lines[2]);
            return new BorrowData(expiry, value);

        } catch (IOException ex) {
            // Read failures are wrapped so callers only deal with InvalidLicenseException.
            throw new InvalidLicenseException(ex);
        }
    }

    /**
     * Splits at the first '=', so "a=b=c" gives "b=c" and "user=null" gives "null"; a line without
     * '=' raises InvalidLicenseException naming the line.
     */
    private static String afterEquals(String line) throws InvalidLicenseException {
        if(!line.contains("=")) throw new InvalidLicenseException("Invalid pair: " + line);

        return line.substring(line.indexOf("=") + 1);
    }

    private static String decryptBorrowFile(String encrypted) throws InvalidLicenseException {
        BigInteger key = new BigInteger("0db498b208286e946d7791ded3baa80b92159802bf811ed089ffd55462f16c22a3e8875ce07128843c0fb98e6d15bab17a83b87f6f46883cd26a6910cc8a3ed15", 16);

        try {
            return new LicenseDecryptor(key).decrypt(encrypted);
        } catch (CryptoException e) {
            // Any CryptoException becomes one generic message, and the original cause is not
            // attached.
            throw new InvalidLicenseException("Could not read borrow file");
        }
    }

    /**
     * Carries the two strings handed to Activation.activateBorrowed; an expiry of the literal text
     * "null" is replaced by a date one day ahead.
     */
    private static class BorrowData {
        final String expiry;
        final String value;

        public BorrowData(String expiry, String value) {
            if("null".equals(expiry)) {
                expiry = defaultExpiry();
            }
            this.expiry = expiry;
            this.value = value;
        }

        /**
         * Called when the "expiry" field of the license is "null".  Returns a default expiry time of 1 day from now
         *
         * @return Time and date a day from now
         */
        private static String defaultExpiry() {
            Calendar defaultExpiry = new GregorianCalendar();
            defaultExpiry.add(Calendar.DAY_OF_YEAR, 1);
            // Calendar.add rolls over into the next month or year as needed, and the English
            // locale keeps the month abbreviation in English whatever the default locale is.
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(defaultExpiry.getTime());
        }
    }
}
