/*
 * Initializes the Fresco image library once when the application process starts, before any
 * activity runs.
 */
package co.lorrodor.lorrodor;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class App extends Application {

    private final String TAG = App.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
