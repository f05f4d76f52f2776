/*
 * Opens read and write streams on files in the app's cache directory, named by the caller. Both
 * methods URL-encode the name with UTF-8 first, so the same name given to either one resolves to
 * the same file.
 */
package by.renvitro.iptv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CacheStreams {

    public static InputStream openCacheInput(Context context, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        Log.log("getCacheStreamIn "+fileName);
        // Encoding turns characters such as "/" and ":" into percent escapes, so a URL-like name
        // becomes one flat file name and not nested directories.
        fileName = URLEncoder.encode(fileName, "UTF-8");
        File cacheDir = context.getCacheDir();
        File fileFull = new File(cacheDir, fileName);
        return new FileInputStream(fileFull);
    }

    public static OutputStream openCacheOutput(Context context, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        Log.log("getCacheStreamOut "+fileName);
        fileName = URLEncoder.encode(fileName, "UTF-8");
        File cacheDir = context.getCacheDir();
        File fileFull = new File(cacheDir, fileName);
        // A FileOutputStream opened this way truncates an existing file, so writing replaces the
        // previous cache entry.
        return new FileOutputStream(fileFull);
    }

}
