/*
 * Stand-in for the payment plugin: the payment service is not part of this code. No purchase is
 * made here, so no activity result is ever the plugin's.
 */
package net.talveren.gamelib.ggllibraryunity;

import android.content.Intent;

public class UnityPluginPayment {
    private static final UnityPluginPayment INSTANCE = new UnityPluginPayment();

    public static UnityPluginPayment instance() {
        return INSTANCE;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
