package com.telvalia.V.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.utils.Utils;

/**
 * Shows the app name and its version name. The up arrow closes the screen.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        toolbar.setTitle(R.string.about_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView appName = (TextView) findViewById(R.id.about_app_name);
        appName.setText(R.string.app_name);
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, Utils.getAppVersionName(this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
