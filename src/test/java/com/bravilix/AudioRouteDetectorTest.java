/*
 * Checks AudioRouteDetector against Robolectric's audio manager shadow. The tests cover which
 * route it picks from a set of output devices, that observation reports each route change and
 * stops when told, and the fallback path below API 23. Messages to the game are read back from
 * lines under the "Unity" log tag, matched by prefixes such as "Sound.OnRoute". The prefixes use
 * the game object and method names the detector was built with.
 */
package com.bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Build;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteDetectorTest {
    private final LibMainActivity game = Robolectric.setupActivity(LibMainActivity.class);
    private final AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
    private final AudioRouteDetector detector = new AudioRouteDetector(game, "Sound", "OnRoute", "OnLog");

    /**
     * Clearing the log makes sent see only the messages of the running test.
     */
    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /**
     * AudioDeviceInfoBuilder sets no role or id, so both are written by reflection into the
     * device's port and its handle. Without sink the port keeps its default role, which the
     * detector reports skipping as a source device.
     */
    private static AudioDeviceInfo device(int type, int id, boolean sink) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        if (sink) ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * Keeps, in order, only the messages for one method name.
     */
    private static List<String> sent(String method) {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Sound." + method)).collect(Collectors.toList());
    }

    @Test
    public void detectsTheRouteBluetoothFirst() {
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 1, true);
        AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 2, true);
        // Devices 3 and 4 are left out: the headphones (type 4, not a sink) as a source device and
        // the built-in speaker as an ignored type. Wired and Bluetooth both remain, and Bluetooth
        // is expected to win.
        shadowOf(audio).setOutputDevices(List.of(wired, bluetooth,
                device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 3, false),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 4, true)));
        assertEquals(AudioRouteDetector.AudioRoute.BLUETOOTH, detector.DetectAudioRoute());
        List<String> log = sent("OnLog");
        // The third and fourth OnLog messages must be the skips for the headphones and the
        // speaker.
        assertTrue(log.get(2), log.get(2).startsWith("Sound.OnLog(Skip detecting source device, type=4"));
        assertTrue(log.get(3), log.get(3).startsWith("Sound.OnLog(Skip detecting ignore-type device"));

        shadowOf(audio).setOutputDevices(List.of(wired));
        // With only the wired headset the route is WIRE, and with no devices it falls back to
        // SPEAKER.
        assertEquals(AudioRouteDetector.AudioRoute.WIRE, detector.DetectAudioRoute());
        shadowOf(audio).setOutputDevices(List.of());
        assertEquals(AudioRouteDetector.AudioRoute.SPEAKER, detector.DetectAudioRoute());
        // DetectAudioRoute only returns the route; no OnRoute message is expected from it.
        assertTrue(sent("OnRoute").isEmpty());
    }

    @Test
    public void observationSendsEachRouteChange() {
        AudioDeviceInfo headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 5, true);
        shadowOf(audio).setOutputDevices(List.of());
        // One detection with no devices runs before observation starts, so the expected messages
        // begin from the speaker route.
        detector.DetectAudioRoute();
        detector.StartObservation();
        shadowOf(audio).addOutputDevice(headphones, true);
        shadowOf(audio).removeOutputDevice(headphones, true);
        // Device callbacks arrive through the main looper, so idling runs them before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Adding, then removing, the headphones should send route 1 and then route 0.
        assertEquals(List.of("Sound.OnRoute(1)", "Sound.OnRoute(0)"), sent("OnRoute"));

        detector.StopObservation();
        shadowOf(audio).addOutputDevice(headphones, true);
        shadowOf(Looper.getMainLooper()).idle();
        // After StopObservation another added device sends nothing, so the count stays at 2.
        assertEquals(2, sent("OnRoute").size());
    }

    @Test
    public void belowApi23WithoutBluetoothTheWiredHeadsetIsTheRoute() {
        // Below 23 there are no device lists, so this case rests on the wired headset flag, with
        // Bluetooth reported as unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        audio.setWiredHeadsetOn(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked before the new detector is built so that it takes the old path. finally
        // restores it even if the assertion fails, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            AudioRouteDetector old = new AudioRouteDetector(game, "Sound", "OnRoute", "OnLog");
            assertEquals(AudioRouteDetector.AudioRoute.WIRE, old.DetectAudioRoute());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
