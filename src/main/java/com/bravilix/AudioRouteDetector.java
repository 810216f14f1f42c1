/*
 * Reports the current audio output route (speaker, wired or Bluetooth) to a Unity game object and
 * pushes later changes to it. The constructor picks one of two IReceiver strategies by SDK level.
 * On API 23 and up, a device callback tracks output device ids per route; below that, a broadcast
 * receiver tracks Bluetooth A2DP and wired-headset flags. DetectAudioRoute polls, while
 * StartObservation and StopObservation register and unregister the chosen strategy. Both
 * strategies cache the last route, send changes through InvokeCallback and send diagnostics
 * through InvokeLog, using the names given to the constructor.
 */
package com.bravilix;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.HashSet;

public class AudioRouteDetector {

    /**
     * Route codes sent to Unity; they also index mm_idHashList, and a higher code wins when
     * several routes are present, so BLUETOOTH beats WIRE beats SPEAKER.
     */
    public static class AudioRoute {
        public static final int SPEAKER = 0;
        public static final int WIRE = 1;
        public static final int BLUETOOTH = 2;
        /**
         * Number of routes, used to size and scan mm_idHashList.
         */
        public static final int SIZEOF = 3;
    }

    /**
     * Shared shape of both strategies: detect polls the system, refreshes the cached route and
     * returns it, while register and unregister start and stop change delivery and are guarded so
     * that repeated calls do nothing.
     */
    interface IReceiver {
        int detect();
        void register();
        void unregister();
    }

    /**
     * Pre-API-23 strategy: keeps one flag per headset kind, updates the flags from broadcasts and
     * derives the route from them.
     */
    private class AudioRouteReceiverV21 extends BroadcastReceiver implements IReceiver {

        private IntentFilter mm_intentFilter;
        private boolean mm_isBluetoothHeadsetOn;
        private boolean mm_isWiredHeadsetOn;
        private boolean mm_isRegistered;
        private int mm_currentRoute;

        AudioRouteReceiverV21() {
            this.mm_intentFilter = new IntentFilter();
            this.mm_intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
            this.mm_intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

            // Seeds the flags and cached route at construction; this relies on the outer
            // constructor having set m_audioManager before creating this receiver.
            this.mm_currentRoute = detect();
        }

        @Override
        public int detect() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter counts as no Bluetooth, and only STATE_CONNECTED counts, so
            // connecting or disconnecting states read as off.
            boolean bluetoothConnected = adapter != null && adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;

            boolean wiredHeadsetConnected = getAudioManager().isWiredHeadsetOn();

            mm_isBluetoothHeadsetOn = bluetoothConnected;
            mm_isWiredHeadsetOn = wiredHeadsetConnected;

            mm_currentRoute = ComputeAudioRoute(bluetoothConnected, wiredHeadsetConnected);

            return mm_currentRoute;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // -1 marks a missing extra; such a broadcast leaves the Bluetooth flag as it was.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (state >= 0) {
                    mm_isBluetoothHeadsetOn = state == BluetoothProfile.STATE_CONNECTED;
                    InvokeLog("bluetooth-headset connection is changed to state: " + state);
                }
            }
            else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                // The wired flag is re-read from AudioManager rather than taken from the intent's
                // extras.
                mm_isWiredHeadsetOn = getAudioManager().isWiredHeadsetOn();
                InvokeLog("wired-headset connection is changed to: " + (mm_isWiredHeadsetOn ? "ON" : "OFF"));
            }

            int route = ComputeAudioRoute(mm_isBluetoothHeadsetOn, mm_isWiredHeadsetOn);
            // Example: plugging in a wired headset while Bluetooth is connected gives BLUETOOTH
            // both before and after, so nothing is sent.
            if (route == mm_currentRoute) {
                return;
            }

            InvokeLog("change audio route from " + mm_currentRoute + " to " + route);

            mm_currentRoute = route;
            InvokeCallback(route);
        }

        @Override
        public void register() {
            // The flag makes a second register call do nothing and lets unregister skip
            // unregisterReceiver, which throws for a receiver that is not registered.
            if (mm_isRegistered) {
                return;
            }
            mm_isRegistered = true;
            getActivity().registerReceiver(this, this.mm_intentFilter);
        }

        @Override
        public void unregister() {
            if (mm_isRegistered) {
                mm_isRegistered = false;
                getActivity().unregisterReceiver(this);
            }
        }

        /**
         * Bluetooth takes precedence over wired, and speaker is the fallback when neither is on.
         */
        private int ComputeAudioRoute(boolean bluetoothOn, boolean wiredOn) {
            if (bluetoothOn) {
                return AudioRoute.BLUETOOTH;
            }
            if (wiredOn) {
                return AudioRoute.WIRE;
            }
            return AudioRoute.SPEAKER;
        }
    }

    /**
     * API 23+ strategy: records the ids of connected output devices in one set per route and
     * derives the route from which sets are non-empty.
     */
    private class AudioRouteReceiverV23 extends AudioDeviceCallback implements IReceiver {
        /**
         * Indexed by AudioRoute code; the SPEAKER set stays empty because no device type maps to
         * it.
         */
        private HashSet<Integer>[] mm_idHashList;
        /**
         * Device types that are counted: wired headphones and wired headsets both reduce to WIRE,
         * and every other type, including the built-in speaker, is ignored.
         */
        private HashMap<Integer, Integer> mm_typeToIdHashIndexTable;
        private boolean mm_isRegistered;
        private int mm_currentRoute;

        AudioRouteReceiverV23() {
            this.mm_idHashList = new HashSet[AudioRoute.SIZEOF];
            for (int i = 0; i < AudioRoute.SIZEOF; ++i) {
                this.mm_idHashList[i] = new HashSet<Integer>();
            }
            this.mm_typeToIdHashIndexTable = new HashMap<Integer, Integer>();
            this.mm_typeToIdHashIndexTable.put(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioRoute.WIRE);
            this.mm_typeToIdHashIndexTable.put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioRoute.BLUETOOTH);
            this.mm_typeToIdHashIndexTable.put(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioRoute.WIRE);

            mm_isRegistered = false;
            // Unlike the V21 strategy, no detection runs here, so the route reads SPEAKER until
            // detect or a device callback runs.
            mm_currentRoute = AudioRoute.SPEAKER;
        }

        private int ComputeAudioRoute() {
            // Scans indices 2, 1, 0 and returns the highest one with any id; for example, one
            // Bluetooth id plus one wired id gives BLUETOOTH (2). The SPEAKER return after the
            // loop covers the case where every set is empty.
            for (int i = AudioRoute.SIZEOF; --i >= 0;) {
                if (!mm_idHashList[i].isEmpty()) {
                    return i;
                }
            }
            return AudioRoute.SPEAKER;
        }

        @Override
        public int detect() {
            // The sets are cleared first so that devices gone since the last call drop out, and
            // the result is rebuilt from the current output list.
            for (HashSet<Integer> set : mm_idHashList) {
                set.clear();
            }

            AudioDeviceInfo[] infoArray = getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo info : infoArray) {
                if (!info.isSink()) {
                    InvokeLog("Skip detecting source device, type=" + info.getType() +
                            ", id=" + info.getId());
                    continue;
                }

                Integer reduced_type = mm_typeToIdHashIndexTable.get(info.getType());
                if (reduced_type == null) {
                    InvokeLog("Skip detecting ignore-type device, reduced_type=" + reduced_type +
                            ", type=" + info.getType() + ", id=" + info.getId());
                    continue;
                }

                // Ids are kept in sets, so the same device reported twice is counted once.
                mm_idHashList[reduced_type].add(info.getId());
                InvokeLog("Detected device, reduced_type=" + reduced_type +
                        ", type=" + info.getType() + ", id=" + info.getId());

            }

            mm_currentRoute = ComputeAudioRoute();
            return mm_currentRoute;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] infoArray) {
            if (infoArray == null || infoArray.length == 0) {
                InvokeLog("Empty device list to add.");
                return;
            }

            boolean added = false;
            for (AudioDeviceInfo info : infoArray) {
                if (!info.isSink()) {
                    InvokeLog("Skip adding source device, type=" + info.getType() +
                            ", id=" + info.getId());
                    continue;
                }

                Integer reduced_type = mm_typeToIdHashIndexTable.get(info.getType());
                if (reduced_type == null) {
                    InvokeLog("Skip adding ignore-type device, reduced_type=" + reduced_type +
                            ", type=" + info.getType() + ", id=" + info.getId());
                    continue;
                }

                // Set.add returns false for an id already present, so devices already found by
                // detect, or reported again, do not trigger a callback.
                added |= mm_idHashList[reduced_type].add(info.getId());
                InvokeLog("Added device, reduced_type=" + reduced_type +
                        ", type=" + info.getType() + ", id=" + info.getId());
            }

            if (!added) {
                InvokeLog("No any device is added.");
                return;
            }

            int route = ComputeAudioRoute();
            InvokeLog("change audio route from " + mm_currentRoute + " to " + route);

            mm_currentRoute = route;
            InvokeCallback(route);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] infoArray) {
            if (infoArray == null || infoArray.length == 0) {
                InvokeLog("Empty device list to remove.");
                return;
            }

            boolean removed = false;
            for (AudioDeviceInfo info : infoArray) {
                if (!info.isSink()) {
                    InvokeLog("Skip removing source device, type=" + info.getType() +
                            ", id=" + info.getId());
                    continue;
                }

                Integer reduced_type = mm_typeToIdHashIndexTable.get(info.getType());
                if (reduced_type == null) {
                    InvokeLog("Skip removing ignore-type device, reduced_type=" + reduced_type +
                            ", type=" + info.getType() + ", id=" + info.getId());
                    continue;
                }

                removed |= mm_idHashList[reduced_type].remove(info.getId());
                InvokeLog("Removed device, reduced_type=" + reduced_type +
                        ", type=" + info.getType() + ", id=" + info.getId());
            }

            if (!removed) {
                InvokeLog("No any device is removed.");
                return;
            }

            int route = ComputeAudioRoute();
            InvokeLog("change audio route from " + mm_currentRoute + " to " + route);

            mm_currentRoute = route;
            InvokeCallback(route);
        }

        @Override
        public void register() {
            if (mm_isRegistered) {
                return;
            }
            mm_isRegistered = true;
            // With a null handler, callbacks run on the main looper, and registration itself
            // reports the devices already connected through onAudioDevicesAdded.
            getAudioManager().registerAudioDeviceCallback(this, null);
        }

        @Override
        public void unregister() {
            if (mm_isRegistered) {
                mm_isRegistered = false;
                getAudioManager().unregisterAudioDeviceCallback(this);
            }
        }
    }

    private Activity m_activity;
    private AudioManager m_audioManager;
    private String m_gameObjectName;
    private String m_methodName;
    private String m_logMethodName;
    private IReceiver m_iReceiver;

    /**
     * The AudioManager is fetched before the strategy is built, because the V21 strategy calls
     * detect in its constructor.
     */
    public AudioRouteDetector(Activity activity, String gameObjectName, String methodName, String logMethodName) {
        this.m_activity = activity;
        this.m_audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        this.m_gameObjectName = gameObjectName;
        this.m_methodName = methodName;
        this.m_logMethodName = logMethodName;

        // VERSION_CODES.M is API 23, the level where AudioDeviceCallback exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.m_iReceiver = new AudioRouteReceiverV23();
        } else {
            this.m_iReceiver = new AudioRouteReceiverV21();
        }
    }

    private void InvokeCallback(int route) {
        // The route is sent as its decimal code, for example "2" for Bluetooth, to the method
        // named at construction.
        UnityPlayer.UnitySendMessage(m_gameObjectName, m_methodName, String.valueOf(route));
    }

    private void InvokeLog(String log) {
        // Log text goes to the same game object through the separate log method name.
        UnityPlayer.UnitySendMessage(m_gameObjectName, m_logMethodName, log);
    }

    public int DetectAudioRoute() {
        return m_iReceiver.detect();
    }

    public void StartObservation() {
        m_iReceiver.register();
    }

    public void StopObservation() {
        m_iReceiver.unregister();
    }

    Activity getActivity() {
        return m_activity;
    }

    AudioManager getAudioManager() {
        return m_audioManager;
    }
}
