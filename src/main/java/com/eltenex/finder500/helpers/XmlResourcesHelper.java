/*
 * Resolves data file names to the app's files folder through one lazily created shared instance;
 * it needs FinderApplication.getInstance() to be set, which that class's constructor does.
 */
package com.eltenex.finder500.helpers;

import com.eltenex.finder500.FinderApplication;

import java.io.File;

/**
 * The editors save their changed copies of the R.xml data files (satellites.xml, terrestrial.xml,
 * wireless.xml, unicable.xml, ...) under the same names in the app's files folder. A parser reads
 * such a copy when there is one, and the packaged R.xml file otherwise.
 */
public class XmlResourcesHelper {
    private static XmlResourcesHelper _instance = null;

    private XmlResourcesHelper() {}

    public static XmlResourcesHelper getInstance() {
        if (_instance == null) {
            _instance = new XmlResourcesHelper();
        }
        return _instance;
    }

    private File getXmlDir() {
        return FinderApplication.getInstance().getFilesDir();
    }

    /**
     * The saved copy, or null when there is none or the name is null (the packaged file is then used).
     */
    public File getXmlFile(String name) {
        if (name == null) return null;
        File file = new File(getXmlDir(), name);
        // A name that was never saved gives null, the same as a null name.
        return file.exists() ? file : null;
    }

    /**
     * The path the copy of this file is written to.
     */
    public String getXmlFilename(String name) {
        // Unlike getXmlFile, this returns the path whether or not the file exists yet.
        return new File(getXmlDir(), name).getPath();
    }

    /**
     * Removes all saved copies, so the packaged files are read again.
     */
    public void deleteXmlFiles() {
        // Every .xml file in the folder is removed, whatever its name; listFiles returns null when
        // the folder cannot be read.
        File[] files = getXmlDir().listFiles((dir, filename) -> filename.endsWith(".xml"));
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
}
