// Stand-in for Capacitor's PermissionState: the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    /**
     * Lacks Capacitor's PROMPT_WITH_RATIONALE.
     */
    PROMPT
}
