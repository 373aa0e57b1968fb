/*
 * Shared string constants: keys such as position, frequency and name, plus the preferences file
 * name "settings" with its latitude and longitude keys.
 */
package com.eltenex.sateditor.interfaces;

public interface Constants {
    String SCR = "scr";
    String TRANSPONDER = "transponder";
    String FREQUENCY = "frequency";
    String NAME = "name";
    String BAND_NAME = "band_name";
    String POSITION = "position";
    String ADD_EDIT = "add_edit";
    String GROUP_POSITION = "groupPosition";
    String CHILD_POSITION = "childPosition";
    String STORED_GROUP_POSITION = "storedGroupPosition";
    // pref names
    String APP_PREF = "settings";
    String APP_PREF_LATITUDE = "latitude";
    String APP_PREF_LONGITUDE = "longitude";
}
