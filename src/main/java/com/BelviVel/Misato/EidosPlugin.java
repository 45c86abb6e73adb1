/*
 * Bridges a Unity game to Android USB and permission services through static methods that read the
 * activity from UnityPlayer.currentActivity. initUsbDevice fills the shared static fields
 * (manager, connection, interface and endpoints) for the first attached USB device. Write, Read
 * and InitList then use those fields. Write and InitList call initUsbDevice themselves, while Read
 * relies on an earlier call. Data crosses the bridge as lowercase hex strings. The remaining
 * methods count devices, open the location settings, and check or request the Bluetooth runtime
 * permissions on API 31 and above.
 */
package com.BelviVel.Misato;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EidosPlugin
{
    /**
     * Set by ShowNumDevices and initUsbDevice, and used as the context for every toast, including
     * those from the receiver.
     */
    public static Activity curActivity;
    /**
     * The same action string builds both the PendingIntent and the IntentFilter, so the permission
     * answer reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.BelviVel.Misato.USB_PERMISSION";


    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private static InputOutputManager mInputOutputManager;
    private static UsbDeviceConnection mConnection;
    private static UsbEndpoint mOutEndpoint;
    private static UsbInterface mUsbInterface;
    private static UsbDevice mUsbDevice;
    private static Activity mReceiverActivity;
    private static UsbEndpoint mInEndpoint;
    /**
     * Reacts only to the permission action and shows a toast when access is refused. A grant is
     * not handled here, because initUsbDevice opens the device without waiting for it.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (EidosPlugin.ACTION_USB_PERMISSION.equals(action))
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(curActivity, "permission denied for device " + device, Toast.LENGTH_LONG).show();
                    }
                }
        }
    };

    /**
     * Counts devices by walking the iterator. It also refreshes curActivity and mUsbManager as a
     * side effect.
     */
    public static void ShowNumDevices()
    {

        int count = 0;
        curActivity = UnityPlayer.currentActivity;
        mUsbManager = (UsbManager)curActivity.getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        while(deviceIterator.hasNext())
        {
            deviceIterator.next();
            count++;
        }

        Toast.makeText(curActivity, "Devices = " + count, Toast.LENGTH_LONG).show();
    }
    /**
     * The local curActivity shadows the static field, so this method leaves that field unchanged.
     */
    public static void PleaseEnableGPS()
    {
        Activity curActivity = UnityPlayer.currentActivity;
        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        curActivity.startActivity(gpsOptionsIntent);
    }

    /**
     * Joins the serial numbers of every device matching the hard-coded vendor and product ids with
     * commas. For example, two matches give "S1,S2" and no match gives "". initUsbDevice runs
     * first so that mUsbManager is set, and it also opens the first attached device.
     */
    public static String InitList() {
        String out = "";
        initUsbDevice();
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getVendorId() == 4617 && device.getProductId() == 45393) {
                if (out != "") {
                    out += ",";
                }
                out += device.getSerialNumber().toString();
            }
        }
        return out;
    }
    /**
     * Stays null until ShowNumDevices or initUsbDevice runs.
     */
    public static UsbManager mUsbManager;
    // Returns the first attached USB device, if any
    private static UsbDevice findDevice(UsbManager usbManager) {
        // getDeviceList returns a HashMap, so when several devices are attached, which one comes
        // first is not fixed.
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            return deviceIterator.next();
        }
        return null;
    }

    /**
     * Only interface 0 is ever used; a device without interfaces gives null.
     */
    private static UsbInterface findInterface(UsbDevice usbDevice) {
        if (usbDevice.getInterfaceCount() > 0)
            return usbDevice.getInterface(0);
        return null;
    }


    /**
     * True exactly on API 31 and above, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime
     * permissions.
     */
    public static boolean NeedToAskPermissions()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Requests at most one permission per call, SCAN before CONNECT. CONNECT is asked for only
     * once SCAN is granted, so the caller calls again after the first answer.
     */
    public static void InitScanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
           if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
               UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 0);
            }else if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
            }
        }
    }
    /**
     * Asks for the permission even if it is already granted; below API 31 this does nothing.
     */
    public static void RequestScanPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 0);
        }
    }
    public static void RequestConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
        }
    }

    public static boolean HasPermissions() {

        // Becomes true when either of the two permissions is missing.
        boolean showMessage = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                showMessage = true;
            }
            if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                showMessage = true;
            }


        }

        // True when both permissions are granted; always true below API 31.
        return !showMessage;
    }

    public static void initUsbDevice()
    {
        curActivity = UnityPlayer.currentActivity;
        mUsbManager = (UsbManager)curActivity.getSystemService(Context.USB_SERVICE);
        // Each call builds a fresh broadcast PendingIntent with request code 0 for the permission
        // dialog's answer.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(EidosPlugin.curActivity, 0, new Intent(EidosPlugin.ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(EidosPlugin.ACTION_USB_PERMISSION);
        // Registered once for each activity.
        if (mReceiverActivity != curActivity)
            EidosPlugin.curActivity.registerReceiver(mUsbReceiver, filter);
        mReceiverActivity = curActivity;
        // The previous connection is closed first.
        if (mConnection != null)
            mConnection.close();
        mConnection = null;
        mUsbDevice = findDevice(mUsbManager);
        // With no device attached, Write reports no connection.
        if (mUsbDevice == null)
            return;
        // The permission request is asynchronous. The code goes on at once, so on first use
        // openDevice can fail before the user answers.
        mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
        mUsbInterface = findInterface(mUsbDevice);
        mOutEndpoint = null;
        mInEndpoint = null;
        // Pick the first OUT and first IN endpoints
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint mUsbEndpoint = mUsbInterface.getEndpoint(i);
            if (mOutEndpoint == null &&
                    mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                mOutEndpoint = mUsbEndpoint;
                continue;
            }
            if (mInEndpoint == null &&
                    mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                mInEndpoint = mUsbEndpoint;
                continue;
            }
        }
        // This only warns the user; the device is still opened below.
        if (mOutEndpoint == null)
            Toast.makeText(EidosPlugin.curActivity, "no endpoints", Toast.LENGTH_LONG).show();
        // A null result leaves mConnection null, which Write reports as "no connection".
        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null)
            return;
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        mConnection.claimInterface(mUsbInterface, true);
    }

    /**
     * The timeout arrives as a decimal string in milliseconds, and a non-numeric value throws
     * NumberFormatException. Read uses mConnection and mInEndpoint from the latest initUsbDevice
     * call.
     */
    public static String Read(String timeout) {
        int bytesRead = 0;

        int ms = Integer.parseInt(timeout);

        byte[] buffer = new byte[64];
        // Returns the number of bytes received, or a negative value on failure; that count is only
        // shown in the toast.
        bytesRead = mConnection.bulkTransfer(mInEndpoint, buffer, 64, ms);

        String str = "reading "+bytesRead + " bytesRead";
        Toast.makeText(curActivity, str, Toast.LENGTH_SHORT).show();
        // Encodes the whole 64-byte buffer, so the result is always 128 hex characters, and bytes
        // past bytesRead stay zero.
        return byteArrayToHexString(buffer); }

    public static String byteArrayToHexString(byte[] bytesArray) {
        StringBuilder sb = new StringBuilder();
        for(byte eachByte : bytesArray) {
            // The & 0xFF mask turns signed bytes into 0 to 255. For example, {0x0a, -1} gives
            // "0aff" rather than a negative value.
            sb.append(String.format("%02x", eachByte & 0xFF));
        }
        return sb.toString();
    }
    /**
     * Null, empty and odd-length input all give an empty array. For example, "0a1f" gives {10,
     * 31}, and "ff" decodes to 255, which byteValue turns into -1.
     */
    public static byte[] hexStringToByteArray(String s) {
        if(s == null)
            return new byte[0];
        if(s.length() % 2 != 0 || s.length() == 0)
            return new byte[0];
        byte[] b = new byte[s.length() / 2];
        try
        {
            for (int i = 0; i < s.length(); i += 2) {
                b[i / 2] = (Integer.decode("0x" + s.charAt(i) + s.charAt(i + 1))).byteValue();
            } return b;
        }
        catch (NumberFormatException e)
        {
            // A non-hex pair such as "zz" makes Integer.decode throw, which yields an empty array
            // instead of a partial one.
            return new byte[0];
        }



    }
    public static String Write(String msg) {

        // Every write reopens the device, closing the previous connection and re-requesting
        // permission.
        initUsbDevice();


        // Invalid hex becomes an empty array, so zero bytes are sent rather than an error being
        // raised.
        byte[] message = hexStringToByteArray(msg);

        if (mConnection == null) {
            String str = "No connection";
            Toast.makeText(curActivity, str, Toast.LENGTH_SHORT).show();
          return "no connection";
        }

        // Sends at most 65 bytes with a 2000 ms timeout. The result is the count written, or
        // negative on failure.
        int bytesWrote = mConnection.bulkTransfer(mOutEndpoint, message, Math.min(message.length, 65), 2000);

        String str = "writing "+bytesWrote + " bytesWrote";
        Toast.makeText(curActivity, str, Toast.LENGTH_SHORT).show();



        // The caller gets the count as text, or the literal "no connection" from the branch above.
        return String.valueOf(bytesWrote);
    }

}
