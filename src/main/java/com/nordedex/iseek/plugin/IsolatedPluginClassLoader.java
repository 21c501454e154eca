package com.nordedex.iseek.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a plugin's classes from its own jars first, so that libraries a plugin bundles do not
 * clash with the versions other plugins or the application use. The Java platform and the
 * application's own classes (com.nordedex) always come from the parent, so a plugin shares the
 * application's API types.
 */
class IsolatedPluginClassLoader extends URLClassLoader {
    IsolatedPluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("com.nordedex.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
