/*
 * An immutable coin-pack record: every field is set once in the constructor and read through
 * getters.
 */
package com.jalsario.tower.model;

/**
 * A coin pack of the shop: its store id, text ("250 coins"), cached price (may be null) and images.
 */
public class ShopItem {
    private final String sku;
    private final String text;
    /**
     * Test for null before showing it.
     */
    private final String price;
    private final int icon;
    private final int plate;
    private final int fragmentIcon;

    public ShopItem(String sku, String text, String price, int icon, int plate, int fragmentIcon) {
        this.sku = sku;
        this.text = text;
        this.price = price;
        this.icon = icon;
        this.plate = plate;
        this.fragmentIcon = fragmentIcon;
    }

    public String getSku() {
        return sku;
    }

    public String getText() {
        return text;
    }

    public String getPrice() {
        return price;
    }

    public int getIcon() {
        return icon;
    }

    public int getPlate() {
        return plate;
    }

    public int getFragmentIcon() {
        return fragmentIcon;
    }
}
