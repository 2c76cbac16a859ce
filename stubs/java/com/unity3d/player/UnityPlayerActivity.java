package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (Unity is not here): a plain activity that UnityBridge
 * extends.
 */
public class UnityPlayerActivity extends Activity {
}
