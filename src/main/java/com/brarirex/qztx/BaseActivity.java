/*
 * Base for the game's Cocos2d-x activity, with onCreate setting up the shared pieces: the
 * ImagePicker singleton, a sensor-landscape orientation, the keep-screen-on flag, a binding to
 * LocalService, battery and connectivity receivers, and last the native "game" library. The latest
 * instance is kept in a static field and returned by getApp. Subclasses call initGame only after
 * onCreate, because it starts the native side that the library load provides. onDestroy undoes the
 * binding and receivers, and when the activity is finishing it ends the whole process.
 */
package com.brarirex.qztx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.brarirex.qztx.push.Receivers;
import com.brarirex.qztx.update.Utils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class BaseActivity extends Cocos2dxActivity {

    boolean m_bound = false;
    /**
     * Static, so a second instance's onCreate replaces the connection that the first one would
     * unbind.
     */
    private static ServiceConnection m_serviceConnection;
    private static BaseActivity mActivity;

    protected abstract Class getUpdateResourceClass();

    /**
     * Looks resId up through Utils against the class a subclass returns from
     * getUpdateResourceClass.
     */
    public int getUpdateResourceId(String resId) {
        return Utils.getResourceId(getUpdateResourceClass(), resId);
    }

    public static BaseActivity getApp() {
        return mActivity;
    }

    private ImagePicker imagePicker=null;
    private Receivers.BatteryLevelReceiver batteryLevelReceiver;
    private Receivers.ConnectionReceiver connectionReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BaseActivity", "onCreate!!!!!");
        super.onCreate(savedInstanceState);
        imagePicker=ImagePicker.getInstance();
        imagePicker.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = new Intent(this, LocalService.class);
        // m_bound is set once the bind is made and stays set after a disconnect, since the binding
        // is held until onDestroy unbinds it.
        m_serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                m_bound = true;
            }
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };
        // bindService's return value marks the binding before onServiceConnected fires, so
        // onDestroy also unbinds a bind that is still pending.
        m_bound = bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
        mActivity = this;
        initHelper();
        // Loaded last, and initGame calls native code, so initGame must not run before this line.
        System.loadLibrary("game");
    }

    @Override
    protected void onDestroy() {
        Log.d("BaseActivity", "onDestroy!!!!!" + m_bound);
        super.onDestroy();
        // The flag guards unbindService, which throws for a connection that was never bound.
        if (m_bound) {
            unbindService(m_serviceConnection);
            m_bound = false;
        }
        destoryHelper();
        // Only a finishing activity exits the process, so a destroy that is not a finish keeps the
        // process alive.
        if (isFinishing()) {
            try {
                System.exit(0);
            } catch (Throwable e) {
                Log.e("BaseActivity", "BaseActivity destroy error!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BaseActivity", "onResume!!!!!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BaseActivity", "onPause!!!!!");
    }

    public static void sendAlarm(int time)
    {
    	// Only logs whether mActivity is set.
    	Log.d("BaseActivity", (mActivity!=null)+"");
    }
    
    
    public void initApplication() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    public void initGame() {
        Cocos2dxHelper.initNative();
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("lx_____BaseActivity","lx_____BaseActivity onActivityResult"+"requestCode"+requestCode+"resultCode"+resultCode);
        // ImagePicker uses request codes 15535 to 15537, so every code from 15535 up is offered to
        // the picker whatever the result, and the picker ignores a resultCode of 0.
        if (requestCode>=15535){
            Log.e("lx__imagePicke_is__true","lx__imagePicke_is__true"+imagePicker);
            if (imagePicker!=null) {
                Log.e("lx__imagePicke_is__true","lx__imagePicke___is__true");
                imagePicker.onActivityResult(requestCode, resultCode, data);
            }
            }
        // Cancelled results stop here. Any other result reaches the superclass, and a result code
        // of 99 also starts the game.
        if (resultCode != Activity.RESULT_CANCELED){
            super.onActivityResult(requestCode, resultCode, data);
            if(resultCode==99) {
                initGame();
            }
        }
    }

    private boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its high 16 bits and the minor in its low 16,
        // so 0x20000 is 2.0 and 0x30000 also passes.
        return info.reqGlEsVersion >= 0x20000;
    }

    private void destoryHelper() {
        // Pairs with initHelper, and unregisterReceiver throws for a receiver that was never
        // registered, so this relies on onCreate having reached initHelper.
        unregisterReceiver(batteryLevelReceiver);
        unregisterReceiver(connectionReceiver);
    }

    private void initHelper() {
        batteryLevelReceiver = new Receivers.BatteryLevelReceiver();
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        connectionReceiver = new Receivers.ConnectionReceiver();
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
