/*
 * Binds Java to a native key-licensing library and loads it once, when the class initializes. The
 * static block tries two library names on the library path, then two fixed paths under /usr/lib,
 * and stops at the first that loads. loaded ends as 0 on success, or -1 when all four attempts
 * fail, and KeyInitLib reports it. The int constants are each a single bit, so they can be
 * combined with bitwise OR. ErrorMessage turns a numeric result code into readable text.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class ksapi {
    public static final int SC_DETACHABLE = 1;
    public static final int SC_LOCALZONE = 2;
    public static final int SC_SRVRSPECIFIC = 4;
    public static final int SC_BACKGDWARN = 8;
    public static final int SC_MULTILAUNCH = 64;
    public static final int SC_HAVEKEY = 128;
    public static final int SDV_NOMSGS = 131072;
    public static final int SDV_NOQUIT = 2097152;
    public static final int SDV_NOPTCH = 4194304;
    public static final int SDV_DEFER = 8388608;
    public static final int SDV_NOCUST = 67108864;
    public static final int SDV_NONTFY = 134217728;
    public static final int SDV_NOINIT = 268435456;
    public static final int SDV_NOPOST = 536870912;
    public static final int SDV_NOEXIT = 1073741824;
    /**
     * Only the sign bit is set: -2147483648 is 1 << 31, so this is still a single-bit flag even
     * though the int is negative.
     */
    public static final int SDV_NOCSUM = -2147483648;
    public static final int KEY_SUCCESS = 0;
    public static final int KEY_FAILURE = -1;
    /**
     * The static block below runs after this initializer and overwrites it, so methods always see
     * the final load outcome.
     */
    private static int loaded = -1;

    private ksapi() {
    }

    /**
     * Loads nothing itself, because any static call first initializes the class. By the time this
     * returns, the load attempt has already run: 0 means loaded, and -1 means not loaded, which
     * fromValue maps to NOT_LINKED.
     */
    public static int KeyInitLib() {
        return loaded;
    }

    /**
     * These methods bind to whichever library the static block loaded. If loaded is -1, the JVM
     * throws UnsatisfiedLinkError on the first call, so check KeyInitLib first.
     */
    public static native int KeyObtain(byte[] key, int mode, int options, int flags, byte[] extra, String label, Integer outId, Integer outStatus);

    public static native int KeyStatusEx(Integer outId, Integer outStatus, Integer outFlags, Integer outCount);

    public static native int KeyStatus(Integer outId, Integer outStatus, Integer outFlags);

    public static native int KeyUpdate(Integer keyId, byte[] data, byte[] extra);

    public static native int KeyReturn(Integer keyId);

    public static native int KeyVersion(Integer major, Integer minor);

    public static native int KeyGetInfo(int keyIndex, int infoType, String name, Integer outValue, Integer outFlags, Integer outStatus);

    static {
        // Success is assumed up front; only the innermost catch, reached after all four loads
        // fail, sets the failure value.
        loaded = 0;
        // Try the known library names in turn; -1 marks that none could be loaded
        try {
            // loadLibrary maps a bare name to the platform file name and searches
            // java.library.path, whereas load needs an absolute path.
            System.loadLibrary("KeyAccess");
        } catch (UnsatisfiedLinkError e) {
            try {
                System.loadLibrary("KALIB32");
            } catch (UnsatisfiedLinkError e1) {
                try {
                    System.load("/usr/lib/libKeyAccess.so");
                } catch (UnsatisfiedLinkError e2) {
                    try {
                        System.load("/usr/lib/libKALIB32.so");
                    } catch (UnsatisfiedLinkError e3) {
                        loaded = -1;
                    }
                }
            }
        }

    }

    public static enum ErrorMessage {
        NOT_LINKED(-1, "Geneious could not find the ksapi32 library"),
        TOO_OLD(-2, "The version of Zalravio you have installed is too old to use with Geneious.  If you want to use Zalravio licensing, please update to Zalravio version 6.1" + (SystemUtilities.isMac() ? ".2.3" : "") + " or later."),
        NO_NETWORK(-1096, "Geneious could not connect to the network"),
        /**
         * Shares -2 with TOO_OLD, which is declared earlier, so fromValue(-2) gives TOO_OLD. This
         * constant is reached only as the fallback.
         */
        UNKNOWN_ERROR(-2, "Unknown error"),
        KEY_NOTAVAIL(-10000, "Key is not available, and user is not on notification queue"),
        KEY_MAXUSERS(-10001, "The keyserver is already supporting the maximum number of clients"),
        KEY_MAXAPPS(-10002, "The maximum number of keyed programs are already available"),
        KEY_REMOTEDENY(-10003, "The remote function has denied this key for reasons only you know"),
        KEY_OLDPROGRAM(-10004, "The program is too old for this version of the client software"),
        KEY_ONQUEUE(-10005, "Key is not available - you have joined the queue"),
        KEY_NOSELECTION(-10006, "There is no KeyServer chosen"),
        KEY_OLDCLIENT(-10007, "The client software is too old to get a key for this program"),
        KEY_NORESPONSE(-10008, "No response from the server (server WAS found on the network)"),
        KEY_NOREASON(-10009, " Key is not available - no reason was given for denial"),
        KEY_UNKNOWN(-10010, "Unknown response was received from the server"),
        KEY_BADCHKSUM(-10011, "Key received had a diferent checksum than that provided"),
        KEY_IDDIFFERS(-10012, "This app was keyed by a different KeyServer than the one currently chosen"),
        KEY_AUTHABORT(-10013, "This app requires authentication (user cancelled authentication)"),
        KEY_NOTAUTHED(-10014, "This app requires authentication (user failed to type correct password)"),
        KEY_USRUNKNOWN(-10015, "The user name typed in the chooser (or auth dialog) is not known"),
        KEY_PERMDENIED(-10016, "The user named is never allowed to log on to the chosen server"),
        KEY_GUESTONLY(-10017, "The user named is allowed to log on to the chosen server as a guest only"),
        KEY_BADCACHE(-10018, "The user attempted to use the key from the key cache, but it was improper"),
        KEY_CACHEABORT(-10019, "There is a key in the cache, but the user cancelled or typed a bad password"),
        KEY_NOTKEYED(-10020, "Returned by KeyStatus if the indicated program is not keyed"),
        KEY_NOTSYSVOLUME(-10021, "There is a portable key available, but it must be moved to the system volume"),
        KEY_FLOPPYDISKSYS(-10022, "There is a portable key available, but it can't be used when the System is on a floppy"),
        KEY_PKVERSUNKNOWN(-10023, "There is a portable key available, but it's format version is unknown"),
        KEY_FLOPPYDISK(-10024, "There is a portable key available, but it can\ufffdt be used from a floppy disk"),
        KEY_NOAFPLAUNCH(-10025, "The program cannot be launched off of an AFP volume"),
        KEY_MUSTAFPLAUNCH(-10026, "The program must be launched off of an AFP volume"),
        KEY_SERVERNOTFOUND(-10027, "The server could not be found on the network (Windows only)"),
        KEY_NOTQUEUED(-10028, "Key is not available - user did not want to be notified"),
        KEY_NOPARENT(-10029, "Could not log onto parent server of a sub-server"),
        KEY_NOTCONTROLLED(-10030, "The program isn't controlled by KS (unkeyed launches only)"),
        KEY_NOCLIENT(-35, "KeyAccess is not installed and running");

        private int value;
        private String message;

        private ErrorMessage(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans in declaration order and returns the first constant with an equal value, for
         * example -10005 gives KEY_ONQUEUE and -1 gives NOT_LINKED. An unmatched code such as 0
         * yields UNKNOWN_ERROR, never null.
         */
        public static ErrorMessage fromValue(int value) {
            ErrorMessage[] all = values();
            int count = all.length;

            for (int i = 0; i < count; ++i) {
                ErrorMessage e = all[i];
                if (e.value == value) {
                    return e;
                }
            }

            return UNKNOWN_ERROR;
        }
    }
}
