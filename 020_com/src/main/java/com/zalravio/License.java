/*
 * Wraps the native key library exposed by ksapi so that each instance checks out, refreshes, tests
 * and hands back at most one key at a time. The constructor records whether the library loaded.
 * obtain checks the client version, returns any key it already holds, then requests a new one and
 * keeps the returned token in fKey. update, valid and release all work from that token. Static
 * helpers use the client's reported major version to decide whether it meets a platform-dependent
 * minimum and whether it supports silent queueing.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class License {
    /**
     * True only when the library reported success at construction. Every instance method except
     * loaded checks it before touching the native calls.
     */
    private boolean fLoaded = false;
    private int fID = 0;
    private String fName = null;

    /**
     * Token of the key currently held, or null when none is held. obtain sets it, while release
     * and a failed obtain clear it.
     */
    private Integer fKey = null;

    public License(int id, String name) {
        fLoaded = false;

        // id and name are stored only when the library loaded. Otherwise they stay 0 and null, and
        // obtain rejects the instance before using them.
        if (ksapi.KeyInitLib() == ksapi.KEY_SUCCESS) {
            fLoaded = true;
            fID = id;
            fName = name;
        }
    }

    /**
     * Gives the client's major version, or -1 when it is below the platform minimum or the native
     * library is not linked. obtain reads -1 as "too old".
     */
    private static int getVersion() {
        Integer major = new Integer(0), minor = new Integer(0);
        try {
            ksapi.KeyVersion(major, minor);
            // For example, on Windows a major of 24836 yields -1 and 24837 yields 24837; elsewhere
            // the threshold is 24867.
            if(major < getMinCompatibleVersion()) {
                return -1;
            }
            else
                return major;
        }
        catch(UnsatisfiedLinkError e) {
            return -1;
        }
    }
    
    static int getMinCompatibleVersion() {
        if(SystemUtilities.isWindows()) {
            return 24837;
        }

        return 24867;
    }

    /**
     * Returns true only when the info call for server index 0 with option 0 succeeds and leaves
     * msg empty. A missing library surfaces as UnsatisfiedLinkError, which clientCanGetInfo
     * catches.
     */
    public static boolean canObtain() {
        String msg = new String();
        if(ksapi.KeyGetInfo(0, 0, msg, new Integer(0), new Integer(0), new Integer(0)) != ksapi.KEY_SUCCESS || !"".equals(msg)) {
            return false;
        }
        else
            return true;
    }
    
    /**
     * Requires silent-queueing support and an info call that links. Only a link failure makes this
     * false; the value returned by canObtain does not.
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
        // The threshold is a major version of 24899. Because getVersion returns -1 for unlinked or
        // too-old clients, those never pass.
        return (getVersion() >= 24899);
    }
    
    public boolean loaded() {
        return fLoaded;
    }

    public byte[] obtain() throws LicenseException {
        return obtain(null, 0);
    }

    public byte[] obtain(int options) throws LicenseException {
        return obtain(null, options);
    }

    public byte[] obtain(byte[] request) throws LicenseException {
        return obtain(request, 0);
    }

    /**
     * The steps run in order: version check, library check, return of any held key, then the new
     * request. That order keeps at most one key per instance outstanding.
     */
    public byte[] obtain(byte[] request, int options) throws LicenseException {
        if (getVersion() == -1) {
            throw new LicenseException(ksapi.ErrorMessage.TOO_OLD.getValue());
        }
        if (!fLoaded) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());
        }

        // Return the old key first
        if (fKey != null) {
            try {
                // A link error while returning the old key is ignored, so the new request still
                // goes ahead.
                ksapi.KeyReturn(fKey);
            }
            catch(UnsatisfiedLinkError e) { }

            fKey = null;
        }

        int result;
        // This 512-byte buffer receives the data the keycheck returns and becomes the method's
        // result.
        byte data[] = new byte[512];

        // Try and obtain a license
        fKey = new Integer(0);
        try {
            // SDV_NOEXIT is always OR'd into the caller's options. A link error here is rethrown
            // unchanged instead of becoming a LicenseException.
            result = ksapi.KeyObtain(request, fID, options | ksapi.SDV_NOEXIT,
                    0, data, fName, null, fKey);
        }
        catch (UnsatisfiedLinkError e) {
            throw e;
        }

        // On a non-zero result fKey is cleared, so valid returns false and update reports
        // KEY_NOTAVAIL. The exception maps the code to a message through ErrorMessage.fromValue.
        if (result != ksapi.KEY_SUCCESS) {
            data = null;
            fKey = null;
            throw new LicenseException(result);
        }

        // Successfully obtained a license
        return data;
    }

    public byte[] update() throws LicenseException {
        return update(null);
    }

    /**
     * Needs a key held from obtain; data may be null. Returns a fresh 512-byte info buffer, and a
     * link failure becomes a NOT_LINKED exception.
     */
    public byte[] update(byte[] data) throws LicenseException {
        int result;

        if (!fLoaded) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());
        }
        if (fKey == null) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOTAVAIL.getValue());
        }

        byte info[] = new byte[512];

        try {
            result = ksapi.KeyUpdate(fKey, data, info);
        }
        catch (UnsatisfiedLinkError e) {
            throw new LicenseException(ksapi.ErrorMessage.NOT_LINKED.getValue());
        }

        if (result != ksapi.KEY_SUCCESS) {
            info = null;
            throw new LicenseException(result);
        }

        // Updated the license
        return info;
    }

    /**
     * True only when the library loaded, a key is held, the status call succeeds and the status
     * has bit SC_HAVEKEY (128) or SC_DETACHABLE (1) set. For example, 129 or 1 counts as valid,
     * while 2 does not.
     */
    public boolean valid() {
        Integer status;
        int result;

        if (!fLoaded) {
            return false;
        }
        if (fKey == null) {
            // Key is not currently valid, so return invalid
            return false;
        }

        status = new Integer(0);
        try {
            result = ksapi.KeyStatus(fKey, status, null);
        }
        catch (UnsatisfiedLinkError e) {
            return false;
        }

        if (result != ksapi.KEY_SUCCESS) {
            return false;
        }
        else {
            if ((status.intValue() & (ksapi.SC_HAVEKEY | ksapi.SC_DETACHABLE)) == 0) {
                return false;
            }

            return true;
        }
    }

    /**
     * Does nothing when no key is held. Repeated calls therefore return the key at most once, and
     * link errors are swallowed.
     */
    public void release() {
        if (fLoaded && fKey  != null) {
            try {
                ksapi.KeyReturn(fKey);
            }
            catch(UnsatisfiedLinkError e) {
            }

            fKey = null;
        }
    }
}
