/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-login). Its SDK is an
 * aar that needs Google-only packages, so it is not used here. The sign-in screens create one
 * and pass it their activity results; with no Facebook login in this build it handles none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Handles no result, unlike the SDK, which passes results to registered login
                    // callbacks.
                    return false;
                }
            };
        }
    }
}
