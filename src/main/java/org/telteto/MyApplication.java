/*
 * Process-wide firmware file names for normal and AWS modules, null until assigned.
 */
package org.telteto;

import android.app.Application;

public class MyApplication extends Application {

    public static String Module_Version_Normal, Module_Version_AWS;
}
