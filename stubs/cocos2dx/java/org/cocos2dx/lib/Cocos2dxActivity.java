/*
 * Stand-in for the Cocos2d-x engine's activity (the engine itself is not part of this project).
 * It gives the game view from onCreateView() to the window, tells Cocos2dxHelper the writable
 * path, and runs "GL thread" tasks on the activity's thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(getFilesDir().getAbsolutePath());
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static Context getContext() {
        return sContext;
    }
}
