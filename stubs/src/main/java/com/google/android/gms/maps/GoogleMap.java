// Stand-in for the Google Maps renderer (the served packages have no getMap()): keeps markers,
// camera, listeners and the open info window, and shows them as views a person can tap: a line
// with the camera target, zoom and my-location flag, then per marker a tappable row with its title
// and snippet, followed, for the marker whose info window is open, by a tappable frame holding the
// info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    // Used for the projection while the view has no size yet.
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocationEnabled;
    private Marker mInfoWindowMarker;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private ScrollView mView;
    private LinearLayout mContent;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
        mInfoWindowMarker = null;
        refresh();
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) {
            mZoom = update.mZoom;
        }
        refresh();
    }

    // Moves at once: the stand-in has nothing to animate.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        refresh();
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public Projection getProjection() {
        boolean sized = mView != null && mView.getWidth() > 0 && mView.getHeight() > 0;
        return new Projection(mTarget, mZoom, sized ? mView.getWidth() : DEFAULT_WIDTH, sized ? mView.getHeight() : DEFAULT_HEIGHT);
    }

    /**
     * The real map throws a SecurityException here without location permission; this stub only
     * stores the flag for the status line and never tracks a location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        refresh();
    }

    /**
     * Called by Marker.showInfoWindow(); one info window is open at a time.
     */
    public void showInfoWindow(Marker marker) {
        // Unlike the real map, which opens no info window for a marker without a title, this stub
        // opens one for any marker.
        mInfoWindowMarker = marker;
        refresh();
    }

    View createView(Context context) {
        mView = new ScrollView(context);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mView.addView(mContent);
        refresh();
        return mView;
    }

    void destroyView() {
        mView = null;
        mContent = null;
    }

    private void refresh() {
        if (mContent == null) {
            return;
        }
        mContent.removeAllViews();
        Context context = mContent.getContext();
        mContent.addView(text(context, String.format(Locale.US, "Map at %.5f, %.5f, zoom %.1f%s",
                mTarget.latitude, mTarget.longitude, mZoom, mMyLocationEnabled ? ", my location on" : "")));

        for (final Marker marker : mMarkers) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(text(context, marker.getTitle()));
            if (marker.getSnippet() != null) {
                row.addView(text(context, marker.getSnippet()));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapMarker(marker);
                }
            });
            mContent.addView(row);

            if (marker == mInfoWindowMarker) {
                mContent.addView(infoWindow(context, marker));
            }
        }
    }

    private void tapMarker(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The default: centre on the marker and open its info window.
        mTarget = marker.getPosition();
        showInfoWindow(marker);
    }

    /**
     * The adapter's window, else its contents, else the title and snippet, in a frame whose tap
     * goes to the OnInfoWindowClickListener.
     */
    private View infoWindow(Context context, final Marker marker) {
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            window = text(context, marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
        }
        // An adapter may hand back the same view each time: take it from its previous frame.
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        // The real map draws the adapter's view as a static image and reports only taps on the
        // whole window; here the view stays live, so clickable views inside it take their own taps
        // before the frame does.
        FrameLayout frame = new FrameLayout(context);
        frame.addView(window);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        return frame;
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }
}
