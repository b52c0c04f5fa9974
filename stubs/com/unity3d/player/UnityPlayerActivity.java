// Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt here): a plain Activity,
// so that the plugin's activity can be launched without the Unity player.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
