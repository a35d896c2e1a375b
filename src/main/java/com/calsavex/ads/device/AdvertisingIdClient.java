package com.calsavex.ads.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is a helper for getting the Google Advertising ID through Google Play Services through the getAdInfo
 * synchronous method. It should only be called off the main thread as it will block until it either gets an id or
 * fails and never returns null.
 */
abstract class AdvertisingIdClient {

    /**
     * Wrapper that holds a user's advertising ID and whether the user has opted out of Ad Tracking.
     */
    public final static class AdInfo {
        final private String advertisingId;
        final private boolean limitAdTracking;

        // Used only by this class to set the values.
        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTrackingEnabled;
        }

        /** The Advertising ID for this Google Play Services client. */
        public String getId() {
            return advertisingId;
        }

        /** The value of the "limit ad tracking" setting for this Google Play Services client. */
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /**
     * Retrieves the user's AdInfo.
     *
     * <p>If Google Play Services is unavailable on the device, this method will throw an exception.
     *
     * <p>If called on the main thread, this method will throw an exception.
     *
     * @param context
     *            Context to be used for this service connection.
     * @return The user's current AdInfo.
     * @throws IOException
     *             if Google Play Services is not available or fails
     * @throws IllegalStateException
     *             if called on the main thread
     * @throws PackageManager.NameNotFoundException
     *             if the Google Play Service is not available
     * @throws Exception
     *             if a problem occurs connecting to Google Play Services
     */
    public static AdInfo getAdInfo(Context context) throws Exception {
        // Binding and then waiting for the binder blocks. The connection callback is delivered on
        // the main thread, so waiting there could never finish; the main thread is refused up
        // front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // Throws NameNotFoundException when the Play Store package is absent, so no bind is
        // attempted on such devices.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        IdServiceConnection connection = new IdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            boolean bindSuccess = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bindSuccess) {
                // Blocks with no timeout until onServiceConnected hands over the binder.
                IdServiceInterface service = new IdServiceInterface(connection.takeBinder());
                AdInfo adInfo =
                        new AdInfo(service.getAdvertisingId(), service.setAdTrackingLimited(true));
                return adInfo;
            } else {
                throw new IOException("Google Play connection failed");
            }
        } finally {
            // Runs on every path, including the IOException and failed transactions, so the
            // connection is always released.
            context.unbindService(connection);
        }
    }

    /**
     * This class is a ServiceConnection implementation to connect to GMS's ADID service.
     */
    private final static class IdServiceConnection implements ServiceConnection {
        boolean consumed = false;
        /**
         * Capacity one holds the single binder delivered on connect. A second delivery before the
         * take would block in put.
         */
        private final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If interrupted here, the binder is dropped and takeBinder keeps waiting.
                this.binderQueue.put(service);
            } catch (InterruptedException localInterruptedException) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // A connection yields its binder once. A second take would otherwise block forever on
            // the emptied queue.
            if (this.consumed) throw new IllegalStateException();
            this.consumed = true;
            return (IBinder) this.binderQueue.take();
        }
    }

    /**
     * Minimal wrapper around the advertising ID service binder.
     */
    private final static class IdServiceInterface implements IInterface {
        private final IBinder binder;


        public IdServiceInterface(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return this.binder;
        }

        /** This method gets an advertising id. */
        public String getAdvertisingId() throws Exception {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction 1 replies with the id string. readException must come first so a
                // remote failure surfaces as an exception instead of being read as data.
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        /**
         * This method is to check if a user has disabled interest-based ads.
         * @param isAdTrackingLimited A boolean, false if ads are enabled, true if disabled.
         */
        public boolean setAdTrackingLimited(boolean isAdTrackingLimited)
                throws Exception {
            boolean limitedAdTracking;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean goes over the wire as 1 or 0. A non-zero int in the reply reads back
                // as true.
                data.writeInt(isAdTrackingLimited ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                limitedAdTracking = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitedAdTracking;
        }

    }

}
