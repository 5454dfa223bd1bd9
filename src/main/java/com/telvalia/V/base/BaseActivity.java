package com.telvalia.V.base;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.common.permission.PermissionUtil;

/**
 * Base of the app's activities. Answers to runtime permission requests go to PermissionUtil, which
 * calls the subclass's method annotated with PermissionSuccess or PermissionFail for the request
 * code.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
