// Stand-in for Capacitor's @CapacitorPlugin: the plugin's name and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Lacks Capacitor's requestCodes element.
     */
    String name();

    Permission[] permissions() default {};
}
