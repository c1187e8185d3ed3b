package com.google.android.gms.maps.internal;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the Google Maps renderer, which is not rebuilt here. play-services-maps loads it
 * under this name from the Play services package once its maps module fails to load, and sets up
 * CameraUpdateFactory and BitmapDescriptorFactory from it. It draws nothing: each map holds what
 * the app hands it (markers, polylines, camera moves, UI settings), so that the app's calls on the
 * map return real objects. The renderer's interfaces are served by plain objects through
 * {@link Delegate}; a call none of them answers does nothing.
 */
public class CreatorImpl extends Binder implements zze {

    public CreatorImpl() {
        attachInterface(this, "com.google.android.gms.maps.internal.ICreator");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Takes the Play services resources and version: nothing to set up. */
    @Override
    public void zza(IObjectWrapper resources, int version) {
    }

    /** The renderer of a SupportMapFragment. */
    @Override
    public IMapFragmentDelegate zzc(IObjectWrapper activity) {
        return delegate(IMapFragmentDelegate.class, new MapFragment());
    }

    @Override
    public IMapViewDelegate zza(IObjectWrapper context, GoogleMapOptions options) {
        return null;
    }

    /** Backs CameraUpdateFactory. */
    @Override
    public ICameraUpdateFactoryDelegate zze() {
        return delegate(ICameraUpdateFactoryDelegate.class, new CameraUpdates());
    }

    /** Backs BitmapDescriptorFactory. */
    @Override
    public com.google.android.gms.internal.maps.zze zzf() {
        return delegate(com.google.android.gms.internal.maps.zze.class, new Icons());
    }

    @Override
    public IStreetViewPanoramaViewDelegate zza(IObjectWrapper context, StreetViewPanoramaOptions options) {
        return null;
    }

    @Override
    public IStreetViewPanoramaFragmentDelegate zzd(IObjectWrapper activity) {
        return null;
    }

    static <T> T delegate(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Delegate(target)));
    }

    /** Hands each call on a renderer interface to the target's public method of that name and parameters. */
    public static class Delegate implements InvocationHandler {

        public final Object target;

        Delegate(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : target.toString();
            }
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (NoSuchMethodException e) {
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** A map fragment's view and its one map. */
    public static class MapFragment {

        public final Map map = new Map();
        private final IGoogleMapDelegate mapDelegate = delegate(IGoogleMapDelegate.class, map);

        public IObjectWrapper onCreateView(IObjectWrapper inflater, IObjectWrapper container, Bundle state) {
            map.view = new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap(inflater)).getContext());
            return ObjectWrapper.wrap(map.view);
        }

        /** Hands the map over on the main thread, as the renderer does once the map is ready. */
        public void getMapAsync(zzap callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.zza(mapDelegate);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            });
        }
    }

    /** A map: what the app put on it, and where its camera is. */
    public static class Map {

        public final List<Marker> markers = new ArrayList<>();
        public final List<Polyline> polylines = new ArrayList<>();
        public final List<CameraPosition> cameraMoves = new ArrayList<>();
        public final java.util.Map<String, Boolean> uiSettings = new HashMap<>();
        public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
        public float minZoom = 2;
        public float maxZoom = 21;
        public boolean myLocationEnabled;
        View view;

        public zzt addMarker(MarkerOptions options) {
            Marker marker = new Marker(options);
            markers.add(marker);
            return delegate(zzt.class, marker);
        }

        public zzz addPolyline(PolylineOptions options) {
            Polyline line = new Polyline(options.getPoints());
            polylines.add(line);
            return delegate(zzz.class, line);
        }

        public void clear() {
            markers.forEach(Marker::remove);
            polylines.forEach(Polyline::remove);
        }

        public void moveCamera(IObjectWrapper update) {
            Function<Map, CameraPosition> move = ObjectWrapper.unwrap(update);
            CameraPosition to = move.apply(this);
            camera = CameraPosition.fromLatLngZoom(to.target, Math.max(minZoom, Math.min(maxZoom, to.zoom)));
            cameraMoves.add(camera);
        }

        public void animateCamera(IObjectWrapper update) {
            moveCamera(update);
        }

        public void setMinZoomPreference(float zoom) {
            minZoom = zoom;
        }

        public void setMaxZoomPreference(float zoom) {
            maxZoom = zoom;
        }

        public void setMyLocationEnabled(boolean enabled) {
            myLocationEnabled = enabled;
        }

        public IUiSettingsDelegate getUiSettings() {
            return delegate(IUiSettingsDelegate.class, new UiSettings(uiSettings));
        }

        public IProjectionDelegate getProjection() {
            return delegate(IProjectionDelegate.class, new Projection(this));
        }

        int width() {
            return view == null ? 0 : view.getWidth();
        }

        int height() {
            return view == null ? 0 : view.getHeight();
        }
    }

    public static class Marker {

        public final LatLng position;
        public final String title;
        public final Object icon;
        public boolean removed;

        Marker(MarkerOptions options) {
            position = options.getPosition();
            title = options.getTitle();
            icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
        }

        public void remove() {
            removed = true;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Polyline {

        public final List<LatLng> points;
        public boolean removed;

        Polyline(List<LatLng> points) {
            this.points = new ArrayList<>(points);
        }

        public void remove() {
            removed = true;
        }
    }

    /** The UI switches the app sets, by name. */
    public static class UiSettings {

        private final java.util.Map<String, Boolean> switches;

        UiSettings(java.util.Map<String, Boolean> switches) {
            this.switches = switches;
        }

        public void setCompassEnabled(boolean enabled) {
            switches.put("compass", enabled);
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
            switches.put("myLocationButton", enabled);
        }

        public void setRotateGesturesEnabled(boolean enabled) {
            switches.put("rotateGestures", enabled);
        }

        public void setZoomControlsEnabled(boolean enabled) {
            switches.put("zoomControls", enabled);
        }
    }

    /**
     * Web Mercator, as the renderer's: at zoom z the world is 256 * 2^z pixels wide, and the
     * camera's target is at the centre of the map's view.
     */
    public static class Projection {

        private final Map map;

        Projection(Map map) {
            this.map = map;
        }

        public LatLng fromScreenLocation(IObjectWrapper screenPoint) {
            Point point = ObjectWrapper.unwrap(screenPoint);
            double scale = 256 * Math.pow(2, map.camera.zoom);
            double x = worldX(map.camera.target.longitude) + (point.x - map.width() / 2.0) / scale;
            double y = worldY(map.camera.target.latitude) + (point.y - map.height() / 2.0) / scale;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
        }
    }

    /** Where a longitude lies across the world's width, 0 to 1. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Where a latitude lies down the world's height, 0 (north) to 1 (south). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Camera updates: each is the move it makes on a map. */
    public static class CameraUpdates {

        public IObjectWrapper newLatLng(LatLng target) {
            return move(map -> CameraPosition.fromLatLngZoom(target, map.camera.zoom));
        }

        public IObjectWrapper newLatLngZoom(LatLng target, float zoom) {
            return move(map -> CameraPosition.fromLatLngZoom(target, zoom));
        }

        public IObjectWrapper zoomTo(float zoom) {
            return move(map -> CameraPosition.fromLatLngZoom(map.camera.target, zoom));
        }

        public IObjectWrapper newLatLngBounds(LatLngBounds bounds, int padding) {
            return move(map -> fit(bounds, map.width(), map.height(), padding));
        }

        public IObjectWrapper newLatLngBoundsWithSize(LatLngBounds bounds, int width, int height, int padding) {
            return move(map -> fit(bounds, width, height, padding));
        }

        private static IObjectWrapper move(Function<Map, CameraPosition> move) {
            return ObjectWrapper.wrap(move);
        }

        /** The bounds' centre, at the greatest zoom that shows them within the padding. */
        private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
            double across = (worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude) + 1) % 1;
            double down = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
            double scale = Math.min(Math.max(1, width - 2 * padding) / across, Math.max(1, height - 2 * padding) / down);
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) (Math.log(scale / 256) / Math.log(2)));
        }
    }

    /** Marker icons: each is the resource or bitmap it is drawn from. */
    public static class Icons {

        public IObjectWrapper zza(int resourceId) {
            return ObjectWrapper.wrap(resourceId);
        }

        public IObjectWrapper zza(Bitmap bitmap) {
            return ObjectWrapper.wrap(bitmap);
        }
    }
}
