/*
 * Singleton with one boolean flag, where d() is true while the flag is false. b() pushes d() to
 * the state publisher of every listed session, and c() clears the flag.
 */
package com.iab.omid.library.displayio.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

public class b {
    @SuppressLint("StaticFieldLeak")
    private static b b = new b();
    private boolean a_3 = false;


    private b() {
    }

    public static b a() {
        return b;
    }

    // Pushes the current foreground state to every active ad session.
    private void e() {
        // Read once before the loop, so every session gets the same value.
        boolean isForeground = this.d();

        for (com.iab.omid.library.displayio.adsession.a session : com.iab.omid.library.displayio.b.a.a().b()) {
            session.getAdSessionStatePublisher().a(isForeground);
        }

    }

    public void a(@NonNull Context context) {
        context.getApplicationContext();
    }

    public void b() {
        this.e();
    }


    public void c() {
        this.a_3 = false;
    }


    public boolean d() {
        return !this.a_3;
    }

    public void a(a listener) {

    }

    public interface a {

    }
}
