// Stand-in for a USB HID device's connection, a loopback: a Robolectric shadow of
// UsbDeviceConnection. An OUT transfer keeps its bytes as one report; an IN transfer hands back the
// oldest kept report, or times out (-1) when none is kept. As on Android, a length past the buffer
// throws, and a closed connection's transfers fail (-1).
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private final Queue<byte[]> reports = new ArrayDeque<>();
    private boolean closed;

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (length > buffer.length) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reports.add(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] report = reports.poll();
        // Returns -1 at once, ignoring timeout; Android waits up to timeout milliseconds for an IN
        // report before failing.
        if (report == null) {
            return -1;
        }
        int count = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, 0, count);
        return count;
    }
}
