/*
 * Separates a file to open from the program arguments, checking only the last argument against the
 * file system.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LaunchArguments {
    public final List<String> openFiles;
    public final List<String> arguments;

    private LaunchArguments(List<String> openFiles, List<String> arguments) {
        this.openFiles = openFiles;
        this.arguments = arguments;
    }

    /**
     * Splits the arguments: the last one is taken as a file to open if such a file exists.
     */
    public static LaunchArguments fromArgs(List<String> args) {
        List<String> filesToOpen = new ArrayList<String>();
        List<String> args1;
        if(args.size() > 0) {
            int lastIndex = args.size() - 1;
            String lastElement = args.get(lastIndex);
            // A relative path is resolved against the working directory. For example, ["-x",
            // "a.fa"] with a.fa present gives openFiles ["a.fa"] and arguments ["-x"], while a
            // missing a.fa stays an ordinary argument.
            if(new File(lastElement).exists()) {
                args1 = new ArrayList<String>(args.subList(0, lastIndex));
                filesToOpen.add(lastElement);
            } else {
                args1 = new ArrayList<String>(args);
            }
        } else {
            // With no input, the argument list is an immutable empty list.
            args1 = Collections.emptyList();
        }
        return new LaunchArguments(filesToOpen, args1);
    }
}
