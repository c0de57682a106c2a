/*
 * Fetches the advertising id and the limit-ad-tracking setting by binding to a service in the
 * com.google.android.gms package. It then makes two raw binder transactions, each starting with
 * the interface token. getAdvertisingIdInfo checks the thread and the package, binds, waits up to
 * ten seconds for the binder through a one-slot queue, runs both transactions, then unbinds in
 * finally. call() recycles its request parcel itself and hands the reply parcel to its caller, who
 * must recycle it.
 */
package com.miraro.chatbot.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks the device's advertising-id service over its binder. Throws when the service is absent or
 * does not answer; call it off the main thread.
 */
public class AdvertisingIdClient {
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The wait below blocks, and ServiceConnection callbacks arrive on the main thread, so a
        // call from the main thread could never receive the binder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws PackageManager.NameNotFoundException when the package is not installed, before
        // any bind is attempted.
        context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        // Capacity 1: the first binder offered is kept, and a later offer is dropped instead of
        // blocking the callback thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs on the main thread and only hands the binder to the waiting caller thread.
                binders.offer(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        // This check sits outside the try, so when the bind fails, the unbindService in finally is
        // skipped.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Advertising id service not found");
        }
        try {
            // Returns null after ten seconds without onServiceConnected, which leads to the
            // exception below. An interruption throws InterruptedException, which still passes
            // through finally.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("Advertising id service did not answer");
            }
            // Each reply parcel is read and then recycled here, because call() leaves that to its
            // caller.
            Parcel id = call(binder, 1, false);
            String advertisingId = id.readString();
            id.recycle();
            Parcel limit = call(binder, 2, true);
            // Any non-zero int reads as true.
            boolean limited = limit.readInt() != 0;
            limit.recycle();
            return new AdInfo(advertisingId, limited);
        } finally {
            // Runs on success and on every failure after a successful bind, so the connection is
            // not left bound.
            context.unbindService(connection);
        }
    }

    /**
     * When withFlag is set, an int 1 follows the interface token; of the two transactions here,
     * only the second sets it.
     */
    private static Parcel call(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // data from it.
            reply.readException();
            return reply;
        } catch (Exception e) {
            // On failure the reply is recycled here, because the caller never receives it. The
            // data parcel is recycled in every case by finally.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
