/*
 * Opens a branch website through an ACTION_VIEW intent. It acts only when AppSettings.activeId
 * equals allowedInstallationCode, and the installation id picks the URL. isSpecialInstallation
 * separately checks an id against a fixed set.
 */
package com.alralia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SiteLauncher {

    public static int allowedInstallationCode = 8;

    public static void openWebsite(Context ctx, int installationId) {
        // Compares activeId, not the installationId argument. A mismatch returns silently without
        // opening anything.
        if (isActiveInstallation(allowedInstallationCode)) {
            String url = "http://www.gymchain.example/";
            // Ids not listed keep the default URL.
            switch(installationId)
            {
                case 86:
                    url = "http://www.branch86.gymchain.example/";
                    break;
                case 441:
                    url = "http://www.branch441.gymchain.example/";
                    break;
                case 5103:
                    url = "http://www.branch5103.gymchain.example/";
                    break;
                case 5001:
                    url = "http://www.branch5001.gymchain.example/";
                    break;
                case 123:
                    url = "http://www.branch123.gymchain.example/";
                    break;
                case 369:
                    url = "http://www.branch369.gymchain.example/";
                    break;
            }
            Intent visitWebsite = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URL.
            ctx.startActivity(visitWebsite);
        }
    }

    /**
     * True for exactly four ids.
     */
    public static boolean isSpecialInstallation(int instId) {
        return (instId == 5212 || instId == 5242 || instId == 9212 || instId == 9242);
    }

    private static boolean isActiveInstallation(int instId) {
        return AppSettings.activeId == instId;
    }
}
