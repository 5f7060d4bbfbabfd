/*
 * Stand-in for the app-update service's client. No served package holds it and its server can't
 * be had, so this asks nothing and lets the caller go on.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
