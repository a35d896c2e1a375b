/*
 * Process-wide singleton that keeps an application context, two flags and a listener. b() sets its
 * flag and pushes the value of d() to the state publisher of each ad session returned by
 * a.a().b(). d() reports true while flag c is false. c() clears both flags and the listener.
 */
package com.iab.omid.library.displayio.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

public class b {

    @SuppressLint("StaticFieldLeak")
    private static b e = new b();

    public static b a() {
        return e;
    }

    private Context a;

    private boolean b;

    private boolean c;

    private a d;

    public interface a {
    }

    private b() {}

    // pushes the current state to every registered ad session
    private void e() {
        boolean enabled = d();

        for (com.iab.omid.library.displayio.adsession.a adSession : com.iab.omid.library.displayio.b.a.a().b()) {
            adSession.getAdSessionStatePublisher().a(enabled);
        }
    }

    public void a(@NonNull Context context) {
        // Only the application context is kept, so the static instance does not hold an Activity.
        a = context.getApplicationContext();
    }

    public void b() {
        b = true;
        e();
    }
    public void c() {
        b = false;
        c = false;
        d = null;
    }

    public boolean d() {
        return !c;
    }

    public void a(a d) {
        this.d = d;
    }
}
