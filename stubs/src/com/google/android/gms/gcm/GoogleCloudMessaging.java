/*
 * Stand-in for the push messaging client, which no registry here serves: only the scope constant
 * that the app asks tokens for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
