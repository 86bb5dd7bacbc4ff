/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid needs Google Play services, which no machine here has).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
