package oracle.analytics.tablow.connector.installer;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks the Excel add-in installer for the computer that the request's User-Agent names.
 */
public final class UserAgent {
    private UserAgent() {
    }

    /**
     * The installer for Windows or macOS, or null for any other user agent.
     */
    public static Installer getInstance(HttpServletRequest req) {
        String agent = String.valueOf(req.getHeader("User-Agent"));
        String base = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
        if (agent.contains("Windows")) {
            return new Installer(base, "install.cmd", "@echo off\r\n"
                    + "reg add \"HKCU\\Software\\Microsoft\\Office\\16.0\\WEF\\Developer\" /v OracleAnalyticViews"
                    + " /t REG_SZ /d \"%~dp0manifest.xml\" /f\r\n");
        }
        if (agent.contains("Macintosh") || agent.contains("Mac OS X")) {
            String wef = "\"$HOME/Library/Containers/com.microsoft.Excel/Data/Documents/wef\"";
            return new Installer(base, "install.sh", "#!/bin/sh\nmkdir -p " + wef + "\ncp \"$(dirname \"$0\")/manifest.xml\" "
                    + wef + "/OracleAnalyticViews.xml\n");
        }
        return null;
    }
}
