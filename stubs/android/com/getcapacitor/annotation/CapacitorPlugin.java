// Stand-in for Capacitor's @CapacitorPlugin, which no reachable registry serves: the plugin's name
// for the web layer.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
