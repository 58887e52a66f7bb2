/*
 * Handles Firebase token refreshes by doing nothing with the new token.
 */
package de.selveria.yfuapp.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
    }
}
