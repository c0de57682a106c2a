package com.naver.glink.android.sdk.util;

import com.squareup.otto.Bus;

/**
 * The SDK's one event bus. Events are posted and handled on the main thread.
 */
public class BusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
