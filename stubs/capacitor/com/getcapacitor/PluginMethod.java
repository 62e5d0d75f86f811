/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method that the web app may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
