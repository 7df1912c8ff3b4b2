package com.mivorio.dev689882.app737204;

import android.app.Application;

/**
 * Stand-in for the AirBop push-registration base application: push is not rebuilt, so it is a
 * plain Application.
 */
public class AirBopApplication extends Application {
}
