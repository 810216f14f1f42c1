/*
 * Routes startup. When Hook.configExists is true, it blocks in preCacheBeforeStart until the
 * MstService and AssetService threads finish and then opens LibMainActivity. Otherwise it opens
 * ServerSettingActivity with the startgame extra set to true.
 */
package com.bravilix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.Hook;
import com.unity3d.player.asset.AssetService;
import com.unity3d.player.mst.MstService;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Hook.configExists(this)) {
            preCacheBeforeStart();
            startActivity(new Intent(this, LibMainActivity.class));
        } else {
            Intent intent = new Intent(this, ServerSettingActivity.class);
            intent.putExtra("startgame", true);
            startActivity(intent);
        }
    }

    /**
     * Runs inside onCreate, so the activity waits on both joins; a null MST thread is skipped and
     * any exception from join is ignored.
     */
    private void preCacheBeforeStart() {
        Thread mstThread = MstService.initialize(this);
        Thread assetThread = AssetService.initialize(this);
        if (mstThread != null) {
            try {
                mstThread.join();
            } catch (Exception e) {}
        }
        try {
            assetThread.join();
        } catch (Exception e) {}
    }
}
