package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A choice of the operating systems something is available on: all, or one of Windows, Mac OS and
 * Linux. All is represented by a null platform list.
 */
class PlatformOptionValue extends Options.OptionValue {
    static final PlatformOptionValue ALL_PLATFORMS = new PlatformOptionValue("all", "All platforms", null);
    static final PlatformOptionValue WINDOWS = new PlatformOptionValue("windows", "Windows only",
            Collections.singletonList(Utils.Platform.Windows));
    static final PlatformOptionValue MAC = new PlatformOptionValue("macos", "Mac OS only",
            Collections.singletonList(Utils.Platform.MacOS));
    static final PlatformOptionValue LINUX = new PlatformOptionValue("linux", "Linux only",
            Collections.singletonList(Utils.Platform.Linux));
    static final PlatformOptionValue MAC_AND_LINUX = new PlatformOptionValue("macosAndLinux", "Mac OS and Linux",
            Arrays.asList(Utils.Platform.MacOS, Utils.Platform.Linux));
    static final List<PlatformOptionValue> VALUES = Arrays.asList(ALL_PLATFORMS, WINDOWS, MAC, LINUX, MAC_AND_LINUX);

    private final List<Utils.Platform> platforms;

    private PlatformOptionValue(String name, String label, List<Utils.Platform> platforms) {
        super(name, label);
        this.platforms = platforms;
    }

    /**
     * @return the platforms of this choice, or null for all of them
     */
    List<Utils.Platform> getPlatforms() {
        return platforms;
    }

    /**
     * @param platforms the platforms, or null for all
     * @return the choice holding exactly these platforms, or all when none does
     */
    static PlatformOptionValue fromPlatforms(List<Utils.Platform> platforms) {
        if (platforms == null) {
            return ALL_PLATFORMS;
        }
        for (PlatformOptionValue value : VALUES) {
            if (value.platforms != null && value.platforms.size() == platforms.size() && value.platforms.containsAll(platforms)) {
                return value;
            }
        }
        return ALL_PLATFORMS;
    }

    /**
     * Adds a choice of the platforms to options.
     */
    static Options.ComboBoxOption<PlatformOptionValue> createOption(Options options, PlatformOptionValue defaultValue) {
        return options.addComboBoxOption("platforms", "Available on platform:", VALUES, defaultValue);
    }
}
