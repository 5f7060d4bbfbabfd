/*
 * Plain Activity subclass that adds no behaviour of its own.
 */
package com.talvedor.eyecare.ui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
