/*
 * Stand-in for Unity's UnityPlayerActivity (the activity that hosts the Unity player): a plain
 * Activity here, since no Unity runtime runs on this build.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
