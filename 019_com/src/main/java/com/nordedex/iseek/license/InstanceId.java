/*
 * Gives each installation a random hex identifier that is kept in preferences and cached for the
 * process. getInstanceId keeps one InstanceId per flag value, and construction reads the "inst"
 * key from the system node, creating it there if writable, or otherwise in the user node.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

/**
 * This stashes and remembers the instance ID.
 *
 */
public class InstanceId {
    private String instanceId;


    public static String getInstanceId(boolean useSystem) {
        // Keyed by the flag, so at most two instances exist, one for true and one for false.
        InstanceId instance = instances.get(useSystem);
        if(instance == null) {
            instance = new InstanceId(useSystem);
            instances.put(useSystem, instance);
        }
        return instance.instanceId;
    }

    private static Map<Boolean, InstanceId> instances = new HashMap<Boolean, InstanceId>();
    
    InstanceId(boolean useSystem) {
        // System storage is used only when a test write to system preferences succeeds.
        loadOrCreateId(useSystem && GeneiousLicense.canWritePreferences());
    }

    private final Random r = new Random();

    private synchronized void loadOrCreateId(boolean useSystemPreferences) {
        Preferences preferences = Preferences.systemNodeForPackage(Program.class);

        String INSTANCE_ID_KEY = "inst";

        instanceId = preferences.get(INSTANCE_ID_KEY, "");
        if (instanceId.equals("")) {
            if (useSystemPreferences) {
                // Long.toHexString gives unpadded two's-complement hex, so 255 becomes "ff" and
                // any negative long gives 16 digits.
                instanceId = Long.toHexString(r.nextLong());
                preferences.put(INSTANCE_ID_KEY, instanceId);
            // This user can't save system preferences,
            // but may be able to save user preferences
            } else {
                // Reached only when the system node had no id and is not writable.
                preferences = Preferences.userNodeForPackage(Program.class);
                instanceId = preferences.get(INSTANCE_ID_KEY, "");
                if (instanceId.equals("")) {
                    instanceId = Long.toHexString(r.nextLong());
                    preferences.put(INSTANCE_ID_KEY, instanceId);
                }
            }
        }
    }
}
