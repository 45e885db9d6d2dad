/*
 * Fills static fields with device, OS and app version details and makes sure the FlipletActivity's
 * ApplicationInformationManager has an ApplicationInformation record. initValues has to run before
 * any code reads these fields, as they stay null until then. The Context passed in must be a
 * FlipletActivity.
 */
package com.quatevia.sharkfest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.quatevia.sharkfest.manager.ApplicationInformationManager;
import com.quatevia.sharkfest.model.ApplicationInformation;

public class GlobalApplicationVariables {

    public static String GLOBAL_APPLICATION_ID;
    public static String UNIQUE_DEVICE_ID;
    public static String DEVICE_NAME;
    public static String DEVICE_MODEL;
    public static String SYSTEM_NAME;
    public static String SYSTEM_VERSION;
    public static String APP_VERSION;
    public static Float DEVICE_RESOLUTION_HEIGHT;
    public static Float DEVICE_RESOLUTION_WIDTH;
    public static Float DEVICE_DENSITY;
    public static Integer DEFAULT_EDITION_ID;

    /**
     * Reads the activity's stored application information and device properties; running it again
     * overwrites every field except APP_VERSION when the package lookup fails.
     */
    public static void initValues(Context context) {
        final ApplicationInformationManager applicationInformationManager = ((FlipletActivity)context).getApplicationInformationManager();
        ApplicationInformation applicationInformation = applicationInformationManager.getApplicationInformation();
        // A default record with the local web service disabled and the default remote endpoint is
        // stored only when none exists, so an existing record is never replaced.
        if (applicationInformation == null) {
            ApplicationInformation defaultApplicationInformation = new ApplicationInformation();
            defaultApplicationInformation.setLocalWebServiceEnabled(false);
            defaultApplicationInformation.setWebserviceEndpoint(context.getString(R.string.download_web_server_name_default_remote));
            applicationInformationManager.setApplicationInformation(defaultApplicationInformation);
        }

        GLOBAL_APPLICATION_ID = "YOUR_APPLICATION_ID";
        PackageInfo pInfo = null;
        // ANDROID_ID from Settings.Secure, which Android reports per device and, on newer
        // releases, per app signing key.
        UNIQUE_DEVICE_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        DEVICE_NAME = Build.DEVICE;
        DEVICE_MODEL = Build.MODEL;
        SYSTEM_VERSION = Build.VERSION.RELEASE;
        SYSTEM_NAME = "Android OS";
        try {
            // If the package lookup fails, APP_VERSION keeps whatever value it held before, null
            // on the first run.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
