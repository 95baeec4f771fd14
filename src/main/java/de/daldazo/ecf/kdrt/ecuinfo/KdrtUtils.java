/*
 * Opens a text resource for reading, first from the classpath and then from the file system. It
 * returns a buffered reader that the caller must close, or null if neither source exists.
 */
package de.daldazo.ecf.kdrt.ecuinfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Helper Methoden */
public final class KdrtUtils {
    /** Hidden Konstruktor */
    private KdrtUtils() {
    }

    public static BufferedReader getStream(String jarPath, String localPath) {
        BufferedReader in = null;
        // Versuch zuerst im Jar
        InputStream is = KDRT.class.getResourceAsStream(jarPath);
        // Decodes with the platform default charset, as FileReader below does too.
        if (is != null) {
            in = new BufferedReader(new InputStreamReader(is));
        } else {
            // Versuch lokal, sonst wird null zurueckgegeben
            try {
                in = new BufferedReader(new FileReader(localPath));
            } catch (FileNotFoundException fnf) {
            }
        }
        return in;
    }
}
