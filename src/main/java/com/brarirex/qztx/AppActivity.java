/*
 * Hosts the game screen on top of BaseActivity, hands each lifecycle callback shown to SDK before
 * the superclass runs, and keeps the window in full-screen immersive mode. Because
 * isCheckPermission is only ever true here, onCreate always builds a PermissionChecker. If the
 * permissions are already held, the game starts at once. Otherwise a permission layout is shown,
 * and the answer comes back through onRequestPermissionsResult to the checker, whose onSuccess
 * starts the game.
 */
package com.brarirex.qztx;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.brarirex.qztx.sdk.PermissionChecker;
import com.brarirex.qztx.sdk.SDK;
import com.velvonex.sdk.utils.Log;

public class AppActivity extends BaseActivity {
	PermissionChecker mCheck = null;
	private boolean isCheckPermission = true;

	@Override
	protected Class getUpdateResourceClass() {
		// BaseActivity resolves update resources by name against this class.
		return R.class;
	}

	@Override
	public void exitGame() {
		SDK.exitGame();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		// super.onCreate runs first because BaseActivity loads the native "game" library at its
		// end, and initGame below calls into that library.
		super.onCreate(savedInstanceState);

		SDK.setActivity(this);
		SDK.onCreate(savedInstanceState);

		hideSystemNavigationBar();
		// The system can bring the bars back after the user interacts with the screen, so every
		// visibility change applies the hidden flags again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hideSystemNavigationBar();
			}
		});

		if (!isCheckPermission) {
			initGame();
		} else {
			mCheck = new PermissionChecker(this, new PermissionChecker.RequestCallback() {
				@Override
				public void onSuccess() {
					initGame();
				}
				// A refusal does nothing, so the permission layout stays shown and initGame is not
				// called.
				@Override
				public void onFail() {
				}
			});
			if (mCheck.checkPermissions()) {
				initGame();
			} else {
				showPermissionView();
			}
		}
	}

	/**
	 * Reached only when checkPermissions reports something missing, so mCheck already exists here.
	 */
	public void showPermissionView() {
		System.out.println("showPermissionView");
		setContentView(R.layout.permission);
		ImageView img_permission = findViewById(R.id.img_permission);
		img_permission.setVisibility(View.INVISIBLE);
		mCheck.requestPermissions();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		System.out.println("onRequestPermissionsResult");
		// Results go to the checker first, and the callback built in onCreate is what can start
		// the game.
		mCheck.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
	protected void onResume() {
		Log.d("onResume");

		SDK.onResume();

		super.onResume();
	}

	@Override
	protected void onPause() {
		SDK.onPause();

		super.onPause();
	}

	@Override
	protected void onStop() {
		SDK.onStop();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		SDK.onDestroy();

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		SDK.onRestart();

		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.d("onStart");

		SDK.onStart();

		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		SDK.onNewIntent(intent);

		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SDK.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		SDK.onWindowFocusChanged(hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}

	public void hideSystemNavigationBar() {
		int uiOptions;
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat on, so older versions use
		// LOW_PROFILE, which dims the bars instead of keeping them auto-hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}
}
