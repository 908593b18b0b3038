/*
 * Shows the place where a code was decoded and lets the user open it in a map app. onCreate splits
 * the coordinate extra into the two fields that both the coordinate text and openMapApp's geo URI
 * read.
 */
package com.selvara.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.ToastUtil;

/**
 * Shows where a code was decoded: the address and the coordinates from the extras "lat_lan"
 * ("longitude,latitude") and "location_address". The button hands the place to a map app.
 */
public class S2iIMapActivity extends AbsBaseActivity {
    /**
     * These stay empty unless the extra holds a comma. In that case the text shows only ", " and
     * the URI carries no coordinates.
     */
    private String latitude = "";
    private String longitude = "";
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_i_map_activity);
        setCustomTitle(getString(R.string.s2i_i_map_title));
        enableBackBtn();

        String latLan = getIntent().getStringExtra("lat_lan");
        address = getIntent().getStringExtra("location_address");
        if (latLan != null && latLan.contains(",")) {
            // The extra puts longitude first: "116.4,39.9" gives longitude "116.4" and latitude
            // "39.9". Any parts after a second comma are ignored.
            String[] parts = latLan.split(",");
            longitude = parts[0].trim();
            latitude = parts[1].trim();
        }
        ((TextView) findViewById(R.id.tv_s2i_i_map_address)).setText(address);
        ((TextView) findViewById(R.id.tv_s2i_i_map_coordinates)).setText(latitude + ", " + longitude);
        findViewById(R.id.btn_s2i_i_map_open).setOnClickListener(this::openMapApp);
    }

    private void openMapApp(View v) {
        String label = address == null ? "" : "(" + Uri.encode(address) + ")";
        // The q parameter with a bracketed label asks the map app to drop a labelled pin, for
        // example geo:39.9,116.4?q=39.9,116.4(label). Uri.encode escapes the address so its spaces
        // and brackets do not break the URI.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles geo URIs.
            ToastUtil.showToast(R.string.s2i_i_map_no_app);
        }
    }
}
