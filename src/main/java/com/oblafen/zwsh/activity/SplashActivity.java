/*
 * A launch screen with no content of its own. On creation it keeps the launch intent's extras and
 * runs four cleanup calls for logs, temporary pictures, upgrade packages and call records. On
 * start it forwards those extras to the main screen or to the logout path, then finishes.
 */
package com.oblafen.zwsh.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oblafen.base.AppManager;
import com.oblafen.base.FilePathSession;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.log.LogHelper;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent's extras so the next onStart forwards them instead of the
        // original launch extras.
        intentBundle = obtainIntentBundle(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentBundle = obtainIntentBundle(getIntent());

        LogHelper.deleteExpiredLog();
        FilePathSession.deleteRotateTempPicturesDir();
        FilePathSession.deleteUpgradedApks();
        CallRecordOpt.deleteExpired();
    }

    /**
     * Back is ignored, so the user cannot leave before enterApplication routes them.
     */
    @Override
    public void onBackPressed() {
    }

    private Bundle intentBundle;

    private Bundle obtainIntentBundle(Intent intent) {
        return intent == null ? null : intent.getExtras();
    }

    @Override
    protected void onStart() {
        super.onStart();
        enterApplication();
    }

    private void enterApplication() {
        // A bundle is created when the intent had no extras, because the Referer entry is always
        // added before forwarding.
        if (intentBundle == null) {
            intentBundle = new Bundle();
        }
        intentBundle.putString("Referer", SplashActivity.class.getName());
        if (AppManager.isLoggedIn()) {
            AppManager.startMainActivity(this, intentBundle);
        } else {
            AppManager.logout("应用启动", this, intentBundle);
        }
        finish();
    }
}
