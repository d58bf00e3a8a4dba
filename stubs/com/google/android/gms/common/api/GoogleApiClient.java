// Stand-in for Play Services sign-in (see README).
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    /**
     * Does nothing; Play Services connects asynchronously.
     */
    public void connect() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
