// Stand-in for Capacitor's @PluginMethod, which no reachable registry serves: marks what the web
// layer may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
