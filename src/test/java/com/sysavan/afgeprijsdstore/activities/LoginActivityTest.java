package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;

import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;

public class LoginActivityTest extends ShopTestBase {

    @Test
    public void supermarketUserReachesTheSupermarketMainScreen() throws Exception {
        assertEquals(MainActivitySupermarkets.class.getName(), logIn("supermarkt", "super123").getComponent().getClassName());
    }
}
