/*
 * Runs the EidosPlugin and PdfCreator static calls in the order a Unity game would, inside
 * Robolectric, and prints what each call returned, toasted, started or requested. The activity
 * goes into UnityPlayer.currentActivity before any plug-in call. The USB part attaches fake HID
 * devices through ShadowHidUsbManager, writes one report and reads twice, then revokes a
 * permission and writes again. The Bluetooth permission calls follow, and last a two-page PDF is
 * built and saved under target. The fields toasts and request remember what was already printed,
 * so toast() and requested() must run right after the call they report on.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.BelviVel.Misato.EidosPlugin;
import com.dranetor.pdflibrary.PdfCreator;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowHidUsbManager;

/** Does Unity's part: sets the activity that Unity runs in and calls the plug-ins' static methods. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    /**
     * Number of toasts already printed; toast() compares ShadowToast's running total with it, so a
     * call that showed no new toast prints nothing.
     */
    private int toasts;
    /**
     * Last permission request already printed, starting null; requested() compares by reference,
     * so a call that asks for nothing leaves the same object and prints "nothing".
     */
    private ShadowActivity.PermissionsRequest request;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in a running state
        // when the plug-ins use it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // No device is attached yet, so the toast reads "Devices = 0", as EidosPluginTest checks.
        EidosPlugin.ShowNumDevices();
        toast("ShowNumDevices");

        // Two of the game's devices and one other, all with their permission granted.
        ShadowHidUsbManager.attach(4617, 45393, "EIDOS-0001", true);
        ShadowHidUsbManager.attach(4617, 45393, "EIDOS-0002", true);
        // Its ids differ from the first two, so InitList leaves its serial out and lists only
        // EIDOS-0001 and EIDOS-0002, in no fixed order.
        ShadowHidUsbManager.attach(0x1234, 0x5678, "OTHER-0003", true);
        EidosPlugin.ShowNumDevices();
        toast("ShowNumDevices");
        System.out.println("InitList returned " + EidosPlugin.InitList());
        // 65 bytes holding 0 to 64; Write answers with the count written ("65"), and Read gives
        // back the first 64 bytes as 128 hex digits.
        byte[] report = new byte[65];
        for (int i = 0; i < report.length; i++) {
            report[i] = (byte) i;
        }
        String hex = EidosPlugin.byteArrayToHexString(report);
        System.out.println("Write returned " + EidosPlugin.Write(hex));
        toast("Write");
        // The loopback connection keeps one report per write, so the first Read returns 00 to 3f
        // and the second finds nothing kept and returns 128 zeros.
        for (int i = 0; i < 2; i++) {
            System.out.println("Read returned " + EidosPlugin.Read("500"));
            toast("Read");
        }

        // Once more with the permission of the device that the plug-in opens refused.
        UsbManager usb = activity.getSystemService(UsbManager.class);
        // Takes whichever device the manager's map yields first.
        UsbDevice first = usb.getDeviceList().values().iterator().next();
        shadowOf(usb).revokePermission(first, activity.getPackageName());
        System.out.println("Write returned " + EidosPlugin.Write(hex));
        // Runs the main looper so the permission answer is delivered and its toast is shown before
        // toast() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        toast("The permission answer");
        EidosPlugin.PleaseEnableGPS();
        // Null if PleaseEnableGPS started nothing; EidosPluginTest expects the location settings
        // action.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("PleaseEnableGPS started " + started.getAction());
        System.out.println("NeedToAskPermissions returned " + EidosPlugin.NeedToAskPermissions());
        System.out.println("HasPermissions returned " + EidosPlugin.HasPermissions());
        EidosPlugin.InitScanPermissions();
        requested("InitScanPermissions");
        EidosPlugin.RequestScanPermission();
        requested("RequestScanPermission");
        EidosPlugin.RequestConnectPermission();
        requested("RequestConnectPermission");

        // Page width 300 and height 200, which become each page's MediaBox.
        PdfCreator.CreatePdfDocument(new int[] {300, 200});
        PdfCreator.StartPage();
        // Arguments: text, x, the y of the text's top, and "(red,green,blue,size,flag)".
        PdfCreator.DrawText(new String[] {"Red underlined", "20", "20", "(200,0,0,24,true)"});
        PdfCreator.DrawText(new String[] {"Blue text", "20", "60", "(0,0,200,14,false)"});
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(0, 160, 0));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Arguments: Base64 PNG, x, y, width, height; the green bitmap fills 20..140 across and
        // 100..160 down.
        PdfCreator.DrawImage(new String[] {Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "20", "100", "120", "60"});
        PdfCreator.FinishPage();
        PdfCreator.StartPage();
        // Needs this font file on the machine; PdfCreatorTest shows that a path that cannot be
        // loaded leaves the text in the default typeface without an exception.
        PdfCreator.LoadTypeface("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");
        PdfCreator.SetTypeface("DejaVuSerif.ttf");
        PdfCreator.DrawText(new String[] {"Serif text", "20", "20", "(0,0,0,24,false)"});
        PdfCreator.FinishPage();
        // Ends the document; afterwards StartPage throws IllegalStateException until
        // CreatePdfDocument is called again.
        byte[] pdf = PdfCreator.GetDocumentAsBytes();
        // Relative to the working directory; Files.write throws if target does not exist.
        File file = new File("target/example.pdf");
        Files.write(file.toPath(), pdf);
        System.out.println("GetDocumentAsBytes gave " + pdf.length + " bytes, written to " + file.getAbsolutePath());
    }

    /** Prints the toast that the call showed, if any. */
    private void toast(String call) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println(call + " showed toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** Prints the permissions that the call requested. */
    private void requested(String call) {
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        // A first call that requests nothing finds both last and request null and prints "nothing"
        // without touching last.
        System.out.println(call + " requested " + (last == request ? "nothing" : Arrays.toString(last.requestedPermissions)));
        request = last;
    }
}
