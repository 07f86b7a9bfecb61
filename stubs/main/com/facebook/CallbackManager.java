// Stand-in for the Facebook SDK's CallbackManager: sign-in results reach LoginManager's callback directly, so no activity result is Facebook's here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Whether the result was a Facebook one: never here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
