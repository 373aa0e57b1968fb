/*
 * Loads a set of ints once from the app asset "smttestok" and answers whether a serial's tail,
 * from character 10 on, is in that set. The set is built in the constructor, is reached only
 * through the lazy getInstance(), and never changes afterwards.
 */
package com.eltenex.finder500.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import com.eltenex.finder500.FinderApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

public class SatTestHelper {
    private static SatTestHelper _instance = null;

    private HashSet<Integer> checked = new HashSet<>();

    private SatTestHelper(Context context) {
        try {
            AssetManager manager = context.getAssets();

            BufferedReader reader = new BufferedReader(new InputStreamReader(manager.open("smttestok")));

            try {
                // Only the first line is read. It is cut into three-character chunks, so "007123"
                // gives 7 and 123. Characters past the last full chunk are ignored, chunks that
                // are not integers are skipped, and a missing asset leaves the set empty.
                String data = reader.readLine();

                if (data != null)
                    for (int index = 0; index < data.length() / 3; index ++) {
                        String value = data.substring(index * 3, (index + 1) * 3);

                        try {
                            int number = Integer.parseInt(value);
                            checked.add(number);
                        } catch (NumberFormatException exc) {

                        }
                    }
            } finally {
                reader.close();
            }

        } catch (IOException e) {

        }
    }

    public static SatTestHelper getInstance() {
        if (_instance == null){
            Context context = FinderApplication.getInstance().getApplicationContext();

            _instance = new SatTestHelper(context);

        }

        return _instance;
    }
    public boolean isChecked(String serial) {
        try {
            // Leading zeros do not matter, so a tail of "007" matches the chunk "007". An empty or
            // non-numeric tail gives false. A serial shorter than 10 characters throws
            // StringIndexOutOfBoundsException, which is not caught here.
            int number = Integer.parseInt(serial.substring(10));

            return checked.contains(number);
        } catch (NumberFormatException e) {

        }

        return false;
    }
}
