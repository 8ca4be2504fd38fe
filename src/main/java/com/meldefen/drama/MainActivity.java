package com.meldefen.drama;

import android.app.Activity;

public class MainActivity extends Activity {
}
