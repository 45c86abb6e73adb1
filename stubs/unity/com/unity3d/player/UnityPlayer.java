// Stand-in for Unity's com.unity3d.player.UnityPlayer: only the activity that Unity runs in.
// Compiled so that the plug-ins build; the jar leaves it out, since Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
