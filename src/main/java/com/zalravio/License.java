/*
 * Wraps the native key client calls in ksapi to obtain, check, update and release a license key
 * for one product ID and name. fKey holds the handle of the key currently held. obtain runs the
 * real work on a separate thread through performInNewThread with a timeout, and errors are wrapped
 * on the way out and unwrapped back to LicenseException. Static helpers compare the installed
 * client version against fixed thresholds to decide which client features can be used.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.google.gag.annotation.remark.Magic;
import com.google.gag.enumeration.MagicType;

@Magic(type=MagicType.VOODOO)
public class License extends LicenseApiConnection {
    /**
     * True only when the native library loaded. Each instance operation checks it before calling
     * native code.
     */
    private boolean fLoaded = false;
    private int fID = 0;
    private String fName = null;
    /**
     * Handle of the key currently held, or null when none is held. _obtain sets it; release and
     * failed obtains clear it.
     */
    private Integer fKey = null;

    public License(int ID, String name) {
        fLoaded = false;
        // If the library did not load, ID and name keep their defaults, and a later obtain throws
        // the KEY_NOCLIENT error.
        if ( ksapi.KeyInitLib() == 0 ) {
            fLoaded = true;
            fID = ID;
            fName = name;
        }
    }

    /**
     * Returns the client's major version, or -1 when it is below the platform minimum or the
     * native library is not linked. Because of this, -1 fails every threshold comparison made by
     * callers.
     */
    private static int getVersion() {
        Integer versionNum = new Integer(0);
        Integer revNum = new Integer(0);
        try {
            ksapi.KeyVersion(versionNum, revNum);
            if (versionNum < getMinCompatibleVersion()) //Only support since 6.1
                return -1;
            return versionNum;
        }
        catch (UnsatisfiedLinkError ex) {
            return -1;
        }
    }

    static int getMinCompatibleVersion() {
        if(SystemUtilities.isWindows()) {
            return 0x6105;
        } else {
            return 0x6123;
        }
    }

    public static boolean canDisableExternalPolling() {
        try{
            // The version check runs on a new thread with a 10-second timeout in silent mode. Both
            // a null result and a timeout are treated as true, while other call failures become a
            // RuntimeException.
            Boolean canDisable = performInNewThread(new ApiCall<Boolean>(){
                @Override
                protected Boolean _call() throws LicenseApiCallException {
                    return getVersion() >= 0x6143;

                }
            }, "check your Zalravio version", 10000, true);
            if(canDisable == null) {
                canDisable = true; // Assume it can be disabled
            }
            return canDisable;
        }
        catch(LicenseApiConnection.TimeoutException e) {
            return true; // Assume it can be disabled
        }
        catch(LicenseApiCallException e) {
            throw new RuntimeException(e); // Unexpected failure
        }
    }

    /**
     * @return whether the KeyServer client reports, without error, that a key can be obtained
     */
    public static boolean canObtain() {
        String msg = new String();
        // False when the native call returns anything but KEY_SUCCESS or leaves a non-empty
        // message. An UnsatisfiedLinkError is not caught here.
        if(ksapi.KeyGetInfo(0, 0, msg, new Integer(0), new Integer(0), new Integer(0)) != ksapi.KEY_SUCCESS || !"".equals(msg)) {
            return false;
        }
        else
            return true;
    }

    /**
     * True when the silent-queue version check passes and calling canObtain does not throw
     * UnsatisfiedLinkError.
     */
    public static boolean clientCanGetInfo() {
        if(!License.clientCanQueueSilently()) {
            return false;
        }

        try {
            License.canObtain();
        }
        catch(UnsatisfiedLinkError e) {
            return false;
        }

        return true;
    }

    public static boolean clientCanQueueSilently() {
        return (getVersion() >= 24899);
    }

    public boolean loaded() { return fLoaded; }

    /**
     * Obtains a key with the given option flags, as a user-initiated (not silent) request.
     */
    public byte[] obtain(int options) throws LicenseException {
        return obtain(options, false);
    }

    public byte[] obtain(final int sdvFlags, boolean silent) throws LicenseException {
        try{
            // _call runs on a separate thread with a 40-second timeout, and rollback hands any
            // held key back through KeyReturn.
            return performInNewThread(new ApiCall<byte[]>(){
                @Override
                protected byte[] _call() throws LicenseApiCallException {
                    try{
                        return _obtain(sdvFlags);
                    }
                    catch(LicenseException e) {
                        // Wrapped so the caller can unwrap it again
                        throw new LicenseApiCallException(e);
                    }
                }
                @Override
                protected void rollback() throws LicenseApiCallException {
                    ksapi.KeyReturn(fKey);
                }
            }, "obtain a Zalravio license", 40000/*40s*/, silent);
        }
        catch(LicenseApiCallException e) {
            // _call wraps each LicenseException in a LicenseApiCallException; this unwraps it so
            // callers see the original.
            throw (LicenseException)e.getCause();
        }
        catch(TimeoutException e) {
            throw new LicenseException(ksapi.ErrorMessage.TIMEOUT.getValue()); // Something's wrong, so return a sensible error
        }
    }

    /**
     * Checks run in order: library loaded, client version, then any previously held key is
     * returned, so at most one key is held at a time. Next it obtains a new key into a 512-byte
     * buffer and finally verifies the key's status.
     */
    private byte[] _obtain(int sdvFlags) throws LicenseException {
        if (!fLoaded)
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());

        if (getVersion() == -1)
            throw new LicenseException(ksapi.ErrorMessage.TOO_OLD.getValue());   //Client software is too old

        if (fKey != null) {
            try{
                // A link error while returning the old key is ignored; fKey is cleared either way.
                ksapi.KeyReturn(fKey);
            }
            catch(UnsatisfiedLinkError ex){

            }
            fKey = null;
        }

        byte data[] = new byte[512];
        fKey = new Integer(0);

        int err = 0;
        try{
            // SDV_NOEXIT is always added. For example, SDV_NOMSGS (0x00020000) is passed as
            // 0x40020000.
            err = ksapi.KeyObtain(null, fID, sdvFlags | ksapi.SDV_NOEXIT, 0, data, fName, null, fKey);
        }
        catch(UnsatisfiedLinkError ex){
            throw ex;
        }
        if (err != ksapi.KEY_SUCCESS) {
            fKey = null;
            throw new LicenseException(err);
        }

        // A key that was obtained but fails the status check is released before the error is
        // thrown, so fKey ends up null.
        int licenseError = getNotValidCode();
        if (licenseError != ksapi.KEY_SUCCESS) {
            release();
            throw new LicenseException(licenseError);
        }

        return data;
    }

    public byte[] update() throws LicenseException {
        return update(null);
    }

    /**
     * Requires a held key. The native result is written into a new 512-byte buffer, and a missing
     * link is reported with the NOT_LINKED message.
     */
    public byte[] update(byte[] reserved) throws LicenseException {
        if (!fLoaded)
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());

        if (fKey == null)
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOTAVAIL.getValue());

        byte[] data = new byte[512];
        int res = 0;
        try {
            res = ksapi.KeyUpdate(fKey, reserved, data);
        }
        catch (UnsatisfiedLinkError ex) {
            throw new LicenseException(ksapi.ErrorMessage.NOT_LINKED.getValue());
        }
        if (res != ksapi.KEY_SUCCESS)
            throw new LicenseException(res);

        return data;
    }

    /**
     * Returns KEY_SUCCESS only when the library is loaded, a key is held, KeyStatus succeeds and
     * the status has at least one of SC_DETACHABLE or SC_HAVEKEY set. It returns the KeyStatus
     * error code when that call fails, and -2 for every other failure.
     */
    public int getNotValidCode() {
        if (!fLoaded)
            return -2;

        if (fKey == null)
            return -2;

        Integer status = new Integer(0);
        int err = 0;
        try {
            err = ksapi.KeyStatus(fKey, status, null);
        }
        catch (UnsatisfiedLinkError ex) {
            return -2;
        }
        if (err != ksapi.KEY_SUCCESS)
            return err;

        // For example, a status of 0x0080 masked with 0x0081 gives 0x0080, which passes. A status
        // of 0x0002 gives 0, which fails.
        if ((status.intValue() & (ksapi.SC_DETACHABLE | ksapi.SC_HAVEKEY)) == 0) {
            return -2;
        }

        return ksapi.KEY_SUCCESS;
    }

    /**
     * Returns a held key and clears fKey, ignoring a link error, so a repeated call does nothing.
     */
    public void release()
    {
        if ((fLoaded) && (fKey != null)) {
            try{
                ksapi.KeyReturn(fKey);
            }
            catch(UnsatisfiedLinkError ex)
            {

            }
            fKey = null;
        }
    }
}
