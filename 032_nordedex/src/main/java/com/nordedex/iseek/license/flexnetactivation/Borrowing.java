/*
 * Lets a user borrow a floating license and return it. borrow releases the floating license
 * currently held and reads a signed borrow file naming user, expiry and entitlement. It then asks
 * Activation to borrow that entitlement and checks out the local floating license. returnBorrowed
 * hands the work to Activation and only manages the progress window.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.crypto.CryptoException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseSignatureVerifier;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Borrowing {

    public static boolean returnBorrowed() {
        final ProgressFrame progress = new ProgressFrame("Returning Borrowed License", "Returning borrowed license");
        progress.setProgress(0);
        progress.setIndeterminateProgress();
        try {
            if (Activation.returnBorrowedToServer()) {
                return true;
            }
            return false;
        } finally {
            // Closes the progress window whether the return succeeded, failed or threw.
            progress.setComplete();
        }
    }

    public static boolean borrow() {
        boolean borrowSucceeded = false;
        File borrowFile = selectBorrowFile();
        if(borrowFile == null) {
            return false;
        }
        final ProgressFrame progress = new ProgressFrame("Borrowing License", "Borrowing license");
        try {
            progress.setProgress(0);
            progress.setIndeterminateProgress();
            // The held server license is released before the borrow file is read, so an unreadable
            // or unauthorised file ends in the dialog below after that release has happened.
            if(!GeneiousLicenseImplementation.releaseFlexNetServerLicense()) {
                Dialogs.showMessageDialog("<html><b>You are not holding a valid floating license to borrow.</b><br><br>Try again when there is a floating license available to you.</html>", "Borrow Failed", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            final BorrowData borrowData = readBorrowFile(borrowFile);
            // borrowLicense shows its own failure dialog, so false is returned here without
            // another one.
            if(!Activation.borrowLicense(borrowData.expiry, borrowData.entitlementId)) {
                return false;
            }
            // From here on the borrow is recorded in trusted storage, which is why a later failure
            // is shown with an error icon rather than an information icon.
            borrowSucceeded = true;
            if(!GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(ApplicationActivationType.SERVED_FLOATING)) {
                throw new InvalidLicenseException("Could not check out license");
            }
            Dialogs.showMessageDialog("You are now using the borrowed license", "License Borrowed", null, Dialogs.DialogIcon.INFORMATION);
        } catch (InvalidLicenseException ex) {
            Dialogs.showMessageDialog("Could not borrow license.  Reason: " + ex.getMessage(), "Could not Borrow License", null, borrowSucceeded ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION);
            return false;
        } finally {
            progress.setComplete();
        }
        return true;
    }

    private static File selectBorrowFile() {
        return FileUtils.chooseFile("Select Borrow File", new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return "borrow.txt".equals(name);
            }
        }, 0);
    }

    /**
     * The decoded text must have at least three lines, in the order user, expiry, entitlement ID,
     * each as name=value. A user value of the string null allows any account; any other value must
     * equal the user.name property.
     */
    private static BorrowData readBorrowFile(File borrowFile) throws InvalidLicenseException {
        try {
            final String borrowText = FileUtilities.getTextFromFile(borrowFile);
            String decryptedText = decryptBorrowFile(borrowText);
            final String[] lines = decryptedText.split("\n");
            final String userName = parseValue(lines[0]);
            if(!"null".equals(userName) && !System.getProperty("user.name").equals(userName)) {
                throw new InvalidLicenseException("This borrow file is not authorised for this user");
            }
            final String expiry = parseValue(lines[1]);
            final String entitlementId = parseValue(lines[2]);
            return new BorrowData(expiry, entitlementId);
        } catch (IOException e) {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * Returns everything after the first equals sign, so expiry=a=b gives a=b and key= gives an
     * empty string.
     */
    private static String parseValue(String input) throws InvalidLicenseException {
        if(!input.contains("=")) {
            throw new InvalidLicenseException("Invalid pair: " + input);
        }
        return input.substring(input.indexOf("=") + 1);
    }

    /**
     * Decodes the signed file text with a verifier built on a fixed modulus; any decoding failure
     * becomes a plain could-not-read error without the original cause.
     */
    private static String decryptBorrowFile(String invalidBorrowText) throws InvalidLicenseException {
        final BigInteger modulus = new BigInteger("0db498b208286e946d7791ded3baa80b92159802bf811ed089ffd55462f16c22a3e8875ce07128843c0fb98e6d15bab17a83b87f6f46883cd26a6910cc8a3ed15", 16);
        LicenseSignatureVerifier verifier = new LicenseSignatureVerifier(modulus);
        try {
            return verifier.decodeString(invalidBorrowText);
        } catch (CryptoException e) {
            throw new InvalidLicenseException("Could not read borrow file");
        }
    }

    private static class BorrowData {
        final String expiry;
        final String entitlementId;

        public BorrowData(String expiry, String entitlementId) {
            // An expiry of the string null is replaced by the date one day from now, formatted as
            // a two-digit day, an English three-letter month and a four-digit year.
            if("null".equals(expiry)) {
                expiry = defaultExpiryDate();
            }
            this.expiry = expiry;
            this.entitlementId = entitlementId;
        }
        private static String defaultExpiryDate() {
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(calendar.getTime());
        }
    }

}
