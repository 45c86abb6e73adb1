/*
 * Tests EidosPlugin's static calls under Robolectric, each test starting from a fresh activity
 * placed in UnityPlayer.currentActivity. USB tests attach fake HID devices through
 * ShadowHidUsbManager, and transfers go through the loopback connection shadow, so a written
 * report comes back on the next read. Permission tests grant or deny through the shadow
 * application and read the activity's last permission request. Toasts and started intents are
 * checked through ShadowToast and ShadowActivity.
 */
package com.BelviVel.Misato;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowHidUsbManager;

@RunWith(RobolectricTestRunner.class)
public class EidosPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before every test, since the plug-in calls below run with whatever activity this
        // holds.
        UnityPlayer.currentActivity = activity;
    }

    private String[] requested() {
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        // Null when the activity has not been asked for any permission yet.
        return last == null ? null : last.requestedPermissions;
    }

    private void deny(String permission) {
        shadowOf(activity.getApplication()).denyPermissions(permission);
    }

    @Test
    public void showNumDevicesToastsTheCount() {
        EidosPlugin.ShowNumDevices();
        assertEquals("Devices = 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pleaseEnableGpsOpensLocationSettings() {
        EidosPlugin.PleaseEnableGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestCallsAskForTheirPermission() {
        // At the default SDK level the calls must ask, so each request call records exactly its
        // one permission.
        assertTrue(EidosPlugin.NeedToAskPermissions());
        EidosPlugin.RequestScanPermission();
        assertArrayEquals(new String[] {BLUETOOTH_SCAN}, requested());
        EidosPlugin.RequestConnectPermission();
        assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, requested());
    }

    @Test
    public void initScanPermissionsAsksScanBeforeConnectOnlyWhenNotGranted() {
        // With both granted, InitScanPermissions asks for nothing.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        assertTrue(EidosPlugin.HasPermissions());
        EidosPlugin.InitScanPermissions();
        assertNull(requested());
        deny(BLUETOOTH_CONNECT);
        assertFalse(EidosPlugin.HasPermissions());
        EidosPlugin.InitScanPermissions();
        assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, requested());
        // With both denied only SCAN is asked, so scan is checked before connect and one request
        // holds one permission.
        deny(BLUETOOTH_SCAN);
        EidosPlugin.InitScanPermissions();
        assertArrayEquals(new String[] {BLUETOOTH_SCAN}, requested());
    }

    @Test
    public void belowApi31NothingIsAsked() {
        // SDK_INT is static, so the finally puts it back even when an assertion fails, keeping the
        // change out of later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertFalse(EidosPlugin.NeedToAskPermissions());
            assertTrue(EidosPlugin.HasPermissions());
            EidosPlugin.InitScanPermissions();
            EidosPlugin.RequestScanPermission();
            EidosPlugin.RequestConnectPermission();
            assertNull(requested());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void hexCodecConvertsBothWaysAndRejectsBadText() {
        // Output is lower case while input may be either case; null, an odd length such as "0af"
        // or a non-hex digit all give an empty array rather than an exception.
        assertEquals("0aff", EidosPlugin.byteArrayToHexString(new byte[] {0x0a, (byte) 0xff}));
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, EidosPlugin.hexStringToByteArray("0aFF"));
        assertEquals(0, EidosPlugin.hexStringToByteArray(null).length);
        assertEquals(0, EidosPlugin.hexStringToByteArray("0af").length);
        assertEquals(0, EidosPlugin.hexStringToByteArray("0azz").length);
    }

    @Test
    public void initListListsMatchingSerialsAlone() {
        assertEquals("", EidosPlugin.InitList());
        ShadowHidUsbManager.attach(1, 2, "OTHER", true);
        assertEquals("", EidosPlugin.InitList());
        ShadowHidUsbManager.attach(4617, 45393, "A1", true);
        ShadowHidUsbManager.attach(4617, 45393, "B2", true);
        // Compared as sets because the order in which devices are listed is not fixed.
        assertEquals(Set.of("A1", "B2"), Set.of(EidosPlugin.InitList().split(",")));
    }

    @Test
    public void writeSendsTheReportAndReadReturnsItsFirst64Bytes() {
        // Before any device is attached, Write returns "no connection" instead of a count.
        assertEquals("no connection", EidosPlugin.Write("00"));
        ShadowHidUsbManager.attach(4617, 45393, "A1", true);
        byte[] report = new byte[65];
        Arrays.fill(report, (byte) 0xa5);
        assertEquals("65", EidosPlugin.Write(EidosPlugin.byteArrayToHexString(report)));
        // 64 bytes of a5 give 128 hex digits; the second Read finds no kept report and returns 128
        // zeros.
        assertEquals("a5".repeat(64), EidosPlugin.Read("500"));
        assertEquals("0".repeat(128), EidosPlugin.Read("500"));
        // The timeout is parsed as a decimal integer, so "abc" throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> EidosPlugin.Read("abc"));
        UsbDeviceConnection first = ReflectionHelpers.getStaticField(EidosPlugin.class, "mConnection");
        assertEquals("64", EidosPlugin.Write("a5".repeat(64)));
        // Endpoint 0x01 is OUT and the 1-byte buffer fits, so the -1 can only come from the closed
        // flag: a second Write closes the connection it replaces.
        assertEquals(-1, first.bulkTransfer(new UsbEndpoint(0x01, 3, 64, 1), new byte[1], 1, 0));
    }

    @Test
    public void onlyARefusedPermissionShowsTheDenial() {
        // Granted at attach time, so the permission answer after idle() shows no toast.
        ShadowHidUsbManager.attach(4617, 45393, "A1", true);
        EidosPlugin.initUsbDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // Same serial again with granted false updates the device's grant, so the next permission
        // answer is a refusal and toasts the denial.
        ShadowHidUsbManager.attach(4617, 45393, "A1", false);
        EidosPlugin.initUsbDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("permission denied for device "));
    }
}
