/*
 * Obtains a Firebase messaging token for the device, reusing a stored one when there is one.
 * register first checks Google Play services through checkPlayServices, then reads the saved
 * registration id through Utility. An empty id leads to fetchToken, which asks Firebase
 * asynchronously, saves the result and reports it. Both paths write the shared token field, and
 * the handler gets isNewRegistration true for a fetched token and false for a stored one. When
 * Play services are unavailable, no handler method is called.
 */
package com.galmetra.gcmcode;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;

public class GCMClientManager {
    private Activity activity;
    private String token;
    FirebaseMessaging messaging;

    public GCMClientManager(Activity activity) {
        this.activity = activity;
        messaging = FirebaseMessaging.getInstance();
    }

    /**
     * Returns true only when Play services report SUCCESS. For a problem the user can resolve, it
     * shows the library's error dialog on the held activity; otherwise it logs. Both failure cases
     * return false.
     */
    private boolean checkPlayServices() {

        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode,
                        9000).show();
            } else {
                Log.e("GCMClientManager", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private Activity getActivity(){
        return activity;
    }

    /**
     * The held activity serves as the context both for the Play services check and for reading and
     * writing the stored registration id.
     */
    private Context getContext(){
        return activity;
    }


    /**
     * Callback notified of registration completion or error
     */
    public static abstract class RegistrationCompletedHandler {
        /**
         * isNewRegistration is true when the token was just fetched from Firebase and false when
         * it was read from storage.
         */
        public abstract void onSuccess(String registrationId,
                                       boolean isNewRegistration);

        public void onError(String errorId) {
            Log.d("GCMClientManager", errorId);
        }
    }

    /**
     * Fetches a new Firebase token, stores it and reports it to the handler
     *
     * @param handler - Instance of RegistrationCompletedHandler
     */

    private void fetchToken(RegistrationCompletedHandler handler) {
        if (messaging == null) {
            messaging = FirebaseMessaging.getInstance();
        }
        // The listener runs later, after getToken completes, so register has already returned
        // before the handler hears anything on this path.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("GCMClientManager", "getInstanceId failed:" + task.getException());
                    handler.onError("Error :" + task.getException());
                } else {
                    // Any exception while saving, logging or reporting the token becomes onError
                    // with a generic message. This includes an exception thrown by the handler's
                    // own onSuccess.
                    try {
                        token = task.getResult();
                        Utility.setRegistrationId(getContext(), token);
                        Log.i("GCMClientManager", token);
                        handler.onSuccess(token, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.onError("Error");
                    }
                }
            }


        });

    }

    public void register(final RegistrationCompletedHandler handler) {
        if (checkPlayServices()) {
            // An empty stored id means no token has been saved yet, so a fresh one is fetched
            // instead.
            token = Utility.getRegistrationId(getContext());
            if (token.length() == 0) {
                fetchToken(handler);
            } else {
                //A token is already stored for this device
                Log.e("GCMClientManager", token);
                handler.onSuccess(token, false);
            }
        } else {
            Log.e("GCMClientManager", "No valid Google Play Services APK found.");
        }
    }

}
