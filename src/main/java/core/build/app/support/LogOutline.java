/*
 * Static helpers that append a value to a caller-supplied StringBuilder and log the result at
 * debug level under the given tag. The builder is changed in place, so reusing it carries earlier
 * text into the next message.
 */
package core.build.app.support;

import com.evmerel.widget.common.util.VivoLog;

import component.sdk.host.manager.SDKManager;

public final class LogOutline {
    public static void logConnector(SDKManager manager, StringBuilder sb, String tag) {
        VivoLog.d(tag, sb.append(manager.protocolConnector).toString());
    }

    public static void logWith(StringBuilder sb, boolean status, String tag) {
        VivoLog.d(tag, sb.append(status).toString());
    }

    public static void logError(Exception e, StringBuilder sb, String tag, Throwable throwable) {
        VivoLog.d(tag, sb.append(e).toString(), throwable);
    }
}
