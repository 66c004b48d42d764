// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
// It shows a plain placeholder view. As with a real map, which loads after its screen is created, the
// map-ready callback comes once the fragment is resumed, not from within getMapAsync.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain text view takes the place where the real fragment renders a map.
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setText("Map");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(200, 230, 201));
        placeholder.setTextColor(Color.rgb(27, 94, 32));
        return placeholder;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (OnMapReadyCallback callback : pending) callback.onMapReady(map);
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isResumed()) callback.onMapReady(map);
        else pending.add(callback);
    }

    /** The map this fragment shows, for a run to read what was plotted. */
    public GoogleMap getMap() { return map; }
}
