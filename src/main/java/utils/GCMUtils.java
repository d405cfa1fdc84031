/*
 * Gets a Google Cloud Messaging registration token for this app instance.
 */
package utils;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import fenteza.oasa.oasa_pilot224.R;

public class GCMUtils {

    public static String getToken(Context context) throws IOException{
        InstanceID instanceID = InstanceID.getInstance(context);
        // Requests a token for the sender id in the gcm_defaultSenderId resource, with GCM scope
        // and no extras. An IOException from this call goes straight to the caller.
        String token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        return token;
    }
}
