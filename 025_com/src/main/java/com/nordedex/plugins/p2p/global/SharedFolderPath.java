package com.nordedex.plugins.p2p.global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the path to a shared folder.
 *
 */
@SuppressWarnings({"NullableProblems"})
public final class SharedFolderPath extends ServicePath {

    private final ServicePath sharedRoot;

    /**
     * Constructs a new SharedFolderPath
     *
     * @param sharedRoot The {@link ServicePath} of the root service that is shared
     * @param wholePath The whole {@link ServicePath} of the folder that is shared starting from the top level
     */
    public SharedFolderPath(ServicePath sharedRoot, ServicePath wholePath) {
        // The super call must come first, so the ancestry check runs after the service has already
        // been resolved.
        super(wholePath);
        if(!wholePath.startsWith(sharedRoot)) {
            throw new IllegalArgumentException("Whole path should be descendent of top level shared folder path");
        }
        this.sharedRoot = sharedRoot;
    }

    /**
     * Constructs a new SharedFolderPath
     *
     * @param components A list of strings denoting the path from the top level to the folder. The first component
     *                      should be the root shared service and the last component should be the actual shared folder.
     */
    public SharedFolderPath(List<String> components) {
        // The first component is parsed as a "/"-separated root path. The remaining components are
        // appended as single labels.
        super(new ServicePath(new ServicePath(components.get(0)), components.subList(1, components.size())));
        this.sharedRoot = new ServicePath(components.get(0));
    }

    /**
     * Constructs a new SharedFolderPath from the given {@link ServicePath}
     *
     * @param path A {@link ServicePath} designating the root service that is shared
     */
    public SharedFolderPath(ServicePath path) {
        // Treats the path as its own shared root, so getComponents returns just one element.
        super(path);
        this.sharedRoot = path;
    }

    /**
     * Gets a list of strings representing the directory components of the path. No escaping of characters is performed.
     *
     * @return a list of strings where each item is a component of the path.
     */
    public List<String> getComponents() {
        // The root path string is kept whole as the first component, even if it contains "/". The
        // rest is split by label. For example, root "Local/A" and whole path "Local/A/B/C" give
        // [Local/A, B, C].
        List<String> components = new ArrayList<String>(Collections.singletonList(sharedRoot.toString()));
        int topLevelLength = sharedRoot.toString().length();
        // Relies on toString of the whole path starting with the root's string, which the
        // startsWith check in the constructor ensures.
        String pathStub = toString().substring(topLevelLength);
        if(pathStub.length() != 0) {
            assert pathStub.substring(0, "/".length()).equals("/");
            components.addAll(Arrays.asList(pathStub.substring(1).split("/")));
        }
        return components;
    }
}
