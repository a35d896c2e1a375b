package com.calsavex.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the full-screen DioActivity. Subclasses set up the window in preCreate, before the
 * activity is created, and in postCreate, right after, before any content is set.
 */
public abstract class DioGenericActivity extends Activity {

    public interface OnOrientationChangeListener {
        void onOrientationChange(int orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preCreate();
        super.onCreate(savedInstanceState);
        postCreate();
    }

    protected void preCreate() {
    }

    protected void postCreate() {
    }
}
