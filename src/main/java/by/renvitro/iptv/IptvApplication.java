package by.renvitro.iptv;

import a.b.a.t;

import android.app.Application;

import b.s;
import b.u;
import b.z;

import java.io.IOException;

public class IptvApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Image loading goes through an HTTP client that sends a desktop browser User-Agent
        u okHttpClient = new u.a().a(new s() {
            @Override
            public z a(a chain) throws IOException {
                return chain.a(chain.a().e().b("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36").a());
            }
        }).a();
        t.a(new t.a(this).a(new a.a.a.a(okHttpClient)).a());

    }
}
