/*
 * Declares the Java bindings to a native key-checking library: status and option bit flags, result
 * codes, an enum that maps codes to user messages, and native calls to obtain, query, update and
 * return keys. A static initializer runs once when the class is first used. It tries two library
 * names and then two absolute paths, and records whether any of them loaded. KeyInitLib reports
 * that outcome, and License checks it before using the native methods. If loading failed, calling
 * a native method throws UnsatisfiedLinkError.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class ksapi {
    // Variables for keychecking flags
    public static final int SC_DETACHABLE   = 1;
    public static final int SC_LOCALZONE    = 2;
    public static final int SC_SRVRSPECIFIC = 4;
    public static final int SC_BACKGDWARN   = 8;
    public static final int SC_MULTILAUNCH  = 64;
    public static final int SC_HAVEKEY      = 128;

    /**
     * Each SDV_ value is one bit, from 2^17 up to 2^31. SDV_NOCSUM is bit 31, the int sign bit,
     * which is why it is negative.
     */
    public static final int SDV_NOMSGS      = 131072;
    public static final int SDV_NOQUIT      = 2097152;
    public static final int SDV_NOPTCH      = 4194304;
    public static final int SDV_DEFER       = 8388608;
    public static final int SDV_NOCUST      = 67108864;
    public static final int SDV_NONTFY      = 134217728;
    public static final int SDV_NOINIT      = 268435456;
    public static final int SDV_NOPOST      = 536870912;
    public static final int SDV_NOEXIT      = 1073741824;
    public static final int SDV_NOCSUM      = -2147483648;

    // Key error values
    public static final int KEY_SUCCESS     = 0;
    public static final int KEY_FAILURE     = -1;

    /**
     * This enumeration maps between error messages and their corresponding codes.
     */
    public enum ErrorMessage {
        /**
         * NOT_LINKED shares -1 with KEY_FAILURE, and TOO_OLD and UNKNOWN_ERROR share -2. fromValue
         * returns the first declared match, so -1 gives NOT_LINKED and -2 gives TOO_OLD.
         */
        NOT_LINKED(KEY_FAILURE, "Geneious could not find the ksapi32 library"),
        /**
         * The Mac-only suffix is chosen once, when the enum is initialized.
         */
        TOO_OLD(KEY_FAILURE-1, "The version of the Zalravio client you have installed is too old to use " +
                "with Geneious.  If you want to use Zalravio licensing, please update to Zalravio version 6.1" +
                (SystemUtilities.isMac() ? ".2.3":"") + " or later."),

        NO_NETWORK(-1096,"Geneious could not connect to the network"),
        
        UNKNOWN_ERROR(KEY_FAILURE-1, "Unknown error"),
        /**
         * The KEY_ codes run consecutively from -10000 to -10030; KEY_NOCLIENT uses -35 on its
         * own.
         */
        KEY_NOTAVAIL          (-10000, "Key is not available, and user is not on notification queue"),
        KEY_MAXUSERS          (-10001, "The keyserver is already supporting the maximum number of clients"),
        KEY_MAXAPPS           (-10002, "The maximum number of keyed programs are already available"),
        KEY_REMOTEDENY        (-10003, "The remote function has denied this key for reasons only you know"),
        KEY_OLDPROGRAM        (-10004, "The program is too old for this version of the client software"),
        KEY_ONQUEUE           (-10005, "Key is not available - you have joined the queue"),
        KEY_NOSELECTION       (-10006, "There is no KeyServer chosen"),
        KEY_OLDCLIENT         (-10007, "The client software is too old to get a key for this program"),
        KEY_NORESPONSE        (-10008, "No response from the server (server WAS found on the network)"),
        KEY_NOREASON          (-10009, " Key is not available - no reason was given for denial"),
        KEY_UNKNOWN           (-10010, "Unknown response was received from the server"),
        KEY_BADCHKSUM         (-10011, "Key received had a diferent checksum than that provided"),
        KEY_IDDIFFERS         (-10012, "This app was keyed by a different KeyServer than the one currently chosen"),
        KEY_AUTHABORT         (-10013, "This app requires authentication (user cancelled authentication)"),
        KEY_NOTAUTHED         (-10014, "This computer or user is not in the authorized list.  Please contact your system administrator"),
        KEY_USRUNKNOWN        (-10015, "The user name typed in the chooser (or auth dialog) is not known"),
        KEY_PERMDENIED        (-10016, "The user named is never allowed to log on to the chosen server"),
        KEY_GUESTONLY         (-10017, "The user named is allowed to log on to the chosen server as a guest only"),
        KEY_BADCACHE          (-10018, "The user attempted to use the key from the key cache, but it was improper"),
        KEY_CACHEABORT        (-10019, "There is a key in the cache, but the user cancelled or typed a bad password"),
        KEY_NOTKEYED          (-10020, "Returned by KeyStatus if the indicated program is not keyed"),
        KEY_NOTSYSVOLUME      (-10021, "There is a portable key available, but it must be moved to the system volume"),
        KEY_FLOPPYDISKSYS     (-10022, "There is a portable key available, but it can't be used when the System is on a floppy"),
        KEY_PKVERSUNKNOWN     (-10023, "There is a portable key available, but it's format version is unknown"),
        KEY_FLOPPYDISK        (-10024, "There is a portable key available, but it can't be used from a floppy disk"),
        KEY_NOAFPLAUNCH       (-10025, "The program cannot be launched off of an AFP volume"),
        KEY_MUSTAFPLAUNCH     (-10026, "The program must be launched off of an AFP volume"),
        KEY_SERVERNOTFOUND    (-10027, "The server could not be found on the network (Windows only)"),
        KEY_NOTQUEUED         (-10028, "Key is not available - user did not want to be notified"),
        KEY_NOPARENT          (-10029, "Could not log onto parent server of a sub-server"),
        KEY_NOTCONTROLLED     (-10030, "The program isn't controlled by KS (unkeyed launches only)"),
        KEY_NOCLIENT          (-35, "KeyAccess is not installed and running")
        ;

        private int value;
        private String message;

        ErrorMessage(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches. An
         * unmatched code gives UNKNOWN_ERROR rather than null; for example, -10005 gives
         * KEY_ONQUEUE and 5 gives UNKNOWN_ERROR.
         */
        public static ErrorMessage fromValue(int value) {
            for (ErrorMessage k : values()) {
                if (k.value == value) {
                    return k;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * This starts as -1. The initializer sets it to KEY_SUCCESS first and changes it to
     * KEY_FAILURE only after all four load attempts fail.
     */
    private static int loaded = -1;

    static {
        loaded = KEY_SUCCESS;

        // Try the known library names and locations in turn
        try {
            // System.loadLibrary searches java.library.path and adds the platform's file prefix
            // and suffix to the name.
            System.loadLibrary("KeyAccess");
        }
        catch(UnsatisfiedLinkError e) {
            // Try again
            try {
                // The 32-bit library is used when os.arch is x86, the 64-bit one otherwise
                String libname = "KALIB";
                String arch = System.getProperty("os.arch");
                // For example, an os.arch of "x86" loads KALIB32, while "amd64" or any other value
                // loads KALIB64.
                if("x86".equals(arch)) {
                    libname += "32";
                }
                else {
                    libname += "64";
                }
                System.loadLibrary(libname);
            }
            catch(UnsatisfiedLinkError e1) {
                // Try again
                try {
                    // On Linux, try a path
                    System.load("/usr/lib/libKeyAccess.so");
                }
                catch(UnsatisfiedLinkError e2) {
                    // Try again
                    try {
                        // This is the final attempt; if it throws, loaded becomes KEY_FAILURE and
                        // no exception escapes the initializer.
                        System.load("/usr/lib/libKALIB32.so");
                    }
                    catch(UnsatisfiedLinkError e3) {
                        // There doesn't seem to be an installed client
                        loaded = KEY_FAILURE;
                    }
                }
            }
        }
    }

    /**
     * The class has only static members, so it is never instantiated.
     */
    private ksapi() {
    }

    /**
     * @return status of KeyLibrary.
     */
    public static int KeyInitLib() {
        // Returns 0 when one of the four loads succeeded and -1 otherwise; the value never changes
        // after class initialization.
        return loaded;
    }

    /**
     * Attempts to obtain a key for the requested app.
     *
     * @param	request	The optional input data request, or null.
     * @param	id      The id number of the program being keychecked
     * @param	options	The desired keychecking options
     * @param	timeout	The timeout for requesting a key
     * @param	result	The buffer that receives the data returned for the keycheck
     * @param   programName The name of the program
     * @param   loginName   The user login name
     * @param	key		Reference token of the keycheck
     *
     * @return	0		for success
     *			-1		general key failure
     *			non-zero	for other failures
     */
    public static native int KeyObtain(byte[] request, int id, int options, int timeout, byte[] result, String programName, Integer loginName, Integer key);

    public static native int KeyStatusEx(Integer key, Integer status, Integer options, Integer timeout);

    /**
     * License.valid calls this with a null options argument and then tests the status bits.
     */
    public static native int KeyStatus(Integer key, Integer status, Integer options);

    public static native int KeyUpdate(Integer key, byte[] result, byte[] update);

    /**
     * License calls this both before a new obtain and from release, ignoring the result code each
     * time.
     */
    public static native int KeyReturn(Integer key);

    public static native int KeyVersion(Integer major, Integer minor);

    /**
     * License.canObtain calls this with server index 0 and option 0.
     */
    public static native int KeyGetInfo(int keyServerIndex, int option, String id, Integer server,
            Integer error, Integer timeout);
}
