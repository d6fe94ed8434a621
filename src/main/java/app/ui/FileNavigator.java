/*
 * Tracks the current directory as a path string, null at the filesystem root, and lists it through
 * a JSR-75 FileConnection. Non-null paths are built from entries that end in "/", and stepping up
 * depends on that trailing slash. sortedEntries places directories before files and sorts each
 * group without regard to case.
 */
package app.ui;

import app.core.ChainedEnumeration;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Navigates the mobile device's filesystem, listing files and directories.
 */
public final class FileNavigator {

    /**
     * null stands for the level above all filesystem roots.
     */
    private String path = null;

    public final Enumeration listEntries() {
        try {
            if (path == null) {
                return FileSystemRegistry.listRoots();
            }
            FileConnection fc = (FileConnection) Connector.open("file:///" + path,
                    Connector.READ);
            Enumeration entries = fc.list();
            fc.close();
            return entries;
        } catch (Exception e) {
            return null;
        }
    }

    public final void changeDirectory(String dirName) {
        if (dirName != null) {
            if (path != null) {
                path = path + dirName;
            } else {
                path = dirName;
            }
        } else if (path != null) {
            // Drops the trailing slash and cuts after the previous one; for example, "root/docs/"
            // becomes "root/". With "root/", no slash remains, so the path becomes null.
            path = path.substring(0, path.length() - 1);
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash >= 0) {
                path = path.substring(0, lastSlash + 1);
            } else {
                path = null;
            }
        }
    }

    public final String getPath() {
        return path;
    }

    /**
     * Entries ending in "/" count as directories; for example, "b.txt", "Z/", "a/" become "a/",
     * "Z/", "b.txt".
     */
    public static Enumeration sortedEntries(Enumeration entries) {
        if (entries == null) {
            return null;
        }
        Vector directories = new Vector();
        Vector files = new Vector();
        while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            if (entry.endsWith("/")) {
                directories.addElement(entry);
            } else {
                files.addElement(entry);
            }
        }
        if (directories.size() > 0) {
            quickSort(directories, 0, directories.size() - 1);
        }
        if (files.size() > 0) {
            quickSort(files, 0, files.size() - 1);
        }
        ChainedEnumeration merged = new ChainedEnumeration();
        merged.append(directories.elements());
        merged.append(files.elements());
        return merged;
    }

    /**
     * Partitions around a middle pivot compared in lower case. It recurses on the left part and
     * loops on the right part, which limits recursion depth.
     */
    private static void quickSort(Vector vector, int start, int end) {
        int left, right;
        do {
            right = end;
            left = start;
            String pivot = ((String) vector.elementAt((end - start) / 2 + start)).toLowerCase();
            while (left <= right) {
                while (((String) vector.elementAt(left)).toLowerCase().compareTo(pivot) < 0 && left <= end) {
                    left++;
                }
                while (((String) vector.elementAt(right)).toLowerCase().compareTo(pivot) > 0 && right >= start) {
                    right--;
                }
                // Swaps the pair that is out of place and moves both indices inward.
                if (left <= right) {
                    String temp = (String) vector.elementAt(left);
                    vector.setElementAt(vector.elementAt(right), left);
                    vector.setElementAt(temp, right);
                    left++;
                    right--;
                }
            }
            if (right > start) {
                quickSort(vector, start, right);
            }
            start = left;
        } while (left < end);
    }
}
