/*
 * Re-reads a class's bytecode as a resource from its own class loader and defines it again in a
 * new child loader. The result is a separate Class object with the same name, and each call makes
 * a new loader, so two calls never return the same class. Bytecode can be kept in a static cache
 * keyed by the original class. The public method is synchronized, which serialises all use of the
 * shared cache map and counter.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to create new classes from existing classes by re-reading their class files and defining them
 * again in a fresh class loader.
 */
class ClassDuplicator {
    private static int duplicateCount = 0;

    public static synchronized <T> Class<T> duplicateClass(Class<? extends T> base, boolean useCache) throws IOException {
        duplicateCount++;

        byte[] bytes = null;

        // With useCache false, the cache is neither read nor updated.
        if(useCache) {
            bytes = byteCodeCache.get(base);
        }
        if(bytes == null) {
            bytes = readClassBytes(base);
            if(useCache) {
                byteCodeCache.put(base,bytes);
            }
        }

        // The new loader's parent is the original's loader, so types the duplicated class refers
        // to resolve through the parent.
        ClassDuplicatorClassLoader classEater = new ClassDuplicatorClassLoader(base.getClassLoader());
        //noinspection unchecked
        return classEater.defineClass(base.getName(), bytes);

    }

    private static Map<Class, byte[]> byteCodeCache = new HashMap<Class, byte[]>();

    private static byte[] readClassBytes(Class base) throws IOException {
        ClassLoader loader = base.getClassLoader();
        // The class name becomes a resource path, for example a.b.C becomes a/b/C.class.
        String className = base.getName().replace('.', '/');
        String fileName = className + ".class";
        InputStream is = loader.getResourceAsStream(fileName);
        if (is == null) {
            throw new IOException("Can't find class file for " + fileName);
        }
        byte[] bytes = readFully(is);
        is.close();
        return bytes;
    }

    private static class ClassDuplicatorClassLoader extends URLClassLoader {
        private ClassDuplicatorClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

         /**
          * Makes the protected defineClass reachable so the bytes are defined directly in this
          * loader.
          */
         public Class defineClass(String name, byte[] bytes) {
             return defineClass(name, bytes, 0, bytes.length);
         }
    }

    private static byte[] readFully(InputStream stream) throws IOException {
        byte[] buffer = new byte[1000];
        int pointer = 0;
        int read;

        while (true) {
            // The buffer doubles whenever it is full. For a 2500-byte stream it grows from 1000 to
            // 2000 to 4000, and the result is then trimmed to exactly 2500 bytes.
            int amountNeeded = buffer.length - pointer;
            if (amountNeeded == 0) {
                byte[] newBuffer = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
                amountNeeded = buffer.length - pointer;
            }

            read = stream.read(buffer, pointer, amountNeeded);
            if (read == -1) break;
            pointer += read;

        }

        byte[] newBuffer = new byte[pointer];
        System.arraycopy(buffer, 0, newBuffer, 0, pointer);
        return newBuffer;
    }
}
