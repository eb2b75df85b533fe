/*
 * Checks that an error reported through Razorbar reaches the stub server's Rollbar endpoint, and
 * that it carries the user's email, the level, and the message with its description.
 */
package com.razorpay;

import static org.junit.Assert.assertTrue;

import com.rollbar.android.Rollbar;
import com.zallara.android.custapplib.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RazorbarTest extends AppTest {

    @Test
    public void reportedErrorReachesRollbarWithTheEmail() {
        Razorbar.setContext(context);
        // Points Rollbar at the stub server started by AppTest, so the stub captures the items.
        Rollbar.setEndpoint(server.url() + "rollbar/api/1/item/");
        Razorbar.setEmail("priya.sharma@acmetech.example");
        Razorbar.report(new Exception("boom"), "error", "Payment failed");

        // Reporting completes in the background, so waitFor runs the main looper until a matching
        // item arrives or 15 seconds pass.
        waitFor(() -> server.rollbarItems().stream().anyMatch(item -> item.contains("Payment failed")));
        String item = server.rollbarItems().stream().filter(i -> i.contains("Payment failed")).findFirst().get();
        assertTrue(item, item.contains("\"email\":\"priya.sharma@acmetech.example\""));
        assertTrue(item, item.contains("\"level\":\"error\""));
        // Requires the message and the description to sit next to each other in the JSON, in this
        // order.
        assertTrue(item, item.contains("\"message\":\"boom\",\"description\":\"Payment failed\""));
    }
}
