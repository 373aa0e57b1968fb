/*
 * Shows the antenna location stored in preferences and lets the user edit it through a dialog.
 * init reads the saved latitude and longitude from PreferenceHelper and shows them in tvLocation.
 * makeInterfaceChanges opens LocationDialogFragment with the current values, and the dialog's
 * result passes through updateLocation, which stores it, displays it and reports it to
 * locationListener. setLocation does the same storing and display without notifying the listener.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.eltenex.R;
import com.eltenex.finder500.dialogs.LocationDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;
import com.eltenex.unicableeditor.interfaces.UsalsLocationListener;

import java.util.Locale;

public class DiseqcOneLineUsalsLocationView extends DiseqcBaseView {
    private static final String TAG = DiseqcOneLineUsalsLocationView.class.getSimpleName();
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private UsalsLocationListener locationListener;

    /**
     * Current position, passed to the dialog as its starting values.
     */
    float latitude, longitude;

    private final static int PERMISSIONS_REQUEST_LOCATION = 1;

    private TextView tvLocation;


    public DiseqcOneLineUsalsLocationView(Context context) {
        super(context);
    }

    public DiseqcOneLineUsalsLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineUsalsLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUsalsLocationListener(UsalsLocationListener l) {
        locationListener = l;
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_usals_location, this, true);
        tvLocation = view.findViewById(R.id.tvLocation);
        // Displays the saved position; the listener is notified only if one has already been set.
        updateLocation(preferenceHelper.getUsalsLatitude(), preferenceHelper.getUsalsLongitude());
        view.findViewById(R.id.btnEdit).setOnClickListener(this);
    }

    private void updateLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        // Only strictly positive values count as N or E, so 0.0 shows as "0.0S" and "0.0W". For
        // example, 48.2 and -11.6 show as "48.2N 11.6W" after the Location string.
        String strLat = String.format(Locale.US, "%.1f%s", Math.abs(latitude), (latitude > 0) ? "N" : "S");
        String strLong = String.format(Locale.US, "%.1f%s", Math.abs(longitude), (longitude > 0) ? "E" : "W");

        tvLocation.setText(String.format(Locale.getDefault(), "%s: %s %s", getContext().getString(R.string.Location), strLat, strLong));
        // Skipped when no listener is set, so the display still updates.
        if (locationListener != null) {
            locationListener.onLocationChange(latitude, longitude);
        }
    }

    /**
     * Stores and displays the position like updateLocation, but without calling locationListener,
     * so a position set from outside is not reported back.
     */
    void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        String strLat = String.format(Locale.US, "%.1f%s", Math.abs(latitude), (latitude > 0) ? "N" : "S");
        String strLong = String.format(Locale.US, "%.1f%s", Math.abs(longitude), (longitude > 0) ? "E" : "W");

        tvLocation.setText(String.format(Locale.getDefault(), "%s: %s %s", getContext().getString(R.string.Location), strLat, strLong));
    }

    @Override
    void makeInterfaceChanges(View view) {
        super.makeInterfaceChanges(view);
        // Requires a FragmentActivity context; the cast throws for any other context.
        FragmentManager supportFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        LocationDialogFragment locationDialogFragment = LocationDialogFragment.newInstance(latitude, longitude);
        // Dialog results go through updateLocation, so they are stored, shown and reported to
        // locationListener.
        locationDialogFragment.setLocationDialogListener((lat, lon) -> {
            updateLocation(lat, lon);
        });
        locationDialogFragment.show(supportFragmentManager, "diseqc");
    }
}
