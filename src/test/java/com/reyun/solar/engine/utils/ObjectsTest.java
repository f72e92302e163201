/*
 * Builds an application order as JSON with the library's helpers and checks the exact serialised
 * text. The five order fields keep their underscore-prefixed keys in insertion order, and
 * setCustomProperties adds the custom key at the same level after them.
 */
package com.reyun.solar.engine.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ObjectsTest {

    /** The README's example. */
    @Test
    public void orderWithCustomProperties() throws Exception {
        JSONObject order = Objects.createApplicationOrder("o-1", 6.99, "USD", "google", "success");
        Objects.setCustomProperties(order, new JSONObject().put("level", 12));
        assertEquals("{\"_order_id\":\"o-1\",\"_pay_amount\":6.99,\"_currency_type\":\"USD\",\"_pay_type\":\"google\","
                + "\"_status\":\"success\",\"level\":12}", order.toString());
    }
}
