package com.garlalin;

import android.app.Activity;

/** The screen the notification opens; its UI is not part of this code. */
public final class MainActivity extends Activity {
}
