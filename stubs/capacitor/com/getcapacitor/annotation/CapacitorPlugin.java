/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which the web app reaches the plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only name; Capacitor's own annotation also declares permissions.
     */
    String name();
}
