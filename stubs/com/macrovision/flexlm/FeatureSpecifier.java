// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * Names the feature (and minimum version) a licence request asks for.
 */
public class FeatureSpecifier {
    private final String name;
    private final String version;

    public FeatureSpecifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public FeatureSpecifier(Feature feature) {
        this(feature.getName(), feature.getVersion());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
