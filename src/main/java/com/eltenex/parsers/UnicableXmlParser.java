/*
 * Reads the bundled unicable XML resource into a list of UnicableManufacturer objects, each
 * carrying the UnicableProduct entries found inside its manufacturer element. parseXml walks the
 * pull events once and keeps the open manufacturer and its product list in locals. A product start
 * tag builds a product from its name, format, positions and scr attributes, and a manufacturer end
 * tag attaches the list and stores the manufacturer. The list reaches listener.onParsed only when
 * it is not empty.
 */
package com.eltenex.parsers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenex.R;
import com.eltenex.base.UnicableFormat;
import com.eltenex.base.UnicableManufacturer;
import com.eltenex.base.UnicableProduct;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class UnicableXmlParser extends BaseXmlParser<UnicableManufacturer> {
    public UnicableXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.unicable));
        setXmlFilename("unicable.xml");
    }

    @Override
    void parseXml(@NonNull XmlPullParser parser) {
        UnicableManufacturer currentManufacturer = null;
        ArrayList<UnicableManufacturer> manufacturers = new ArrayList<>();
        ArrayList<UnicableProduct> products = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("manufacturer")) {
                            String manufacturerName = parser.getAttributeValue(null, "name");
                            if (manufacturerName == null) manufacturerName = "EmptyName";
                            currentManufacturer = new UnicableManufacturer(manufacturerName);
                            // New list per manufacturer, so products never leak into the next one.
                            products = new ArrayList<>();
                        }
                        if (name.equals("product")) {
                            String productName = parser.getAttributeValue(null, "name").trim();
                            UnicableProduct product = new UnicableProduct(productName);
                            String format = parser.getAttributeValue(null, "format");
                            if (format != null) product.setFormat(UnicableFormat.decode(format.trim()));
                            String positions = parser.getAttributeValue(null, "positions");
                            // A positions value that is not a number throws, which ends the whole
                            // parse through the outer catch.
                            if (positions != null) product.setPositions(Integer.parseInt(positions.trim()));
                            String scr = parser.getAttributeValue(null, "scr");
                            // The plain scr attribute goes through the String overload of addScr,
                            // separately from the numbered slots read next.
                            if (scr != null) product.addScr(scr);
                            // Attributes scr1 to scr33 go to slot indexes 0 to 32, so "scr5" fills
                            // index 4; toXmlString writes Unicable 2 UB 32 as scr33. Absent slots
                            // are left untouched.
                            for (int i = 1; i < 34; i++) {
                                String slot = parser.getAttributeValue(null, "scr" + i);
                                // Each present slot is parsed as an int; as with positions, a
                                // non-numeric value ends the whole parse.
                                if (slot != null) product.addScr(i - 1, Integer.parseInt(slot));
                            }
                            // The override runs after the format attribute was applied, so it also
                            // replaces an EN50494 given explicitly in the file.
                            if (product.isUnicable2() && product.getFormat() == UnicableFormat.EN50494) { // Unicable II products get the EN50607 format
                                product.setFormat(UnicableFormat.EN50607);
                            }
                            // A product outside any manufacturer element finds products still null
                            // and is discarded.
                            if (products != null) products.add(product);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("manufacturer")) {
                            if (currentManufacturer != null)
                                currentManufacturer.setProducts(products);
                            manufacturers.add(currentManufacturer);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Manufacturers closed before a failure remain in the list and are still delivered.
            e.printStackTrace();
        }

        if (!manufacturers.isEmpty()) listener.onParsed(manufacturers);
    }
}
