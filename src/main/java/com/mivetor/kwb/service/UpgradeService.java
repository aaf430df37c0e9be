package com.mivetor.kwb.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivetor.kwb.network.UpgradeManager;

/**
 * Checks the server for a newer version in the background when started with
 * ACTION_CHECK_UPGRADE; UpgradeManager prompts (over any screen) only when there is one.
 */
public class UpgradeService extends Service {
    private static final String ACTION_CHECK_UPGRADE = "com.mivetor.kwb.check_upgrade";

    private UpgradeManager mUpgradeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // One manager for the service's life, so a second start does not stack a second prompt.
        mUpgradeManager = new UpgradeManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CHECK_UPGRADE.equals(intent.getAction())) {
            mUpgradeManager.doCheck(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
