/*
 * Stand-in for the Cocos2d-x engine's activity, not the engine: init() shows a plain game view,
 * runOnGLThread runs the task on the caller's thread, and Back calls exitGame().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
    }

    public void init() {
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.BLACK);
        setContentView(gameView);
        Cocos2dxHelper.record("init");
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    public void exitGame() {
    }

    @Override
    public void onBackPressed() {
        exitGame();
    }
}
