package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void boundServiceAnswersStatus() throws Exception {
        try (Harness harness = new Harness()) {
            JSONObject status = harness.call("status", null);
            assertFalse(status.getBoolean("active"));
            assertFalse(status.getBoolean("running"));
            assertEquals("Подготовка", status.getString("stage"));
        }
    }
}
