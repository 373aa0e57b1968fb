/*
 * Keeps a Unicable setup: the chosen product, the SCR port, tone and port codes, PIN, IF and power
 * mode. It renders this setup as DiSEqC command text in the bracketed hex form that
 * Util.decodeDiseqcCommand parses, and as display titles. setUnicableProduct must run before
 * getSelectedScrItem or getSelectTitle, which dereference the product.
 */
package com.eltenex.finder500.base.entities;

import com.eltenex.base.UnicableProduct;
import com.eltenex.sateditor.adapters.ScrItem;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;

public class DiseqcUnicableEntity implements Serializable {
    private int currentIF = 0;
    private int dTone = 0;
    private int d10 = 0;
    private int d11 = 0;
    private int pin = 0;
    private int selectedPort = 0;
    private int powerMode = 0;
    private UnicableProduct unicableProduct = null;
    private String unicableManufacturer = "";
    /**
     * Stays -1 until a product or the setter sets it; 1 selects the dCSS title and 0 the SCR one,
     * and getSelectTitle treats -1 like 0.
     */
    private int lastSelectedIsDCSS = -1;

    public String make0x70Command(ScrItem item) {
        // Byte 1: SCR number and the high bits of the tuning word
        // Byte 2: low byte of the tuning word
        // Byte 3: D1.0 port and power mode in the low nibble, D1.1 port in the high nibble
        int tw = (currentIF > 100) ? (currentIF - 100) : currentIF;
        // IF 1210 gives tuning word 1110 (0x456). SCR 2 puts 0x08 in byte 1, and OR-ing 0x04 makes
        // it 0x0C; byte 2 is 0x56. d10 = 1 with power mode 0 gives 4, and d11 = 2 adds 0x20, so
        // the result is "[70 0C 56 24]"; %02X prints each byte unsigned.
        byte b1 = (byte)( (item.getScr() - 1) << 3 & 0xFF ); //scr number
        b1 |= (byte)(((tw >> 8) & 0xFF));
        byte b2 = (byte)( tw & 0xFF );
        byte b3 = (byte)( (d10 * 4 + ((powerMode == 0)? 0 : (powerMode - 2))) );
        b3 |= (byte)( ( (d11 & 0xF) << 4) );

        return String.format(Locale.getDefault(), "[70 %02X %02X %02X]", b1, b2, b3);
    }

    public String make0x5ACommand(ScrItem item) {
        // First data byte: SCR number, tone/power bits and the high 3 bits of the tuning word
        // Second data byte: low byte of the tuning word
        int tw = ((currentIF + item.getFrequency()) / 4) - 350;

        // IF 1000 and frequency 1210 give 2210 / 4 = 552, minus 350 is 202 (0xCA). SCR 1 gives
        // 0x20, and tone 1 with power mode 0 gives 4, which lands as 0x10, so the result is "[E0
        // 10 5A 30 CA]". b4 first holds the tone and power value and is then reused for the low
        // tuning byte.
        byte b3 = (byte) ((item.getScr() << 5) & 0xFF);
        byte b4 = (byte) ((dTone * 4 + ((powerMode == 0)? 0 : (powerMode - 2))) & 0xFF);
        b3 = (byte) (b3 | ((b4 << 2) & 0x1C));
        b4 = (byte) (tw & 0xFF);
        b3 = (byte) (b3 | (((tw >> 8) & 0xFF) & 0x7));
        return String.format(Locale.getDefault(), "[E0 10 5A %02X %02X]", b3, b4);
    }

    public void setCurrentIF(int newIF) {
        this.currentIF = newIF;
    }

    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    public void setUnicableManufacturer(String manufacturer) {
        unicableManufacturer = manufacturer;
    }

    public int getDTone() {
        return dTone;
    }

    public void setDTone(int code) {
        dTone = code;
    }

    public int getD10() {
        return d10;
    }

    public void setD10(int code) {
        d10 = code;
    }

    public int getD11() {
        return d11;
    }

    public void setD11(int code) {
        d11 = code;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public int getSelectedPort() {
        return selectedPort;
    }

    public void setSelectedPort(int port) {
        selectedPort = port;
    }

    public UnicableProduct getUnicableProduct() {
        return unicableProduct;
    }

    public void setUnicableProduct(UnicableProduct unicableProduct) {
        this.unicableProduct = unicableProduct;
        // Resets the codes and PIN and picks the lowest SCR key. A null product or one with no
        // SCRs throws.
        dTone = d10 = d11 = pin = 0;
        selectedPort = Collections.min(unicableProduct.getScrs().keySet());
        lastSelectedIsDCSS = (unicableProduct.isUnicable2()) ? 1 : 0;
    }

    public String getProductTitle() {
        return (unicableProduct == null) ? null : String.format(Locale.getDefault(), "%s/%s", unicableManufacturer, unicableProduct.toString());
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    public ScrItem getSelectedScrItem() {
        return unicableProduct.getScrItem(selectedPort);
    }

    public int getLastSelectedDCSS() { return lastSelectedIsDCSS; }

    public void setLastSelectedIsDCSS(boolean isDcss) {
        lastSelectedIsDCSS = (isDcss) ? 1 : 0;
    }

    public String getSelectTitle() {
        // The dCSS form shows d10 and d11 as 1-based positions out of 4 and 16, while the SCR form
        // shows tone A for 0 and B otherwise.
        return (lastSelectedIsDCSS > 0)?
                String.format(Locale.getDefault(), "UB%d: %dMHz \t P%d/4 P%d/16", selectedPort, getSelectedScrItem().getFrequency(), d10 + 1, d11 + 1) :
                String.format(Locale.getDefault(), "SCR%d: %dMHz \t Tone %s",    selectedPort, getSelectedScrItem().getFrequency(), (dTone == 0)?"A":"B");
    }

    public String makeTestAllCommand() {
        return make0x70Command(new ScrItem(0, 3));
    }
}
