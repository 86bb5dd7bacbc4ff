/*
 * Stand-in for FirebaseInstanceId (firebase-iid needs Google Play services and Firebase's servers, which no machine
 * here has): one id and push token per install, made on first use; deleteInstanceId drops them.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String mId;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (mId == null) {
            // The id is held in memory only; Firebase keeps it across restarts.
            mId = UUID.randomUUID().toString();
        }
        final String id = mId;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return "fcm-" + id;
            }
        });
    }

    public synchronized void deleteInstanceId() {
        mId = null;
    }
}
