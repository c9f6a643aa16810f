// Stands in for ReactiveLocationProvider of pl.charmas Android-ReactiveLocation (not served): location updates from Android's LocationManager as an RxJava 1 Observable.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Emits each fix at the request's interval, from GPS for high accuracy and from the network
     * otherwise, and completes after the request's number of updates. Unsubscribing stops the
     * updates; a missing location permission arrives as onError.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest locationRequest) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Picks one LocationManager provider from the priority alone, GPS for high
                // accuracy and the network for every other priority, whereas the library's class
                // asks Google Play services' fused location provider, which combines sources; this
                // stub also ignores the request's fastest interval and expiration time.
                final String provider = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

                final LocationListener listener = new LocationListener() {
                    private int updates;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        subscriber.onNext(location);
                        updates++;
                        if (updates >= locationRequest.getNumUpdates()) {
                            locationManager.removeUpdates(this);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };

                try {
                    locationManager.requestLocationUpdates(provider, locationRequest.getInterval(),
                            locationRequest.getSmallestDisplacement(), listener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    subscriber.onError(e);
                    return;
                }

                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        locationManager.removeUpdates(listener);
                    }
                }));
            }
        });
    }
}
