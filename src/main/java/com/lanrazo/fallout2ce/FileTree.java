/*
 * Measures, copies and deletes directory trees, using native methods when the "fallout2-import"
 * library loads and recursive Java walks otherwise. The choice is made once, when the class
 * initializes. On a native failure, size logs it and falls back to the Java walk, delete logs it
 * and returns false, and copy passes the IOException on to the caller. During a copy, Progress
 * gets the running byte total for the whole tree.
 */
package com.lanrazo.fallout2ce;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file tree's size, copy, and removal — one native call each when there is the native
 * library, the recursive java ones otherwise. */
final class FileTree {

    private static final String TAG = "FileTree";
    /**
     * Fixed for the life of the process, so a failed load sends every later call down the Java
     * paths.
     */
    private static final boolean NATIVE = load();

    // Receives the number of bytes copied so far; may throw to stop the copy.
    interface Progress {
        void update(long copied) throws IOException;
    }

    private FileTree() {
    }

    private static boolean load() {
        try {
            System.loadLibrary("fallout2-import");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            return false;
        }
    }

    static long size(File root) {
        if (NATIVE) {
            try {
                // If this throws, the warning is logged and the Java walk below computes the size
                // instead.
                return nativeSize(root.getPath());
            } catch (IOException e) {
                Log.w(TAG, "size: " + e.getMessage());
            }
        }
        return javaSize(root);
    }

    static void copy(File source, File target, Progress progress) throws IOException {
        if (NATIVE) {
            nativeCopy(source.getPath(), target.getPath(), progress);
            return;
        }
        // The one-element array is shared by every level of the recursion, so each update gets the
        // total bytes copied across all files so far, not the bytes of the current file.
        javaCopy(source, target, new long[]{0}, progress);
    }

    static boolean delete(File root) {
        if (NATIVE) {
            try {
                // A native failure is not retried with javaDelete.
                nativeDelete(root.getPath());
                return true;
            } catch (IOException e) {
                Log.w(TAG, "delete: " + e.getMessage());
                return false;
            }
        }
        return javaDelete(root);
    }

    private static long javaSize(File node) {
        if (node.isFile()) return node.length();
        long total = 0;
        File[] children = node.listFiles();
        // listFiles gives null for an unreadable directory, which then adds zero rather than
        // failing.
        if (children != null) for (File child : children) total += javaSize(child);
        return total;
    }

    // Copies recursively, keeping each file's modification time and checking its length.
    private static void javaCopy(File source, File target, long[] copied, Progress progress) throws IOException {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("no folder: " + target.getName());
            }
            File[] children = source.listFiles();
            if (children == null) throw new IOException("not listed: " + source.getName());
            for (File child : children) {
                javaCopy(child, new File(target, child.getName()), copied, progress);
            }
            return;
        }
        // One 1 MiB buffer is allocated for each file copied.
        byte[] buffer = new byte[1 << 20];
        try (InputStream in = new FileInputStream(source);
                FileOutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied[0] += read;
                if (progress != null) progress.update(copied[0]);
            }
            // Flushes the written bytes to storage before the streams close and the length check
            // reads the target's size.
            out.getFD().sync();
        }
        target.setLastModified(source.lastModified());
        if (target.length() != source.length()) {
            throw new IOException("not copied whole: " + source.getName());
        }
    }

    // Deletes the whole tree, children first; true only if everything is gone.
    private static boolean javaDelete(File node) {
        boolean whole = true;
        File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) for (File child : children) whole &= javaDelete(child);
        // A node that is already missing counts as removed, but any child that failed still makes
        // the result false.
        return (node.delete() || !node.exists()) && whole;
    }

    private static native long nativeSize(String root) throws IOException;

    private static native void nativeCopy(String source, String target, Progress progress) throws IOException;

    private static native void nativeDelete(String root) throws IOException;
}
