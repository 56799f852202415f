package com.talrivan.cupid.security;

/**
 * One installed accessibility service, as reported: its package, service class, label and
 * whether it is switched on.
 */
public class AccessibilityInfo {
    public String packageName;
    public String serviceName;
    public String label;
    public boolean enabled;
}
