/*
 * Maps the four polarizations to codes 0 to 3, parses single letters, prints them back, and groups
 * H with L through isvHigh.
 */
package com.eltenex.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Polarization {
    H(0),
    V(1),
    L(2),
    R(3);

    public final int value;

    Polarization(int v) {
        value = v;
    }

    private static final Map<Integer, Polarization> _map = new HashMap<>();

    static {
        for (Polarization polarization : Polarization.values())
            _map.put(polarization.value, polarization);
    }

    /**
     * Returns null for a code outside 0 to 3.
     */
    public static Polarization from(int i) {
        return _map.get(i);
    }



    public static Polarization decode(String polarisation) {
        Polarization r=null;
        // Matches a single letter in any case; other text returns null, and a null argument throws
        // NullPointerException.
        switch (polarisation.toUpperCase()){
            case "H":
                r=H;
                break;
            case "V":
                r=V;
                break;
            case "R":
                r=R;
                break;
            case "L":
                r=L;
                break;
        }
        return r;
    }






    @Override
    public String toString() {
        String p="";
        switch (value){
            case 0:
                p="H";
                break;
            case 1:
                p="V";
                break;
            case 2:
                p="L";
                break;
            case 3:
                p="R";
                break;
        }
        return p;
    }




    String toXmlString() {
        // Package-private; writes the numeric code, so V gives polarization="1".
        return String.format(Locale.getDefault()," polarization=\"%d\"", value);
    }

    public boolean isvHigh() {
        // True for H and L; Satellite's comparator uses this to sort them after V and R.
        return value==0 || value==2;
    }
}
