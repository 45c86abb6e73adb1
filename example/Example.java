import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.BelviVel.Misato.EidosPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Does Unity's part: sets the activity that Unity runs in and calls the plug-ins' static methods. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    private int toasts;
    private ShadowActivity.PermissionsRequest request;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        EidosPlugin.ShowNumDevices();
        toast("ShowNumDevices");
        EidosPlugin.PleaseEnableGPS();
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
        System.out.println(call + " requested " + (last == request ? "nothing" : Arrays.toString(last.requestedPermissions)));
        request = last;
    }
}
