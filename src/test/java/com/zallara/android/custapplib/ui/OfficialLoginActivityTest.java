/*
 * Robolectric tests for the staff sign-in screen, with the default preference "type" set to
 * "Tracking" before each activity is built. One test signs in with email, password and automatic
 * sign-in checked. It expects the home screen to open, the employee's name to come back from the
 * server into AppConfig, and a second launch to sign in with no input. The other test uses the
 * forgot-password link: an unknown email is refused even when the mobile matches the stored phone,
 * and a known email then goes through.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfficialLoginActivityTest extends AppTest {

    @Test
    public void staffSignInChecksTheEmployeeAndOpensTheHome() {
        // commit writes synchronously, so the preference is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", "Tracking").commit();
        OfficialLoginActivity activity = Robolectric.buildActivity(OfficialLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtName)).setText("arjun.rao@acmetech.example");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret12");
        ((CheckBox) activity.findViewById(R.id.autoLogin)).setChecked(true);
        activity.findViewById(R.id.btnNext).performClick();
        // The next screen starts asynchronously, so the test polls with waitFor. peek leaves the
        // intent queued for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpeningSplash.class.getName(), next.getComponent().getClassName());
        assertEquals("Arjun Rao", AppConfig.getInstance(activity).getName());
        // The request log shows the employee check went to trk_check_emp_details.php as a LOGIN
        // with the typed email.
        assertTrue(server.requestLog().stream()
                .anyMatch(l -> l.contains("trk_check_emp_details.php type=LOGIN emailid=arjun.rao")));

        // "Sign me in automatically" was saved: the next start signs in by itself
        OfficialLoginActivity again = Robolectric.buildActivity(OfficialLoginActivity.class).setup().get();
        // No fields are filled on this second launch, so opening the home screen can only come
        // from the saved setting.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(OpeningSplash.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAsksTheServerEvenForTheStoredMobile() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", "Tracking").commit();
        // The stored phone equals the mobile typed below, so the refusal has to come from the
        // server check and not from a local mismatch.
        AppConfig.getInstance(context).setPhone("9900112233");
        OfficialLoginActivity activity = Robolectric.buildActivity(OfficialLoginActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.txtName), mobile = activity.findViewById(R.id.txtMobile);
        name.setText("someone.else@acmetech.example");
        activity.findViewById(R.id.txtForgotPass).performClick();
        // The mobile is typed after the link is clicked, and the test then only waits; no other
        // control is pressed.
        mobile.setText("9900112233");
        waitFor(() -> alertMessage().startsWith("User not found"));
        // A refused user starts no activity and leaves the auth flag false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppConfig.getInstance(activity).getAuth());

        name.setText("arjun.rao@acmetech.example");
        mobile.setText("9900112233");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OpeningSplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After success the stored phone carries a 91 prefix in front of the typed ten digits.
        assertEquals("919900112233", AppConfig.getInstance(activity).getPhone());
    }
}
