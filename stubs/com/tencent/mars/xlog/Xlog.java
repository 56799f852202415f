// Stand-in for Tencent Mars Xlog (a native logging library, not served here): only the switch of
// its console output, which this stand-in keeps and nothing else reads.
package com.tencent.mars.xlog;

public class Xlog {
    private static volatile boolean sConsoleLogOpen;

    public static void setConsoleLogOpen(boolean isOpen) {
        sConsoleLogOpen = isOpen;
    }
}
