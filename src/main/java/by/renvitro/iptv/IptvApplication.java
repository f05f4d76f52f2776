/*
 * Sets up the app-wide Picasso instance when the process starts, so every Picasso.with call, such
 * as for channel logos, downloads through this OkHttp client. setSingletonInstance has to run
 * before the first Picasso.with call, and Application.onCreate runs before any activity is
 * created.
 */
package by.renvitro.iptv;

import com.squareup.picasso.Picasso;

import android.app.Application;

import com.jakewharton.picasso.OkHttp3Downloader;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;

public class IptvApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Image loading goes through an HTTP client that sends a desktop browser User-Agent
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header replaces any User-Agent the request already carries, on every image
                // request.
                return chain.proceed(chain.request().newBuilder().header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36").build());
            }
        }).build();
        Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(okHttpClient)).build());

    }
}
