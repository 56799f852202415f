package com.talrivan.cupid.security;

/**
 * One installed accessibility service, as reported: its package, service class and label.
 */
public class AccessibilityInfo {
    public String packageName;
    public String serviceName;
    public String label;
}
