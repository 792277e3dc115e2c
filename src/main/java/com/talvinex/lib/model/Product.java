package com.talvinex.lib.model;

/**
 * A product as the product-data service describes it.
 */
public class Product {

    private String ean;
    private String name;
    private String description;
    private String imageUrl;
    private Brand brand;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** A thumbnail URL with its size in the path, e.g. .../64x64/... */
    public String getImageUrl() {
        return imageUrl;
    }

    public Brand getBrand() {
        return brand;
    }

    @Override
    public String toString() {
        return "Product{ean=" + ean + ", brand=" + (brand == null ? null : brand.getName()) + ", name=" + name
                + ", description=" + description + ", imageUrl=" + imageUrl + "}";
    }

    public static class Brand {

        private String name;

        public String getName() {
            return name;
        }
    }
}
