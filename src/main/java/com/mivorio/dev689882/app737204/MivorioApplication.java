/*
 * Sets up the application: MultiDex is installed as soon as the base context is attached, and
 * onCreate then stores the app context and resources in statics, creates one singleton, configures
 * and starts analytics, initializes ads and creates a second singleton, in that order.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
  private RefWatcher refWatcher;
  
  private static Context appContext;
  
  private static Resources resources;
  
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
  
  /**
   * Returns null until onCreate has run.
   */
  public static Context getAppContext() {
    return appContext;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Leak watching stays disabled; the field is only set here.
    this.refWatcher = RefWatcher.DISABLED;
    resources = getResources();
    appContext = getApplicationContext();
    // Touching the singletons creates them at startup.
    EarlyInitSingleton early = EarlyInitSingleton.Holder.INSTANCE;
    com.flurry.android.a.a("5.0.11");
    com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
    flurryConfig.b = false;
    flurryConfig.c = 2;
    com.flurry.android.a.a_2.a = new AnalyticsSessionListener();
    com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d, flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig.h, this, "YOUR_FLURRY_API_KEY");
    AdManager.init(this);
    LateInitSingleton late = LateInitSingleton.Holder.INSTANCE;
  }
}
