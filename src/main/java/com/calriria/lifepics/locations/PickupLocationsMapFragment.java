/*
 * Shows pickup stores as markers on a Google map taken from a child SupportMapFragment. setStores
 * clears the map and both lookup tables. It then centres the camera on the user's location or,
 * when none is known, on the first store, and adds a marker for each store with parseable
 * coordinates. Tapping a marker pans the camera so the custom info window fits above the marker,
 * and tapping that window passes the store to PickupLocationsActivity.selectStore.
 * onActivityCreated seeds the map from the application-wide satisfying stores.
 */
package com.calriria.lifepics.locations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickupLocationsMapFragment extends IPickupLocationsFragment {
	
	/**
	 * May be null when the child map fragment yields no map; every map operation below checks it
	 * first.
	 */
	private GoogleMap mMap;
     /**
      * Filled only by addMarker; the info window adapter and the info-window click listener both
      * resolve a tapped marker's store through it.
      */
     private Map<Marker, Store> storeMarkerMap;
     /**
      * Keyed by the store's location id; when two stores share an id, only the later marker is
      * kept.
      */
     private Map<String, Marker> markerIdMap;
     private Marker selectedMarker; 


    /**
     * One view is inflated per adapter and refilled for each marker. Because getInfoWindow returns
     * a view, it replaces the whole default window frame.
     */
    class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View infoView;
    private ImageView image;
    private TextView storeName, address, price;

    MapInfoWindowAdapter() {
        // Runs inside setStores, so the fragment must be attached for getActivity to be non-null.
        infoView = getActivity().getLayoutInflater().inflate(ResourceUtils.getLayout(getActivity(), "lp_marker_annotation"), null);

        image = ((ImageView)infoView.findViewById(ResourceUtils.getId(getActivity(), "lp_image")));
        storeName = ((TextView)infoView.findViewById(ResourceUtils.getId(getActivity(), "lp_store_name")));
        address = ((TextView)infoView.findViewById(ResourceUtils.getId(getActivity(), "lp_address")));
        price = ((TextView)infoView.findViewById(ResourceUtils.getId(getActivity(), "lp_product_cost")));

    }

        @Override
    public View getInfoWindow(Marker marker) {

        // Only markers added through addMarker have an entry; any other marker gives a null store
        // here.
        Store store = storeMarkerMap.get(marker);

        // The same fixed drawable resource is shown for every store, whatever its merchant.
        image.setImageDrawable(getResources().getDrawable(ResourceUtils.getDrawable(getActivity(), "lp_ic_walgreens")));
        storeName.setText(store.getMerchantName());
        address.setText(store.getFullAddress());
        String priceString = (store.getSubtotalForCart() != null) ? store.getSubtotalForCart().toString() : "0.0";

        // For example, a subtotal of 12.5 shows "$12.5 + tax", and a missing subtotal shows "$0.0
        // + tax".
        price.setText("$"+priceString+" + tax");

        return infoView;
    }
        
    @Override
    public View getInfoContents(Marker marker) {
                // Not consulted while getInfoWindow returns a non-null view.
                return null;
        } 
     }
	

	public static PickupLocationsMapFragment createFragment() {
		// Unlike the list fragment, this one is not set to retain its instance.
		PickupLocationsMapFragment fragment = new PickupLocationsMapFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_pickup_locations_map"), null);

		// The map comes from the child fragment declared in the inflated layout. Both lookup
		// tables are rebuilt with each new view.
		mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(ResourceUtils.getId(getActivity(), "lp_map"))).getMap();
         storeMarkerMap = new HashMap<Marker, Store>();
         markerIdMap = new HashMap<String, Marker>();       
         
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		List<Store> satisfyingStores = new ArrayList<Store>();
		
		// Copying guards against a null shared list, so setStores gets an empty list rather than
		// null.
		if (MainApplication.getSatisfyingStores() != null && !MainApplication.getSatisfyingStores().isEmpty()) {
			satisfyingStores.addAll(MainApplication.getSatisfyingStores());
		}

		setStores(satisfyingStores);
	}

	@Override
	public void setStores(List<Store> stores) {

         // Cleared before the map check, so no stale marker mapping survives a reset even when the
         // map is unavailable.
         storeMarkerMap.clear();
         markerIdMap.clear();

		if (mMap != null) {
             {
				// Removes earlier markers so repeated setStores calls do not stack them.
				mMap.clear();

				// Without a user location, the camera centres on the first store at zoom 13.
				// Unparseable coordinates are swallowed and leave the camera where it was. When
				// there is no location and no store, setLocation receives null and does nothing.
				if (MainApplication.getCurrentUserLocation() == null && stores != null && !stores.isEmpty()) {
					try {
						Store store = stores.get(0);
						String latString = store.getLatitude();
						String lonString = store.getLongitude();

						// The empty provider name is fine because this Location only carries the
						// parsed coordinates.
						Location location = new Location("");
						location.setLatitude(Double.parseDouble(latString));
						location.setLongitude(Double.parseDouble(lonString));

						LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
					} catch (Exception e) {}
				} else {
					setLocation(MainApplication.getCurrentUserLocation());
				}
			}

             // A new adapter is installed on each call, with its own freshly inflated info view.
             mMap.setInfoWindowAdapter(new MapInfoWindowAdapter());

			for (final Store iStore : stores) {

				// A store whose latitude or longitude is missing or does not parse gets no marker.
				double lat, lon;
				try {
					lat = Double.parseDouble(iStore.getLatitude());
					lon = Double.parseDouble(iStore.getLongitude());
				} catch (Exception e) {
					continue;
				}

				LatLng storeLocation = new LatLng(lat, lon);
             // The icon resource is picked by merchant id, so merchant id 7 uses "lp_ic_logo_7".
             // Anchor (0,1) pins the icon's bottom-left corner to the store position.
             String storeLogoName = "lp_ic_logo_"+iStore.getMerchantId();
                     MarkerOptions markerOptions = new MarkerOptions()
                             .title(iStore.getStoreName())
                             .snippet(iStore.getAddress1())
                             .anchor(0,1)
                             .position(storeLocation).icon(BitmapDescriptorFactory.fromResource(ResourceUtils.getDrawable(getActivity(), storeLogoName)));

                     addMarker(markerOptions, iStore);

                     // The map holds a single info-window click listener, so the one set on the
                     // last pass is in effect. It looks up the tapped marker's store and hands it
                     // to the activity.
                     mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                 @Override
                                 public void onInfoWindowClick(Marker marker) {
                                     Store store = storeMarkerMap.get(marker);
                                     ((PickupLocationsActivity)getActivity()).selectStore(store);
                                 }
                             }
                     );

                 // Instead of centring on the tapped marker, the camera centres above and right of
                 // it, leaving room above the marker for the info window.
                 mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                     //Convert DPI to pixels size
                     @Override
                     public boolean onMarkerClick(final Marker marker) {
                         int addSize= 200;
                         int sideLength=40;

                         DisplayMetrics dm = new DisplayMetrics();
                         getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                         // Offsets are in pixels and chosen by density bucket. Densities not
                         // listed use the extra-high values of 200 up and 40 across.
                         switch(dm.densityDpi){
                             case DisplayMetrics.DENSITY_LOW:
                                addSize=80;
                                sideLength=20;
                                 break;
                             case DisplayMetrics.DENSITY_MEDIUM:
                                sideLength = 25;
                                addSize = 100;
                                 break;
                             case DisplayMetrics.DENSITY_HIGH:
                                 addSize=150;
                                 sideLength=30;
                                 break;
                             case DisplayMetrics.DENSITY_XHIGH:
                                 addSize=200;
                                 sideLength=40;
                                 break;
                             case DisplayMetrics.DENSITY_XXHIGH:
                                 addSize=200;
                                 sideLength=50;
                                 break;
                             default:
                                 addSize=200;
                                 sideLength=40;
                                 break;
                         }
                         Projection projection = mMap.getProjection();
                         final LatLng markerLatLng = marker.getPosition();
                         Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
                         // For example, on a high-density screen a marker at screen point (300,
                         // 800) gives (330, 650). After centring there, the marker sits 30 px left
                         // of and 150 px below the centre.
                         Point pointAboveMarker = new Point(markerScreenPosition.x + sideLength, markerScreenPosition.y - addSize);
                         LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointAboveMarker);

                         CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
                         mMap.animateCamera(center);

                         marker.showInfoWindow();
                         // Returning true suppresses the map's default camera move and info
                         // window, which is why this handler does both itself.
                         return true;
                     }
                 });
			}
		}
	}
     private void addMarker(MarkerOptions options, Store store) {
         if (mMap != null) {
             // Both tables are updated together, so the info window, the click handlers and the id
             // lookup agree on which store each marker stands for.
             Marker marker = mMap.addMarker(options);
             storeMarkerMap.put(marker, store);
             markerIdMap.put(store.getLocationId(), marker);
             Log.d("LifePics", "Adding marker for " + store.getMerchantName() + " loc=" + store.getAddress1());
         }
     }

	public void setLocation(Location location) {
		if (mMap != null && location != null) {
			// Turns on the map's own my-location layer before moving the camera.
			mMap.setMyLocationEnabled(true);
			LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
			// Uses the same zoom 13 as the first-store fallback in setStores.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
		}
	}
	
	 /**
     * Private class to load markers in separate thread from
     * markers' metadata source.
     * 
     *
     */
    private class LoadMarkerTask extends AsyncTask<String, Void, Bitmap> {

        private Store store;
        private LatLng location;
        private Context context;
        
        public LoadMarkerTask(Context context, Store store, LatLng location) {
            this.context = context;
            this.store = store;
            this.location = location;
        }
        
        /**
         * A local merchant logo is returned at once, on the assumption that it is a
         * BitmapDrawable. Otherwise params[0] is downloaded and decoded, and any failure gives a
         * null bitmap.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap image = null;
            
            Drawable betterLogo = store.getBetterMerchantLogo(context);
            if (betterLogo != null) {
                return ((BitmapDrawable) betterLogo).getBitmap();
            }
            
            try {
                 InputStream in = new java.net.URL(url).openStream();
                 image = BitmapFactory.decodeStream(in);
            } catch(Exception ex) {
                
            }
         
            return image;
        }
        
        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            
            // Runs on the UI thread. It builds a marker like those in setStores but with the
            // default anchor and the fetched bitmap as its icon, then records it through
            // addMarker.
            MarkerOptions markerOptions = new MarkerOptions()
                .title(store.getStoreName())
                .snippet(store.getAddress1())
                .position(location)
                .icon(BitmapDescriptorFactory.fromBitmap(bm));
            
            addMarker(markerOptions, store);
        }
    };

}
