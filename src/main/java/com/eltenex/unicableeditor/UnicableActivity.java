/*
 * Hosts the unicable editor fragment and hands the user's choice back to the calling activity. On
 * first creation it places the fragment under a tag and attaches a listener. When the listener
 * fires, the manufacturer and the serialized product are returned as result extras with RESULT_OK,
 * and the activity finishes.
 */
package com.eltenex.unicableeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltenex.R;

public class UnicableActivity extends FragmentActivity {

    private static final String FRG_EDITOR = "frg_editor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unicableedit);

        // Skipped on recreation, where the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            UnicableEditFragment fragment = UnicableEditFragment.newInstance();

            fragment.setUnicableFragmentListener(unicableListener());

            ft.replace(R.id.fragment_container, fragment, FRG_EDITOR);
            ft.commit();
        }

        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.unicable_selector);
        }
    }

    private UnicableEditFragment.UnicableFragmentListener unicableListener() {
        // The caller must read these extras back under the same literal key names.
        return (manufacturer, unicableProduct) -> {
            Intent intent = new Intent();
            intent.putExtra("unicable_manufacturer", manufacturer);
            intent.putExtra("unicable_product", unicableProduct.serialize());
            setResult(RESULT_OK, intent);
            finish();
        };
    }




}
