// A stand-in for Unity's UnityPlayerActivity: the app's launcher activity, empty here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's creates and shows its player.
 */
public class UnityPlayerActivity extends Activity {
}
