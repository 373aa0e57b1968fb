/*
 * Lists the app languages from a string array, choosing the debug array when debug mode is on, and
 * passes the entry for the current locale to the adapter. Choosing an entry takes the language
 * code between its parentheses, applies it through LocaleHelper.setLocale and then notifies the
 * optional DialogListener.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.helpers.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageDialogFragment extends DialogFragment {

    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    ArrayList<String> lngItems;
    String[] languageEntries;
    String currentLanguage;

    public interface DialogListener {
        void onSelected();
    }

    DialogListener listener;

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    public static LanguageDialogFragment newInstance() {
        return new LanguageDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = LocaleHelper.getLanguage(getContext());
        // onAttach runs before onCreate, so languageEntries is already filled here.
        lngItems = new ArrayList<>(Arrays.asList(languageEntries));
        for (String item : lngItems) {
            // An entry matches when it contains the current language code in parentheses. If
            // several match, the last one wins; with no match, currentLanguage stays null.
            if (item.contains("(" + language + ")")) {
                currentLanguage = item;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // currentLanguage is handed to the adapter together with the full list.
        OneOrangeArrayAdapter adapter = new OneOrangeArrayAdapter(getContext(), lngItems, currentLanguage);
        builder.setTitle(R.string.lang_title)
                .setAdapter(adapter, (dialog, which) -> selectLanguage(which));
        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The array is chosen by the debug flag as it stands at attach time.
        if (preferenceHelper.isDebugMode()) {
            languageEntries = getResources().getStringArray(R.array.ar_languages_debug);
        } else {
            languageEntries = getResources().getStringArray(R.array.ar_languages);
        }

    }

    private void selectLanguage(int which) {
        String selectedLang = lngItems.get(which);
        // Splitting on either parenthesis with a limit of 2 keeps everything after the first one:
        // "English (en)" gives "en)", and the replace calls strip it to "en". An entry without a
        // parenthesis makes index 1 throw.
        String lang = selectedLang.split("[()]", 2)[1].replace("(", "").replace(")", "");
        LocaleHelper.setLocale(getContext(), lang);
        if (listener != null) {
            listener.onSelected();
        }
    }
}
