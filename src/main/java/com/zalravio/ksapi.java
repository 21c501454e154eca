/*
 * Holds the constants and native method declarations for the key client library, and loads that
 * library once when the class initializes. The static block tries several library names and paths
 * in turn and records the outcome in loaded, which KeyInitLib exposes without calling native code.
 * ErrorMessage maps numeric result codes to user-facing text, with fromValue for lookups. The
 * private helpers build the missing-library message by checking which architecture's library file
 * exists.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

public class ksapi {

    /**
     * Single-bit status flags that can be combined with OR and tested against the flags that
     * KeyStatus reports. License tests SC_DETACHABLE and SC_HAVEKEY.
     */
    public static final int SC_DETACHABLE   = 0x0001;
    public static final int SC_LOCALZONE    = 0x0002;
    public static final int SC_SRVRSPECIFIC = 0x0004;
    public static final int SC_BACKGDWARN   = 0x0008;
    public static final int SC_MULTILAUNCH  = 0x0040;
    public static final int SC_HAVEKEY      = 0x0080;

    //---------------------------------------------------------------------
    // Flags for KeyObtain
    //---------------------------------------------------------------------
    public static final int SDV_NOMSGS      = 0x00020000;   // messages INTRO and APPINFO are ignored
    public static final int SDV_NOQUIT      = 0x00200000;   // CONNWATCH: do not ask to quit when unable to connect to keyserver
    public static final int SDV_NOPTCH      = 0x00400000;   // MSWORD: no update warnings when loading documents
    public static final int SDV_DEFER       = 0x00800000;   // do not obtain key if it is required
    public static final int SDV_NOCUST      = 0x04000000;   // do not show custom screens
    public static final int SDV_NONTFY      = 0x08000000;   // CONNWATCH: do not display a notification when "lost connection" is set
    public static final int SDV_NOINIT      = 0x10000000;   // do not initialize background task; msgs and mc ignored
    public static final int SDV_NOPOST      = 0x20000000;   // do not post messages
    /**
     * License adds this flag to every KeyObtain call.
     */
    public static final int SDV_NOEXIT      = 0x40000000;   // do not quit in case of error
    /**
     * 0x80000000 is the int sign bit, so this constant equals Integer.MIN_VALUE.
     */
    public static final int SDV_NOCSUM      = 0x80000000;   // no checksums used


    /**
     * Native calls return KEY_SUCCESS on success. KEY_FAILURE also marks a failed library load and
     * is the base for several ErrorMessage codes.
     */
    public static final int KEY_SUCCESS = 0;
    public static final int KEY_FAILURE = -1;

    /**
     * Only static members are used; no instances are made.
     */
    private ksapi() {}

    /**
     * Stays 0 if any load attempt succeeds, and becomes KEY_FAILURE only when all four attempts
     * fail.
     */
    private static int loaded = -1;
    static {
        loaded = 0;
		try
		{
			// On macOS the first attempt uses an absolute path; elsewhere it loads by name from
			// java.library.path. Any failure falls through to the architecture-specific name and
			// then to two fixed paths.
			if (SystemUtilities.isMac())
				System.load("/Library/Java/Extensions/libKeyAccess.jnilib");
			else
				System.loadLibrary("KeyAccess");
		}
		catch (UnsatisfiedLinkError e)
		{
			// On a 64-bit VM this loads the library named KALIB64, which System.loadLibrary maps
			// to the platform file name, such as KALIB64.dll on Windows.
			try {System.loadLibrary("KALIB"+(SystemUtilities.is64BitVM() ? "64" : "32"));}
			catch (UnsatisfiedLinkError e2)
			{
				try {System.load("/usr/lib/libKeyAccess.so");}
				catch (UnsatisfiedLinkError e3)
				{
					try {System.load("/usr/lib/libKALIB32.so");}
					catch (UnsatisfiedLinkError e4) {loaded = KEY_FAILURE;}
				}
			}
		}
	}
    
    /**
     * Codes derived from KEY_FAILURE work out as TOO_OLD -2, TIMEOUT -3, NO_NETWORK -1096 and
     * UNKNOWN_ERROR -2.
     */
    public static enum ErrorMessage{
        NOT_LINKED(-1, "Geneious could not find the ksapi32 library"),
        TOO_OLD(KEY_FAILURE - 1, "The version of the Zalravio client you have installed is too old to use with Geneious.  " +
                "If you want to use Zalravio licensing, please update to Zalravio version 6.1" + (SystemUtilities.isMac() ? ".2.3" : "") + " or later."),
        TIMEOUT(KEY_FAILURE - 2, "Timeout obtaining Zalravio license.<br><br>" +
                "Try restarting Geneious or restarting your computer completely."),
        NO_NETWORK(KEY_FAILURE - 1095, "Geneious could not connect to the network"),
        UNKNOWN_ERROR(KEY_FAILURE - 1, "Unknown error"),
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
        KEY_NOTAUTHED(-10014, "This computer or user is not in the authorized list.  Please contact your system administrator"),
        KEY_USRUNKNOWN(-10015, "The user name typed in the chooser (or auth dialog) is not known"),
        KEY_PERMDENIED(-10016, "The user named is never allowed to log on to the chosen server"),
        KEY_GUESTONLY(-10017, "The user named is allowed to log on to the chosen server as a guest only"),
        KEY_BADCACHE(-10018, "The user attempted to use the key from the key cache, but it was improper"),
        KEY_CACHEABORT(-10019, "There is a key in the cache, but the user cancelled or typed a bad password"),
        KEY_NOTKEYED(-10020, "KeyStatus reports the program is not keyed"),
        KEY_NOTSYSVOLUME(-10021, "There is a portable key available, but it must be moved to the system volume"),
        KEY_FLOPPYDISKSYS(-10022, "There is a portable key available, but it can't be used when the System is on a floppy"),
        KEY_PKVERSUNKNOWN(-10023, "There is a portable key available, but it's format version is unknown"),
        KEY_FLOPPYDISK(-10024, "There is a portable key available, but it can't be used from a floppy disk"),
        KEY_NOAFPLAUNCH(-10025, "The program cannot be launched off of an AFP volume"),
        KEY_MUSTAFPLAUNCH(-10026, "The program must be launched off of an AFP volume"),
        KEY_SERVERNOTFOUND(-10027, "The server could not be found on the network (Windows only)"),
        KEY_NOTQUEUED(-10028, "Key is not available - user did not want to be notified"),
        KEY_NOPARENT(-10029, "Could not log onto parent server of a sub-server"),
        KEY_NOTCONTROLLED(-10030, "The program isn't controlled by KS (unkeyed launches only)"),
        KEY_NOHOST(-1028, "Could not identify host.  Check the KeyServer Address in KeyAccess"),
        KEY_NOSERVER(-192, "Could not connect to server.  Check the KeyServer Address in KeyAccess"),
        /**
         * The message is computed once, when the enum initializes, from the library files present
         * at that moment.
         */
        KEY_NOCLIENT(-35, getNoLibMessage());

        private int value;
        private String message;

        ErrorMessage(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage(){
            return message;
        }

        public int getValue(){
            return value;
        }

        /**
         * Linear search that returns the first constant in declaration order. For example, -10005
         * gives KEY_ONQUEUE, -2 gives TOO_OLD rather than UNKNOWN_ERROR, and an unlisted code such
         * as -5 gives UNKNOWN_ERROR.
         */
        public static ErrorMessage fromValue(int value){
            for(ErrorMessage error : ErrorMessage.values()){
                if(error.value == value){
                    return error;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * True only on a 64-bit VM when the 32-bit library file exists at the path from getLibName.
     */
    private static boolean weAreUsing64BitGeneiousAndUserHas32BitKeyAccessInstalled() {
        if(!SystemUtilities.is64BitVM()) {
            return false;   
        }
        return new File(getLibName(32)).exists();
    }

    /**
     * Checks only the fixed file paths from getLibName: first a 64-bit VM with the 32-bit file
     * present, then a 32-bit VM with the 64-bit file present, and otherwise reports that the
     * client is not installed.
     */
    private static String getNoLibMessage(){
        if(SystemUtilities.is64BitVM() && new File(getLibName(32)).exists()) {
            return "You are running 64-bit Geneious, but you seem to have only the 32-bit version of KeyAccess installed";
        } else if(!SystemUtilities.is64BitVM() && new File(getLibName(64)).exists()) {
            return "You are running 32-bit Geneious, but you seem to have only the 64-bit version of KeyAccess installed";            
        }
        return "KeyAccess is not installed";
    }

    /**
     * For example, arch 32 gives C:\Windows\kalib32.dll on Windows and /usr/lib/libKALIB32.so on
     * every other platform, macOS included.
     */
    private static String getLibName(int arch) {
        if(SystemUtilities.isWindows()){
            return "C:\\Windows\\kalib" + arch + ".dll";
        }
        return "/usr/lib/libKALIB" + arch + ".so"; 
    }

    /**
     * Returns 0 after a successful load. It never calls native code, so it works even when the
     * library failed to load.
     */
    public static int KeyInitLib() { return loaded; }
    /**
     * As with any JNI method, calling these when the library did not load throws
     * UnsatisfiedLinkError, which is why License catches it around its calls.
     */
    public native static int KeyObtain(byte deviceAddress[], int productID, int flags, int cacheTimeout, byte resultData[], String serialNumber, Integer reserved, Integer resultKey);
    public native static int KeyStatusEx(Integer key, Integer flags, Integer reserved, Integer flagsMask);
    public native static int KeyStatus(Integer key, Integer flags, Integer reserved);
    public native static int KeyUpdate(Integer key, byte reserved[], byte resultCode[]);
    public native static int KeyReturn(Integer key);
    public native static int KeyVersion(Integer majorVersion, Integer minorVersion);
    public native static int KeyGetInfo(int key, int type, String nameBuffer, Integer bufferLength, Integer arg4A, Integer bufferLength2 );
}
