// Stand-in for Capacitor's @Permission: an alias for a group of Android permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * No defaults here, unlike Capacitor.
     */
    String alias();

    String[] strings();
}
