// Stand-in for the system's USB service with a HID device attached, and for its permission dialog:
// a Robolectric shadow of UsbManager. requestPermission answers at once through the PendingIntent,
// granted or refused as the device was attached.
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowHidUsbManager extends ShadowUsbManager {

    /** Attaches a HID device whose one interface has an OUT endpoint 0x01 and an IN endpoint 0x81. */
    public static UsbDevice attach(int vendorId, int productId, String serialNumber, boolean granted) {
        UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serialNumber, vendorId, productId,
                0, 0, 0, null, null, "1.0", new UsbConfiguration[] {configuration}, serialNumber,
                false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    // The serial is returned to any package whether or not permission was granted;
                    // on Android reading a device's serial without permission throws
                    // SecurityException.
                    return serialNumber;
                }
            });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        Intent answer = new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
        // Unlike Android, no dialog is shown and this call never changes the stored grant; the
        // reply carries the grant fixed at attach time.
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
    }
}
