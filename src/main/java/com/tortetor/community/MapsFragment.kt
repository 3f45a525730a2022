/*
 * Shows a map of places read from a bundled text file and lets the user open a place's detail, a
 * list of nearby or starred places, or search, each pushed onto the hosting
 * BottomNavigationActivity. When the map is ready, onMapReady picks a starting camera, asking for
 * location permission once if needed, and is called again from the permission and location
 * callbacks. Each time the camera stops moving, loadPlots clears the markers and redraws up to
 * maxPlots of them inside the visible region, dimming some for users without a subscription. The
 * markers set, markedIds and selectedMarker are rebuilt together on each pass, and a tap on a
 * dimmed marker leads to the purchase popup.
 */
package com.tortetor.community

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.tortetor.R
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocationHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import app.page.edit.LocationDetailFragment
import app.page.edit.PlaceListFragment

class MapsFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    LocationHelper.LocationListener {
    private var adContainer: FrameLayout? = null

    private var googleMap: GoogleMap? = null
    /**
     * If this is set before the map is ready, onMapReady uses it instead of looking up a location;
     * onCameraMove keeps it in step with the map so later calls to onMapReady restore the current
     * view.
     */
    var cameraPosition: CameraPosition? = null
    var currentLocation: LatLng = defaultCenter
    /**
     * Markers now on the map; each tag holds the place id from the first field of its plot line.
     */
    private val markers = HashSet<Marker>()
    /**
     * Ids given a marker in the current pass, so an id that appears twice in the file gets only
     * one marker.
     */
    private val markedIds = HashMap<String, Boolean>()
    /**
     * Starred ids, reloaded from preferences at the start of every loadPlots pass.
     */
    private val starredLocations = HashMap<String, Boolean>()
    private var selectedMarker: Marker? = null
    /**
     * Lines of plots.txt, read on the first pass and kept for later ones.
     */
    private var plotLines = arrayOf<String>()
    private var mapType = GoogleMap.MAP_TYPE_NORMAL
    private var locationPermissionRequested = false
    /**
     * Registered as a field because an activity result launcher must be registered before the
     * fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> onPermissionResult(result) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.map_fragment, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)

        // These handlers cast the context to BottomNavigationActivity, so the fragment must be
        // hosted by that activity.
        view.findViewById<ImageButton>(R.id.back_btn)!!.setOnClickListener { v: View ->
            (context as BottomNavigationActivity).navigateBack()
        }

        // Lists only the places with a marker now, which means those inside the visible region,
        // capped at maxPlots.
        view.findViewById<ImageButton>(R.id.nearby_btn)!!.setOnClickListener { v: View ->
            val nearbyMarkers: MutableList<String> = ArrayList()
            val placeListFragment = PlaceListFragment()
            for (marker in markers) {
                nearbyMarkers.add(marker.tag as String)
            }
            placeListFragment.setPlaceIds(nearbyMarkers.toTypedArray())
            (context as BottomNavigationActivity).pushFragment(
                placeListFragment,
                true,
                TorteTor.getLocalizedString(context, "Nearby"),
                true
            )
        }

        view.findViewById<ImageButton>(R.id.starred_btn)!!.setOnClickListener { v: View ->
            val placeListFragment = PlaceListFragment()
            placeListFragment.setStarredFilter()
            (context as BottomNavigationActivity).pushFragment(
                placeListFragment,
                true,
                TorteTor.getLocalizedString(context, "StarredLocations"),
                true
            )
        }

        view.findViewById<View>(R.id.search_btn)!!.setOnClickListener { v: View ->
            val searchFragment = SearchFragment()
            (context as BottomNavigationActivity).pushFragment(searchFragment, true, "Search", true)
        }

        // The banner view is built in code and added to the container from the layout.
        adContainer = view.findViewById<FrameLayout>(R.id.ad_container)
        val adView = AdView(requireContext())
        adView.setAdSize(AdSize.BANNER)
        adView.setAdUnitId(TorteTor.sourceDetail)
        adContainer!!.addView(adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        return view
    }

    /**
     * Shows the bottom navigation again, which onResume hid while the map is on screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as BottomNavigationActivity).bottomNavigation.setVisibility(View.VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        (activity as BottomNavigationActivity).bottomNavigation.setVisibility(View.GONE)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        this.googleMap!!.setOnMarkerClickListener(this)
        if (TorteTor.isLoggedIn()) {
            updateMapStyle()
        } else {
            postEmptyUiUpdate()
        }
        // Only the first pass chooses a camera; later calls reuse the stored position.
        if (cameraPosition == null) {
            if (LocationHelper.hasPermission(activity)) {
                // Starts at zoom 10 on the last known location, else (none known) on the default view.
                cameraPosition = LocationHelper.lastLocation()?.let { CameraPosition(it, 10f, 0f, 0f) } ?: defaultCamera
            } else if (!locationPermissionRequested) {
                // Permission is requested at most once. Setup then stops here and resumes when
                // onMapReady is called again, through onLocationUpdated, onPermissionDenied or
                // onLocationFailed.
                locationPermissionRequested = true
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
                return
            }
        }
        // Map settings and listeners are set again on every call, which is harmless because each
        // setter replaces the previous value.
        this.googleMap?.setMapType(mapType)
        this.googleMap?.setMaxZoomPreference(maxZoom)
        this.googleMap?.setMinZoomPreference(minZoom)
        this.googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!))
        this.googleMap?.setOnCameraIdleListener { this.onCameraIdle() }
        this.googleMap?.setOnCameraMoveListener { this.onCameraMove() }
        // Draws markers only when none exist; after that, the camera idle listener redraws them.
        if (markers.isEmpty()) {
            loadPlots()
        }
    }

    private fun onPermissionResult(result: Map<String, Boolean>) {
        // Either fine or coarse access is enough; the first granted one starts updates, and
        // onLocationUpdated then resumes setup.
        for (granted in result.values) {
            if (granted) {
                LocationHelper.startUpdates(this)
                return
            }
        }

        activity?.runOnUiThread{
            onPermissionDenied()
        }
    }

    private fun onPermissionDenied() {
        // Falls back to the default view so the next onMapReady call skips the permission branch.
        cameraPosition = defaultCamera
        onMapReady(googleMap!!)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Markers are dimmed to 0.3 alpha only for users without a subscription, so any other
        // alpha opens the alert that leads to the purchase popup.
        if (marker.alpha != 1f) {
            TorteTor.showAlertCallback(requireActivity(), "MapUnsubscribed") {
                onMapUnsubscribed()
            }

            return true
        }

        // Restores the previous marker's icon before this one gets the selected icon.
        resetSelection()
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected))
        selectedMarker = marker
        val locationDetailFragment = LocationDetailFragment()
        locationDetailFragment.setTargetId(marker.tag as String)
        (context as BottomNavigationActivity).pushFragment(locationDetailFragment, true, "", true)

        return true
    }

    private fun onCameraIdle() {
        loadPlots()
    }

    private fun onCameraMove() {
        cameraPosition = googleMap!!.getCameraPosition()
    }

    private fun onMapUnsubscribed() {
        activity?.runOnUiThread {
            launchPurchasePopup()
        }
    }

    private fun launchPurchasePopup() {
        val intent = Intent(activity, PurchasePopupActivity::class.java)
        intent.putExtra("isDark", true)
        startActivity(intent)
    }

    private fun postEmptyUiUpdate() {
        activity?.runOnUiThread {
            onEmptyUiTask()
        }
    }

    private fun onEmptyUiTask() {}

    private fun loadPlots() {
        loadStarredLocations()
        // farLeft gives the north and west edges and nearRight the south and east edges of the
        // view.
        val visibleRegion: VisibleRegion = googleMap!!.getProjection().getVisibleRegion()
        val farLeft: LatLng = visibleRegion.farLeft
        var nearRight: LatLng = visibleRegion.nearRight
        var mapWidth: Double = 0.0
        // Example: farLeft longitude 170 and nearRight longitude -170 make nearRight 190, and a
        // plot at -175 is shifted to 185, which falls inside 170 to 190.
        if (nearRight.longitude < farLeft.longitude) { //International dateline
            mapWidth = 360.0
            nearRight = LatLng(nearRight.latitude, nearRight.longitude + 360.0)
        }
        // Every pass starts from an empty map, so a marker outside the new view disappears and the
        // selection is dropped.
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        markedIds.clear()
        selectedMarker = null
        if (plotLines.size == 0) {
            val input = requireActivity().getApplication().getAssets().open("plots.txt")
            plotLines = input.bufferedReader().use { it.readText() }.split("\n")
                .toTypedArray()
        }
        for (plotString in plotLines) {
            // Stops at maxPlots markers, taking them in file order, so later lines in the file may
            // never be shown.
            if (markers.size >= maxPlots) {
                return
            }
            val plot = plotString.split("|")
            // Each line must be "id|lat|lon"; any line with another field count is skipped.
            if (plot.size != 3) {
                continue
            }

            var longitude = plot[2].toDouble()
            if (mapWidth != 0.0 && longitude < 0) {
                longitude += mapWidth
            }
            if (plot[1].toDouble() > farLeft.latitude ||
                plot[1].toDouble() < nearRight.latitude ||
                longitude < farLeft.longitude ||
                longitude > nearRight.longitude
            ) {
                continue
            }

            if (markedIds[plot[0]] == null) {
                // The marker uses the unshifted longitude; the shifted one is only for the bounds
                // check.
                val markerOptions = MarkerOptions().position(
                    LatLng(
                        plot[1].toDouble(),
                        plot[2].toDouble()
                    )
                )

                if (starredLocations[plot[0]] != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_starred))
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                }

                // Takes the two characters just before the last one: for an id "P12345",
                // subSequence(3, 5) gives "34", and 34 % 3 is 1, so the marker stays opaque. Ids
                // therefore need at least three characters, with digits in those two places.
                val number = plot[0].subSequence(plot[0].lastIndex - 2, plot[0].length - 1)
                    .toString().toInt()
                if (number % 3 == 0 && !TorteTor.isSubscribed()) {
                    markerOptions.alpha(0.3f)
                }

                // The tag lets click handlers and the nearby list recover the place id from the
                // marker.
                val marker = googleMap!!.addMarker(markerOptions)!!
                marker.tag = plot[0]
                markers.add(marker)
                markedIds[plot[0]] = true
            }
        }
    }

    private fun loadStarredLocations() {
        starredLocations.clear()
        val starredLocationsString = TorteTor.getStringPref("starred_locations", "")
        // The preference holds starred ids joined by "|".
        for (location in starredLocationsString.split("|")) {
            starredLocations[location] = true
        }
    }

    private fun resetSelection() {
        resetSelectedMarker()
    }

    private fun resetSelectedMarker() {
        //restore the previously selected marker's icon, keeping the starred icon if necessary
        if (selectedMarker == null) {
            return
        }
        // Checks the tag with a safe cast, so a marker without a String tag gets the plain icon.
        if (starredLocations[selectedMarker!!.tag as? String] != null) {
            selectedMarker!!.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_starred))
        } else {
            selectedMarker!!.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
        }
        selectedMarker = null
    }

    /**
     * The reported values are ignored; only the default camera is used.
     */
    override fun onLocationFailed(
        latitude: Float,
        longitude: Float,
        country: String?,
        region: String?,
        city: String?,
        postalCode: String?
    ) {
        cameraPosition = defaultCamera
        activity?.runOnUiThread {
            onMapLoadFailed()
        }
    }

    private fun onMapLoadFailed() {
        // Runs on the UI thread, since onMapReady touches the map.
        cameraPosition = defaultCamera
        onMapReady(googleMap!!)
    }

    override fun onLocationUpdated(latitude: Float, longitude: Float) {
        // With the permission now held, onMapReady starts the camera at the location just found.
        activity?.runOnUiThread {
            onMapReady(googleMap!!)
        }
    }

    override fun onLocationUpdatesStopped() {}

    private fun updateMapStyle() {
        activity?.runOnUiThread {
            applyMapStyle()
        }
    }

    /**
     * Runs only for logged-in users, through updateMapStyle in onMapReady.
     */
    private fun applyMapStyle() {
        if (googleMap != null && googleMap!!.getUiSettings() != null) {
            googleMap!!.getUiSettings().setCompassEnabled(true)
            googleMap!!.getUiSettings().setZoomControlsEnabled(false)
            googleMap!!.getUiSettings().setMyLocationButtonEnabled(false)
        }
    }

    companion object {
        /**
         * The map allows zoom from 1 to 15, and the default camera opens fully zoomed out at
         * minZoom on defaultCenter with no tilt or bearing.
         */
        private val minZoom = 1f
        private val maxZoom = 15f
        private val defaultCenter = LatLng(37.09024, -95.712891)
        private val defaultCamera = CameraPosition(defaultCenter, minZoom, 0f, 0f)
        private val maxPlots: Int = 100
    }
}
