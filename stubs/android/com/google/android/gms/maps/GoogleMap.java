// Stand-in for Google Maps' GoogleMap: the real one is a renderer that needs Google Play services. It draws
// nothing; it keeps what is added and where the camera points so a run can read it back. Listeners are kept;
// camera moves fire onCameraMove, and a tap on the map's view fires onMapClick with the place under the finger.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    OnMapClickListener onMapClickListener;
    OnCameraMoveListener onCameraMoveListener;
    OnMarkerClickListener onMarkerClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = update.zoom;
        if (update.bounds != null) {
            // Centred on screen, i.e. halfway in Mercator y, which is not the middle latitude.
            double middle = (Projection.y(update.bounds.southwest) + Projection.y(update.bounds.northeast)) / 2;
            target = new LatLng(Projection.latitude(middle), update.bounds.getCenter().longitude);
            zoom = camera.zoom;
            // The box is fitted into the view less the padding on each side; a view not laid out yet keeps the zoom.
            int width = view == null ? 0 : view.getWidth() - 2 * update.padding;
            int height = view == null ? 0 : view.getHeight() - 2 * update.padding;
            // Google Maps throws IllegalStateException for bounds on a map whose size is still
            // zero; this stub falls back to the current zoom instead.
            if (width > 0 && height > 0) {
                double dx = Projection.x(update.bounds.northeast) - Projection.x(update.bounds.southwest);
                double dy = Projection.y(update.bounds.southwest) - Projection.y(update.bounds.northeast);
                double fit = Math.min(width / (dx < 0 ? dx + 1 : dx), height / dy) / Projection.worldSize(view, 0);
                zoom = (float) (Math.log(fit) / Math.log(2));
            }
        }
        camera = new CameraPosition(target, zoom);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** No animation here: the camera lands at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(view, camera.target, camera.zoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Just stored, with no permission check, whereas Google Maps throws SecurityException on
        // enabling it without a location permission granted.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
        if (view != null) {
            view.setOnTouchListener((v, event) -> {
                // Any lift of a finger counts, even at the end of a drag, whereas Google Maps
                // reports only taps; this also replaces any touch listener the view had and
                // consumes every touch.
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                    onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
                }
                return true;
            });
        }
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Stand-in only: a user's taps on a marker or its info window, and what is on the map, for a run to read back.

    public boolean tapMarker(Marker marker) {
        // With no listener, or one that returns false, Google Maps centres on the marker and opens
        // its info window; this stub does neither and just returns the result.
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public void tapInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }
}
