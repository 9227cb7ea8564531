// Plain stand-in for org.webrtc: the real library is Android-only native code and cannot run under Robolectric.
package org.webrtc;

public class Logging {
    public enum Severity { LS_NONE }

    private static Severity debugOutput = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutput = severity;
    }
}
