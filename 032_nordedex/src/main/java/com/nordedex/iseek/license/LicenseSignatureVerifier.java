/*
 * Turns a three-part license string into verified plaintext. The Base64-decoded parts are a
 * symmetric-cipher message, a symmetric key encrypted with RSA, and an RSA signature.
 * decodeAndVerify RSA-decrypts the key with the configured public key and decrypts the message
 * with it. It then checks the signature against that plaintext and returns the bytes, and
 * decodeString turns those bytes into UTF-8 text. The factory methods choose which modulus to use,
 * and each instance keeps only the public key spec built from it.
 */
package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoConstants;
import com.nordedex.utilities.crypto.CryptoException;
import com.nordedex.utilities.crypto.Rsa;
import com.nordedex.crypto.SymmetricCipher;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Pattern;

/**
 * Decodes and verifies signed license strings.
 */
public class LicenseSignatureVerifier {
    /**
     * Built once in the constructor and used for both key decryption and signature verification,
     * so one modulus governs both steps.
     */
    private final RSAPublicKeySpec publicKeySpec;


    public static LicenseSignatureVerifier createDefault() {
        final BigInteger MODULUS_BI = new BigInteger("7499818207104552349531534776670830436122370738177854128635676456992042692982526480414285227752452831735793623358661453144920846951388487033857522925322433");
        return new LicenseSignatureVerifier(MODULUS_BI);
    }

    /**
     * The boolean alone selects between two fixed moduli; nothing else differs between the
     * resulting verifiers.
     */
    public static LicenseSignatureVerifier createForKeySet(boolean isDevelopment) {
        if (isDevelopment) {
            return new LicenseSignatureVerifier(new BigInteger(
                "17756499144151244694830945900262421741492679688220304732886783850336305857971001577175791444551559122666711758848474597654143355742533371905983306466022869365202618219434838438813198868374314747733864459255938835196142127988330055184847491060247159248929362466789596620746077128275208192540010790793855907674740657921929169174258414741198081040520591158923597173504069784875361466614574819888774446321094649517073353571467028233106056468946875854537462460620951828105918171780714799320457526221923341538067896486940054984990494885990543492839948655141172352076062371953736333512581463098431327390908002647036137837929"));
        } else {
            return new LicenseSignatureVerifier(new BigInteger(
                "20667327321909369373665557481568112868011437087116584255557477307120081024531041052226706239003335588427815124440110126364079611547675243318059213300610703676025171265825339261718872828647756241591988031390110050105729569420166808318149882386900217773799528326162147943439506624244250493880960187575898393623955750054468024318514225591158918053391093041338602115201849413810932568117656403624588843095920836594173323607633637140855857044731650495368902144217755801292001268689561512888579896137528621573446911307740805650109914773770056664361833557597550655719893543572845440710452747481070281283038188807642358699379"));
        }
    }

    public LicenseSignatureVerifier(BigInteger modulus) {
        // Every modulus is paired with this same public exponent.
        final BigInteger PUBLICK_KEY_EXPONENT_BI = new BigInteger("65537");
        publicKeySpec = new RSAPublicKeySpec(modulus, PUBLICK_KEY_EXPONENT_BI);
    }


    /**
     * Perform signature verification on signature component and return license component.
     *
     * @param licenseString full license string
     * @return the verified license component as a UTF-8 string.
     */
    public String decodeString(String licenseString) throws CryptoException {
        // Any decryption or signature failure surfaces as a CryptoException from decodeAndVerify
        // before any UTF-8 conversion happens.
        byte[] cleartextBytes = decodeAndVerify(licenseString);
        String clearTextString;
        try {
            clearTextString = new String(cleartextBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
        return clearTextString;
    }

    /**
     * @param licenseString the whole license key string
     * @return byte[] of the decrypted and verified string.
     */
    public byte[] decodeAndVerify(String licenseString) throws CryptoException {
        // The separator is quoted so it is matched literally rather than as a regex. String.split
        // drops trailing empty parts, so "a|b|" (taking "|" as the separator) yields two
        // components and is rejected below.
        String[] components = licenseString.split(Pattern.quote(CryptoConstants.COMPONENT_SEPARATOR));
        if (components.length != 3) {
            throw new CryptoException("Malformed data: " + licenseString);
        }
        byte[] message, encryptedKey, signature;
        try {
            // Components are taken positionally: index 0 is the encrypted message, 1 the encrypted
            // symmetric key, 2 the signature.
            message = Base64Coder.decode(components[0].toCharArray());
            encryptedKey = Base64Coder.decode(components[1].toCharArray());
            signature = Base64Coder.decode(components[2].toCharArray());
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Error base64 decoding binary data", e);
        }

        // decrypt the symmetric key with the RSA public key
        byte[] aesKeyBytes = Rsa.decrypt(encryptedKey, Rsa.publicKey(publicKeySpec));
        // decrypt the clear text with the symmetric key
        byte[] clearText = SymmetricCipher.decrypt(message, SymmetricCipher.createKey(aesKeyBytes));

        // The signature covers the decrypted plaintext, not the ciphertext, so it can only be
        // checked after both decryption steps.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(Rsa.publicKey(publicKeySpec));
            sig.update(clearText);
            boolean validSignature = sig.verify(signature);
            // The CryptoException thrown here falls into the catch below and is wrapped again, so
            // callers receive a CryptoException for a bad signature and for any verifier setup
            // error alike.
            if (!validSignature) {
                throw new CryptoException("Could not verify signature: " + licenseString);
            }
        } catch (Exception err) {
            err.printStackTrace();
            throw new CryptoException(err);
        }

        return clearText;
    }
}
