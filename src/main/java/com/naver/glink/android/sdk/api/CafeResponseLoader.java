/*
 * Turns one fetch of the community info into a bus event, so subscribers learn the outcome without
 * holding a listener. Success posts LoadedEvent with the response. Any failure, whether an error
 * body or a network error, posts LoadedEvent with null, so every subscriber must null-check
 * cafeResponse.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.util.BusProvider;

/**
 * Loads the community info and posts a LoadedEvent on the bus: with the response, or with null
 * when the load failed.
 */
public class CafeResponseLoader {

    public static void load(Activity activity) {
        // The listener uses the default constructor, so no progress indicator is shown while the
        // info loads.
        Requests.cafeRequest().execute(activity, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                BusProvider.getInstance().post(new LoadedEvent(response));
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                BusProvider.getInstance().post(new LoadedEvent(null));
            }
        });
    }

    public static class LoadedEvent {
        public final Responses.CafeResponse cafeResponse;

        LoadedEvent(Responses.CafeResponse cafeResponse) {
            this.cafeResponse = cafeResponse;
        }
    }
}
