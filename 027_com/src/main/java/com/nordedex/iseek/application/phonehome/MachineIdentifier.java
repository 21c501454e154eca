/*
 * Derives an identifier for the machine from its network hardware addresses and caches it in Java
 * preferences. getMachineId looks in the system node first, then the user node, and computes a new
 * id only when both are empty. A computed value goes to the user node, and the found or computed
 * value is then copied into the system node. The id is the Base64 text of a hash over the sorted,
 * concatenated hex MAC addresses of interfaces that are up and neither loopback nor virtual.
 */
package com.nordedex.iseek.application.phonehome;

import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

public final class MachineIdentifier {

    private static final Preferences userPrefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);
    private static final Preferences systemPrefs = Preferences.systemNodeForPackage(Utils.class);


    /**
     * Addresses are joined with no separator before hashing, so "0a1b2c3d4e5f" and "a0b1c2d3e4f5"
     * become one 24-character string. The sort in listMacAddresses keeps that string the same when
     * interfaces are enumerated in a different order.
     */
    private static String computeMachineId() {
        final List<String> macAddresses = listMacAddresses();
        final String items = StringUtilities.join("", macAddresses);
        return new String(Base64Coder.encode(Utils.hash(items)));
    }

    /**
     * Get the machine id if it exists. Otherwise compute it and store it.
     */
    public static String getMachineId() {
        String machineId = systemPrefs.get("machineId", null);

        // Once a value is written to the system node, later calls return at the first lookup
        // without touching the user node.
        if(machineId == null) {
            machineId = userPrefs.get("machineId", null);
            if (machineId == null) {
                machineId = computeMachineId();
                userPrefs.put("machineId", machineId);
            }
            systemPrefs.put("machineId", machineId);
        }
        return machineId;
    }

    private static List<String> listMacAddresses() {
        List<String> allHardwareAddresses= new ArrayList<String>();
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            System.err.println("Failed to list network adapters for machine ID");
            e.printStackTrace();
            // When interfaces cannot be listed, the list comes back empty and the id is computed
            // from no addresses.
            return allHardwareAddresses;
        }
        for(NetworkInterface ni : Collections.list(networkInterfaces)) {
            if(!isUsableInterface(ni)) {
                continue;
            }
            try {
                byte[] hardwareAddress = ni.getHardwareAddress();
                // Interfaces that report no hardware address are left out rather than added as
                // empty text.
                if(hardwareAddress != null) {
                    allHardwareAddresses.add(toHex(hardwareAddress));
                }
            } catch (SocketException ex) {
                // interfaces whose address can't be read are skipped
            }
        }
        Collections.sort(allHardwareAddresses);
        return allHardwareAddresses;
    }

    private static boolean isUsableInterface(NetworkInterface ni) {
        try {
            return ni != null && ni.isUp() && !ni.isLoopback() && !ni.isVirtual();
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so the output is twice the
     * input length. Masking with 0xff turns a signed byte such as -1 into 255, giving "ff", and
     * 0xA3 gives "a3".
     */
    private static String toHex( final byte[] data )
    {
        final int l = data.length;
        final char[] out = new char[l << 1];
        for( int i = 0, j = 0; i < l; i++ )
        {
            final int v = data[i] & 0xff;
            out[j++] = hexDigit(v >>> 4);
            out[j++] = hexDigit(v & 0x0F);
        }
        return new String( out );
    }

    /**
     * toHex only passes values 0 to 15. Values 10 to 15 map to 'a' to 'f', and 0 to 9 map to '0'
     * to '9'.
     */
    private static char hexDigit(int val) {
        if(val >= 10 && val <= 15) {
            return (char)((val-10)+'a');
        }

        if(val >= 0 && val <= 9) {
            return (char)(val+'0');
        }

        return 0;
    }
}
