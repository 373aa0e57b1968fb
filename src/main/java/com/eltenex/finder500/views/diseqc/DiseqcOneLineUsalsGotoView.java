/*
 * Lets the user type a satellite longitude such as "19.2E", press goto, and open a location dialog
 * for the antenna position. makeInterfaceChanges parses the text into a signed longitude, east
 * positive and west negative, and hands it to satLocationListener, while makeCommand returns "DA".
 * The dialog's result is only forwarded to usalsLocationListener. The latitude and longitude
 * fields and the button label change only through setLocation.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.eltenex.R;
import com.eltenex.finder500.dialogs.LocationDialogFragment;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;
import com.eltenex.unicableeditor.interfaces.SatLocationListener;
import com.eltenex.unicableeditor.interfaces.UsalsLocationListener;

import java.util.Locale;

public class DiseqcOneLineUsalsGotoView extends DiseqcBaseView {

    private SatLocationListener satLocationListener;
    private UsalsLocationListener usalsLocationListener;
    private ArrayAdapter<String> spAdapter;
    private Spinner spEW;

    private Button btnLocation;

    EditText etSatLongitude;
    /**
     * Antenna position shown on btnLocation and used to seed the dialog; only setLocation assigns
     * it.
     */
    float latitude, longitude;

    public DiseqcOneLineUsalsGotoView(Context context) {
        super(context);
    }

    public DiseqcOneLineUsalsGotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineUsalsGotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSatLocationListener(SatLocationListener l) {
        satLocationListener = l;
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_usals_goto, this, true);
        etSatLongitude = view.findViewById(R.id.etSatLongitude);
        btnLocation = view.findViewById(R.id.btnLocation);
        // Opens the dialog with the stored antenna position as its starting values.
        btnLocation.setOnClickListener(v -> {
            editAntennaLocation(latitude, longitude);
        });

        view.findViewById(R.id.btnGoto).setOnClickListener(this);
    }

    void editAntennaLocation(float latitude, float longitude) {
        // Requires the view's context to be a FragmentActivity; otherwise the cast throws.
        FragmentManager supportFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        LocationDialogFragment locationDialogFragment = LocationDialogFragment.newInstance(latitude, longitude);
        // The dialog result goes to updateLocation, which notifies usalsLocationListener but does
        // not change the stored position or the label.
        locationDialogFragment.setLocationDialogListener(this::updateLocation);
        locationDialogFragment.show(supportFragmentManager, "diseqc");
    }

    @Override
    void makeInterfaceChanges(View view) {
        super.makeInterfaceChanges(view);
        String s = etSatLongitude.getText().toString();
        boolean isNumberOk = false;
        boolean isDirectionOk = false;

        float longitude = 0.0f;
        int sign = 0;
        // The direction letter is checked without regard to case and must be the last character,
        // so "13e" and "5W" pass but "W5" fails.
        if (s.toLowerCase().endsWith("w")) {
            sign = -1;
            isDirectionOk = true;
        } else if (s.toLowerCase().endsWith("e")) {
            sign = 1;
            isDirectionOk = true;
        } else {
            etSatLongitude.setError("Longitude isn`t W or E");
        }

        if (isDirectionOk) {
            // Drops the direction letter so that only the number is parsed: "19.2E" gives 19.2,
            // and "5W" gives -5.0 after the sign is applied.
            s = s.substring(0, s.length() - 1);
            try {
                longitude = Float.parseFloat(s) * sign;
                isNumberOk = true;
            } catch (NumberFormatException e) {
                isNumberOk = false;
                etSatLongitude.setError("Longitude isn`t correct");
            }
        }
        if (isNumberOk) {
            // Checks the signed value, so both 180W (-180) and 180E (180) are accepted, while 181E
            // is rejected.
            if (longitude < -180.0f || longitude > 180.0f) {
                isNumberOk = false;
                etSatLongitude.setError("Longitude value must be in range 0..180");
            }
        }
        if (isNumberOk) {
            // Requires setSatLocationListener to have been called. Only text with a direction
            // letter, a parsable number and an in-range value reaches this call.
            satLocationListener.onSatLocation(longitude);
        }

    }

    public void setSatellitePosition(String input) {
        // Upper-cases the text, so "19.2e" appears as "19.2E" and still passes the direction
        // check.
        etSatLongitude.setText(input.toUpperCase());
        invalidate();
    }

    public void setUsalsLocationListener(UsalsLocationListener l) {
        usalsLocationListener = l;
    }

    void updateLocation(float latitude, float longitude) {
        // Does nothing when no listener has been set.
        if (usalsLocationListener != null) usalsLocationListener.onLocationChange(latitude, longitude);
    }

    void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        // Zero counts as north or east here, because only negative values give S or W. For
        // example, -33.86 becomes "33.9S".
        String strLat = String.format(Locale.US, "%.1f%s", Math.abs(latitude), (latitude < 0) ? "S" : "N");
        String strLong = String.format(Locale.US, "%.1f%s", Math.abs(longitude), (longitude < 0) ? "W" : "E");

        btnLocation.setText(String.format(Locale.getDefault(), " %s %s", strLat, strLong));
    }

    @Override
    String makeCommand(View view) {
        // The command does not depend on the typed longitude or the antenna position.
        return "DA";
    }

}
