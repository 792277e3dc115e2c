package com.talvinex.lib;

import com.google.gson.Gson;
import com.talvinex.lib.model.Product;
import com.talvinex.lib.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client for the product-data service: looks a product up by EAN. Each request carries the API
 * key and a signature, sha1base64(secret + ean).
 */
public class ProductsApi {

    private static final String BASE_URL = "http://products.talvinex.example/products?ean=";
    private static final int TIMEOUT_MS = 15000;

    private final String apiKey;
    private final String secret;

    public ProductsApi(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * @return the product, or null when the service does not know the EAN
     * @throws IOException when the service can't be reached or refuses the request
     */
    public Product getProductByEAN(String ean) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + URLEncoder.encode(ean, "UTF-8")).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Api-Key", apiKey);
            connection.setRequestProperty("X-Signature", Utils.sha1base64(secret + ean));
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Product service answered HTTP " + code + " for EAN " + ean);
            }
            return new Gson().fromJson(read(connection.getInputStream()), Product.class);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
