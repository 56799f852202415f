/*
 * Lists the accessibility services installed on the device, enabled or not, as AccessibilityInfo
 * records with package, class name and loaded label, in the order AccessibilityManager returns
 * them.
 */
package com.talrivan.cupid.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The accessibility services installed on the device.
 */
public final class AccessibilityCheck {
    private AccessibilityCheck() {
    }

    public static List<AccessibilityInfo> getInstalledAccessibilityServiceList(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityInfo> list = new ArrayList<>();
        // When no services are installed the result is an empty list, not null.
        for (AccessibilityServiceInfo service : manager.getInstalledAccessibilityServiceList()) {
            ServiceInfo serviceInfo = service.getResolveInfo().serviceInfo;
            AccessibilityInfo info = new AccessibilityInfo();
            info.packageName = serviceInfo.packageName;
            info.serviceName = serviceInfo.name;
            // String.valueOf turns a null label into the text null instead of throwing.
            info.label = String.valueOf(serviceInfo.loadLabel(context.getPackageManager()));
            list.add(info);
        }
        return list;
    }
}
