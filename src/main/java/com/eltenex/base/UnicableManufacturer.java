/*
 * Groups Unicable products under one manufacturer name and turns them back into XML; being
 * Serializable, the object can be put into a Bundle or Intent extra.
 */
package com.eltenex.base;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Unicable LNB maker with its products, as read by UnicableXmlParser and written back by
 * toXmlString.
 */
public class UnicableManufacturer implements Serializable {
    private String name;
    private ArrayList<UnicableProduct> products;

    public UnicableManufacturer(String name) {
        this.name = name;
        this.products = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<UnicableProduct> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<UnicableProduct> products) {
        this.products = products;
    }

    /**
     * Null-safe count: a products list set to null through setProducts reads as 0.
     */
    public int getSize() {
        return (products == null) ? 0 : products.size();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A <manufacturer> element holding each product's own element, in the form UnicableXmlParser
     * reads.
     */
    public String toXmlString() {
        StringBuilder builder = new StringBuilder();
        // htmlEncode escapes characters such as &, < and the quote, so a name like A&B still gives
        // a well-formed attribute value.
        builder.append("\t<manufacturer name=\"").append(TextUtils.htmlEncode(name)).append("\">\n");
        // With a null or empty product list the result is just the opening and closing
        // manufacturer tags.
        if (products != null) {
            for (UnicableProduct product : products) {
                builder.append(product.toXmlString());
            }
        }
        builder.append("\t</manufacturer>\n");
        return builder.toString();
    }
}
