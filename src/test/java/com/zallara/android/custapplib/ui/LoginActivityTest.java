/*
 * Tests sign-in. Typed credentials are checked against the stub server, and credentials already
 * saved on the device sign in with no request at all. An empty or wrong password is refused, and
 * the forgot-password path signs in only when the server matches the mobile number stored on the
 * device. Success means the next started activity is the opening splash and the config's auth flag
 * is true.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    /**
     * Each call builds a fresh activity, so separate calls in one test do not share fields.
     */
    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtName)).setText(email);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnNext).performClick();
        return activity;
    }

    private static void assertOpensHome(LoginActivity activity) {
        // The server check completes asynchronously, so the test polls with peek, which does not
        // consume the intent, before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpeningSplash.class.getName(), next.getComponent().getClassName());
        assertEquals(true, AppConfig.getInstance(activity).getAuth());
    }

    @Test
    public void signInChecksTheServerAndOpensTheHome() {
        LoginActivity activity = signIn("ravi.kumar@example.com", "secret12");
        assertOpensHome(activity);
        assertEquals("Ravi Kumar", AppConfig.getInstance(activity).getName());
        // The stored password is the server form, not the text typed.
        assertEquals("ret1secr", AppConfig.getInstance(activity).getPassword());
    }

    @Test
    public void savedCredentialsSignInWithoutTheServer() {
        AppConfig config = AppConfig.getInstance(context);
        config.setEmail("offline.user@example.com"); // unknown to the server
        config.setPassword("ret1secr");              // "secret12" as the server form
        // The request log size is taken before the attempt, so an equal size afterwards shows that
        // no request was made.
        int requests = server.requestLog().size();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The screen prefills the email from the saved config.
        assertEquals("offline.user@example.com",
                ((EditText) activity.findViewById(R.id.txtName)).getText().toString());
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret12");
        activity.findViewById(R.id.btnNext).performClick();
        assertOpensHome(activity);
        assertEquals(requests, server.requestLog().size());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() {
        // A one-character password still goes to the server and is refused, whereas the empty
        // password below is refused locally and at once.
        LoginActivity oneCharacter = signIn("ravi.kumar@example.com", "x");
        waitFor(() -> alertMessage().startsWith("User not found"));
        LoginActivity activity = signIn("ravi.kumar@example.com", "");
        assertEquals("Please enter correct username and password", alertMessage());

        LoginActivity refused = signIn("ravi.kumar@example.com", "wrong123");
        waitFor(() -> alertMessage().startsWith("User not found"));
        // Advances the main looper a second so any delayed navigation would run before the tests
        // assert that none started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(oneCharacter).getNextStartedActivity());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(AppConfig.getInstance(context).getAuth());
    }

    @Test
    public void forgotPasswordSignsInOnlyOnTheServersMatch() {
        AppConfig config = AppConfig.getInstance(context);
        config.setPhone("9876543210"); // the mobile stored on the device, unknown to the server
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) refused.findViewById(R.id.txtName)).setText("ravi.kumar@example.com");
        // Tapping forgot password reveals the mobile field; typing the number alone starts the
        // check, with no button pressed.
        refused.findViewById(R.id.txtForgotPass).performClick();
        ((EditText) refused.findViewById(R.id.txtMobile)).setText("9876543210");
        waitFor(() -> alertMessage().startsWith("User not found"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(config.getAuth());

        config.setPhone("9845098765"); // stored, and matched by the server
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtName)).setText("ravi.kumar@example.com");
        activity.findViewById(R.id.txtForgotPass).performClick();
        EditText mobile = activity.findViewById(R.id.txtMobile);
        assertEquals(View.VISIBLE, mobile.getVisibility());
        mobile.setText("9845098765");
        assertOpensHome(activity);
        // After the match the stored phone gains the "91" prefix.
        assertEquals("919845098765", AppConfig.getInstance(activity).getPhone());
    }
}
