package org.libsdl.app;

import android.app.Activity;

/**
 * Stand-in for SDL's game host activity (SDL is not served and a game host is not rebuilt): a plain
 * Activity that BridgeGeneral starts with the extras appurl, appid and userdata.
 */
public class SDLActivity extends Activity {
}
