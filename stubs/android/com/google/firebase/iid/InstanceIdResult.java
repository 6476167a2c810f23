// Stand-in for Firebase's InstanceIdResult (firebase-iid), which needs the Google Play services
// app: the push token that FirebaseInstanceId.getInstanceId() gives.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
