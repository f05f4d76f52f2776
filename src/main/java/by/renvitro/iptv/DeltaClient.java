/*
 * Network helper for images, text and files. Images go through loadBitmapWithCache, which first
 * tries a cached copy via CacheStreams and otherwise downloads the image and writes the bytes back
 * to the cache. Text requests to the service at BASE_URL go through fetchText, which adds a fixed
 * User-Agent and returns the whole body as a string. downloadToFile copies a response into an
 * app-private file. Every request opens its own HttpURLConnection and disconnects it in a finally
 * block, and any status other than the expected one becomes an IOException.
 */
package by.renvitro.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DeltaClient {
    /**
     * Read once when the class loads, so setting the delta.base system property afterwards has no
     * effect.
     */
    private static final String BASE_URL = System.getProperty("delta.base", "http://203.0.113.25/delta");

    /**
     * A null context skips the cache and decodes straight from the network.
     */
    public static Bitmap loadBitmap(String url, Context cacheContext) throws IOException {
        return loadBitmapWithCache(url, cacheContext, false);
    }

    /**
     * Bitmaps are decoded as RGB_565, which uses two bytes per pixel and has no alpha. mutable
     * decides whether the returned bitmap can be drawn on.
     */
    static Bitmap loadBitmapWithCache(String url, Context cacheContext, boolean mutable) throws IOException {
        Bitmap bitmap = null;
        if(cacheContext == null) {
            bitmap = loadBitmapFromNetwork(url, mutable);
        } else {
            try {
                InputStream in = CacheStreams.openCacheInput(cacheContext, url);
                // A null stream means there is no cached copy, and the method falls through to the
                // download.
                if(in != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inMutable = mutable;
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    if(bitmap == null) {
                        // Thrown inside the try so that the same catch logs it and the method
                        // falls back to the network.
                        throw new IOException("Cannot decode cache");
                    }
                    return bitmap;
                }
            } catch (IOException e) {
                Log.log("No cache:" + e);
            }

            // Cache miss or unreadable cache: download, store in cache, then decode
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 3000 ms, which reaches the caller as an
            // IOException.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            try {
                int code = urlConnection.getResponseCode();
                Log.log(code);
                if (code == 200) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // The whole body is buffered so the same bytes can be written to the cache and
                    // then decoded. The loop ends on a read that returns 0 or -1.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    byte[] bytes = out.toByteArray();
                    out.close();

                    // A failed cache write is only logged, so a decoded bitmap is still returned.
                    try {
                        OutputStream stream = CacheStreams.openCacheOutput(cacheContext, url);
                        stream.write(bytes);
                        stream.close();
                    } catch (Exception e) {
                        Log.log("Cannot create cache file:");
                        Log.log(e);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inMutable = mutable;
                    // decodeByteArray returns null for bytes it cannot decode, so callers may get
                    // null without an exception.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } else {
                    throw new IOException("Response code invalid:"+code);
                }
            } finally {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Decodes directly from the response stream and stores nothing. As on the cached path, a
     * non-200 status throws after the connection is closed.
     */
    public static Bitmap loadBitmapFromNetwork(String url, boolean mutable) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(3000);
        Bitmap bitmap;
        try {
            int code = urlConnection.getResponseCode();
            Log.log(code);
            if (code == 200) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inMutable = mutable;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } else {
                throw new IOException("Response code invalid:"+code);
            }
        } finally {
            urlConnection.disconnect();
        }

        return bitmap;
    }

    private static String readStreamText(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int n;
        // Text is read in chunks of up to 1024*1024 chars. A null stream gives an empty string.
        char[] buf = new char[1024 * 1024];
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /**
     * Built once per process from the device model and Android release, then sent by fetchText on
     * every text request.
     */
    private static final String userAgent =
            "smartboxagent ("+Build.MODEL+"; Android "+Build.VERSION.RELEASE+";)";

    /**
     * The query is appended after a slash exactly as given, so callers must apply any encoding it
     * needs.
     */
    public static String fetchDelta(String query) throws IOException {
        return fetchText(BASE_URL+"/"+query);
    }

    public static String getContentDetails(String token, long id) throws IOException {
        return fetchText(BASE_URL+"/getContent.php?token="+token+"&type=details&id="+id);
    }

    public static String searchContent(String token, long category, String query) throws IOException {
        // Only keywords is URL-encoded; the token and the numeric ids are inserted as they are.
        return fetchText(BASE_URL+"/getContent.php?token="+token+"&type=search&cat_id="+category+"&keywords="+ URLEncoder.encode(query, "UTF-8"));
    }

    public static void downloadToFile(String urlString, Context context, String fileName) throws IOException {
        Log.log("cacheFile "+urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(3000);
        try {
            int code = urlConnection.getResponseCode();
            Log.log(code);
            if (code == 200) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // The file is opened only after a 200 status, so a failed request leaves any
                // existing file untouched. MODE_PRIVATE replaces the file's previous contents.
                BufferedOutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
                int n;
                // Chunk size for the copy loop, which runs until read returns -1.
                byte[] buf = new byte[4086];
                while ((n = in.read(buf)) != -1) {
                    out.write(buf,0, n);
                }
                out.close();
                in.close();
                Log.log("cacheFile finish");
            } else if(code == 302 || code == 301 || code == 303) {
                // Follow a single redirect
                String redirectLink = urlConnection.getHeaderField("Location");
                // Only one redirect is followed. If the target answers with another redirect or
                // any status other than 200, an IOException is thrown. The first connection is
                // closed here and the variable is reassigned, so the finally block closes the
                // second one.
                Log.log("redirect to "+redirectLink);
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) new URL(redirectLink).openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                code = urlConnection.getResponseCode();
                Log.log(code);
                if (code == 200) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    int n;
                    byte[] buf = new byte[4086];
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf,0, n);
                    }
                    out.close();
                    in.close();
                    Log.log("cacheFile finish");
                } else {
                    throw new IOException("Response code invalid:"+code);
                }
            } else {
                throw new IOException("Response code invalid:"+code);
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    public static String fetchText(String url) throws IOException {
        Log.log(url);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestProperty("User-Agent", userAgent);
        // Asks the server to close the connection after this response. Every non-200 status throws
        // with the code in the message, and a successful body is logged in full after reading.
        urlConnection.setRequestProperty("Connection", "close");
        try {
            int code = urlConnection.getResponseCode();
            Log.log(code);
            if (code == 200) {
                InputStream in = urlConnection.getInputStream();
                String result = readStreamText(in);
                Log.log(result);
                return result;
            } else {
                throw new IOException("Invalid token:"+code);
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Builds a JSON object with id_video, token and action "link", encrypts it with Crypto and
     * hex-encodes it with Crypto.toHex. The result is sent as a single path segment after /set/,
     * and the response text is returned.
     */
    public static String sendLinkAction(String token, long id) throws Exception {
        JSONObject ob = new JSONObject();
        ob.put("id_video", id);
        ob.put("token", token);
        ob.put("action", "link");
        Crypto crypto = new Crypto();
        String cryptoResult = Crypto.toHex(crypto.encrypt(ob.toString()));
        return fetchText(DeltaClient.BASE_URL + "/set/" + cryptoResult);
    }

    /**
     * Works the same way as sendLinkAction, except that the action is "view".
     */
    public static String sendViewAction(String token, long id) throws Exception {
        JSONObject ob = new JSONObject();
        ob.put("id_video", id);
        ob.put("token", token);
        ob.put("action", "view");
        Crypto crypto = new Crypto();
        String cryptoResult = Crypto.toHex(crypto.encrypt(ob.toString()));
        return fetchText(DeltaClient.BASE_URL + "/set/" + cryptoResult);
    }
}
