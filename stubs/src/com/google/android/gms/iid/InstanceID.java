/*
 * Stand-in for the push service's instance id, which no registry here serves. It registers with
 * no server: its token is made from the sender id and scope it is given and this app's package.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return packageName + ":" + authorizedEntity + ":" + scope;
    }
}
