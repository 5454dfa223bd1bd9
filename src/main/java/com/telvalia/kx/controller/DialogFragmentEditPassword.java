package com.telvalia.kx.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvalia.V.event.EventBusSingleton;
import com.telvalia.V.event.EventEndEditPassword;
import com.telvalia.V.utils.Log;

/**
 * 该类主要显示对话框
 */
public class DialogFragmentEditPassword extends DialogFragment {
    private Log log;
    private EditText editTextPassword;

    public static DialogFragmentEditPassword newInstance(String ssid) {
        DialogFragmentEditPassword f = new DialogFragmentEditPassword();
        Bundle args = new Bundle();
        args.putString("ssid",ssid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new Log(this.getClass());
        log.info("onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("onResume");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                log.info("postDelayed");
                InputMethodManager imm = (InputMethodManager)editTextPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.info("onCreateDialog");
        String ssid = getArguments().getString("ssid");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ssid);
        builder.setMessage("输入密码:");

        editTextPassword = new EditText(getActivity());
        editTextPassword.setFocusable(true);
        editTextPassword.setFocusableInTouchMode(true);
        editTextPassword.requestFocus();

        builder.setView(editTextPassword);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EventBusSingleton.getInstance().getEventBus().post(new EventEndEditPassword(editTextPassword.getText().toString()));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
