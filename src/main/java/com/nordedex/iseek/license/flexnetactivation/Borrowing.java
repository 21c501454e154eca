/*
 * Lends a floating license to this machine for offline use and takes it back. borrowLicense asks
 * the user for a borrow.txt file and releases the floating server license. It then decrypts the
 * file with a fixed modulus, reads three key=value lines (user, expiry, entitlement id), asks
 * Activation to borrow, and finally checks out a local Borrowed license. returnBorrowedLicense
 * hands the borrowed license back through Activation. Both show an indeterminate progress frame
 * that is completed in a finally block.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.utilities.crypto.CryptoException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.license.FlexNetType;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseCipher;
import com.nordedex.utilities.FileUtils;

import javax.swing.JFileChooser;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon.ERROR;
import static com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon.INFORMATION;

public class Borrowing {

    /**
     * Returns true only when Activation reports the return succeeded; the finally block completes
     * the progress frame even if Activation throws.
     */
    public static boolean returnBorrowedLicense(){
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license");
        progressFrame.setProgress(0);
        progressFrame.setIndeterminateProgress();
        try{
            if(Activation.returnBorrowedLicense()){
                return true;
            }
        }finally{
            progressFrame.setComplete();
        }
        return false;
    }

    /**
     * Returns false, with no dialog, when the user cancels the file prompt or Activation refuses
     * the borrow; other failures show a dialog before returning false.
     */
    public static boolean borrowLicense(){
        File borrowFile = selectBorrowFile();
        if(borrowFile == null){
            return false;
        }
        ProgressFrame progressFrame = new ProgressFrame("Borrowing License", "Borrowing license");
        boolean borrowStarted = false;
        try{
            progressFrame.setProgress(0);
            progressFrame.setIndeterminateProgress();

            // The floating license must be released before borrowing; if none is held, the user is
            // told and nothing is borrowed.
            if(!GeneiousLicenseImplementation.releaseFlexNetServerLicense()){
                Dialogs.showMessageDialog("<html><b>You are not holding a valid floating license to borrow.</b><br><br>" +
                        "Try again when there is a floating license available to you.</html>", "Borrow Failed", null, INFORMATION);
                return false;
            }

            BorrowData data = readBorrowData(borrowFile);
            if(!Activation.borrowLicense(data.expiry, data.entitlementId)){
                return false;
            }
            // From here on Activation has accepted the borrow, so a later failure is shown with
            // the error icon rather than the information icon.
            borrowStarted = true;
            if(!GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(FlexNetType.Type.Borrowed)){
                throw new InvalidLicenseException("Could not check out license");
            }
            Dialogs.showMessageDialog("You are now using the borrowed license", "License Borrowed", null, INFORMATION);
        } catch (InvalidLicenseException e1){
            Dialogs.showMessageDialog("Could not borrow license.  Reason: " + e1.getMessage(), "Could not Borrow License", null, borrowStarted ? ERROR : INFORMATION);
            return false;
        } finally{
            progressFrame.setComplete();
        }
        return true;
    }

    private static File selectBorrowFile() {
        return FileUtils.promptForLoadFile("Select Borrow File", new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only files named exactly borrow.txt are offered.
                return "borrow.txt".equals(name);
            }
        }, JFileChooser.FILES_ONLY);
    }

    private static BorrowData readBorrowData(File borrowFile) throws InvalidLicenseException{
        String decryptedString;
        String[] lines;
        String username;
        try{
            String encryptedText = FileUtilities.getTextFromFile(borrowFile);
            decryptedString = decryptBorrowFile(encryptedText);
            lines = decryptedString.split("\n");
            username = extractPairValue(lines[0]);
            // The first line holds the user; the literal text "null" lets any user borrow,
            // otherwise it must equal the OS user.name.
            if(!"null".equals(username) && !System.getProperty("user.name").equals(username)){ //throw exception if not authorised for this user
                throw new InvalidLicenseException("This borrow file is not authorised for this user");
            }
        }catch (IOException e){
            throw new InvalidLicenseException(e);
        }
        // Line two is the expiry and line three the entitlement id, e.g. "id=ABC" gives
        // entitlementId "ABC".
        return new BorrowData(extractPairValue(lines[1]), extractPairValue(lines[2]));
    }

    private static String extractPairValue(String decryptedString) throws InvalidLicenseException{
        if(!decryptedString.contains("=")){
            throw new InvalidLicenseException("Invalid pair: "+decryptedString);
        }
        // Everything after the first '=' is kept, so "k=a=b" yields "a=b".
        return decryptedString.substring(decryptedString.indexOf("=")+1);
    }

    private static String decryptBorrowFile(String text) throws InvalidLicenseException{
        final BigInteger modulus = new BigInteger("0db498b208286e946d7791ded3baa80b92159802bf811ed089ffd55462f16c22a3e8875ce07128843c0fb98e6d15bab17a83b87f6f46883cd26a6910cc8a3ed15", 16);
        try{
            // A CryptoException becomes an InvalidLicenseException so that borrowLicense's catch
            // shows it to the user.
            return new LicenseCipher(modulus).decrypt(text);
        }catch (CryptoException ce){
            throw new InvalidLicenseException("Could not read borrow file");
        }
    }


    private static class BorrowData {
        final String expiry;
        final String entitlementId;

        public BorrowData(String expiry, String entitlementId) {
            // An expiry of the literal text "null" means no expiry was set, so one day from now is
            // used instead.
            if("null".equals(expiry)){
                expiry = defaultExpiryDate();
            }
            this.expiry = expiry;
            this.entitlementId = entitlementId;
        }

        private static String defaultExpiryDate() {
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            // English month abbreviations keep the text independent of the default locale, e.g.
            // "05-Mar-…" rather than a localized month.
            DateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            return format.format(calendar.getTime());
        }

    }

}
