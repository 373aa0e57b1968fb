/*
 * List of converters tagged with a Type, whose toString gives a fixed English label for that type,
 * for example "Ku-Band Universal" for UN_KU. DIRECT, UNICABLE and any other type without its own
 * case show as "Direct input". The type is only a label, and nothing checks that added converters
 * match it.
 */
package com.eltenex.finder500.base;

import java.util.ArrayList;

public class Converters extends ArrayList<Converter> {

    private Converter.Type type = Converter.Type.DIRECT;

    /**
     * Reached only through the public constructor, which always sets a type.
     */
    private Converters()
    {
    }

    public Converters(Converter.Type type)
    {
        this();
        setType(type);
    }

    @Override
    public String toString()
    {
        switch (type){
            case UN_KU:
                return "Ku-Band Universal";
            case SI_KU:
                return "Ku-Band";
            case UN_C:
                return "C-Band One Cable";
            case SI_C:
                return "C-Band";
            case SI_KA:
                return "Ka-Band";
            case SI_S:
                return "S-Band";
            default:
                return  "Direct input";
        }
    }

    public Converter.Type getType()
    {
        return type;
    }

    public void setType(Converter.Type type)
    {
        this.type = type;
    }
}
