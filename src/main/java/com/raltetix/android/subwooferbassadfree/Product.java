/*
 * Holds one product's name, link, image address and type as an immutable value; ProductAdapter
 * reads the getters to fill a row and to open the link on a tap.
 */
package com.raltetix.android.subwooferbassadfree;

/**
 * One product of the products screen.
 */
public class Product {
    private final String name;
    private final String productUrl;
    private final String imageUrl;
    private final String type;

    public Product(String name, String productUrl, String imageUrl, String type) {
        this.name = name;
        this.productUrl = productUrl;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }
}
