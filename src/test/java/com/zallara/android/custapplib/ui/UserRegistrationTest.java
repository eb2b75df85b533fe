/*
 * Exercises the registration activity in three modes: new passenger sign-up with an OTP, staff
 * sign-up filled from an employee record, and profile editing. It also covers the validation
 * messages for each bad field. Each test sets the user type in preferences and the launch type in
 * the intent before starting the activity. After that, the checks look at what the test server
 * recorded: passenger records, OTPs, queue messages and the request log. The app's stored
 * configuration is checked as well.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationTest extends AppTest {

    /**
     * The type preference and the SIM country must be set before launch, since the activity reads
     * them while it starts. With country "in", the phone field opens on +91.
     */
    private UserRegistration open(String type, String launchType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", type).commit();
        // The SIM country is the only country source the test supplies, and the +91 prefix checked
        // below follows from it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        return Robolectric.buildActivity(UserRegistration.class,
                new Intent(context, UserRegistration.class).putExtra("launchtype", launchType)).setup().get();
    }

    private static EditText field(UserRegistration a, int id) {
        return a.findViewById(id);
    }

    /**
     * Fills every registration field in one call. The terms checkbox is set last and is checked
     * only when tnc is true.
     */
    private static void fill(UserRegistration a, String phone, String name, String email, String password, boolean tnc) {
        field(a, R.id.txtPhone).setText(phone);
        field(a, R.id.txtName).setText(name);
        field(a, R.id.txtEmail).setText(email);
        field(a, R.id.txtPassword).setText(password);
        ((CheckBox) a.findViewById(R.id.chkTnC)).setChecked(tnc);
    }

    /**
     * Returns the first passenger on the server with the given email, or null when none has
     * registered.
     */
    private static Map<String, String> passenger(String email) {
        return server.passengers().stream().filter(p -> p.get("emailid").equals(email)).findFirst().orElse(null);
    }

    @Test
    public void passengerRegistersAndTheOtpOpensTheHome() {
        UserRegistration a = open("Taxi", "NEW");
        // The phone field opens with the +91 prefix from the SIM country, and the Previous button
        // is hidden on the first step.
        assertEquals("+91", field(a, R.id.txtPhone).getText().toString());
        assertFalse(a.findViewById(R.id.btnPrevious).isShown());
        fill(a, "+919812345678", "Neha Singh", "neha.singh@example.com", "secret12", true);
        a.findViewById(R.id.btnProceed).performClick();
        // The phone field is disabled once registration has moved to the OTP step. That is the
        // signal the server call has finished.
        waitFor(() -> !field(a, R.id.txtPhone).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutOTP).getVisibility());
        // The server keys the OTP by the phone number without its plus sign.
        assertNotNull(server.lastOtp("919812345678"));
        List<String> users = server.sqsMessages("zallara_users_prod");
        assertEquals(1, users.size());
        assertTrue(users.get(0).contains("<NewUser><Name>Neha Singh</Name><Phone>919812345678</Phone>"));
        // Registration also creates a queue named after the phone number.
        assertTrue(server.sqsQueues().contains("919812345678_prod"));
        // The stored password is not the typed "secret12". The server record and the local config
        // both hold the same transformed value.
        assertEquals("ret1secr", passenger("neha.singh@example.com").get("password"));
        assertEquals("ret1secr", AppConfig.getInstance(context).getPassword());

        // "Send OTP again" asks the server for a new OTP, and the new one is accepted
        assertTrue(a.findViewById(R.id.btnPrevious).isShown());
        a.findViewById(R.id.btnOTP).performClick();
        // Resending the OTP repeats the INSERT request. The wait ends when the log holds exactly
        // two such lines for this email.
        waitFor(() -> server.requestLog().stream().filter(l -> l.contains("type=INSERT emailid=neha.singh")).count() == 2);
        // An empty alert message is expected after the resend.
        assertEquals("", alertMessage());
        // Only the newest OTP is entered, and no button is pressed. Entering it is enough to
        // verify and open the home screen.
        field(a, R.id.txtOTP).setText(server.lastOtp("919812345678"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OpeningSplash.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppConfig.getInstance(context).getAuth());
        assertEquals("yes", passenger("neha.singh@example.com").get("verified"));
    }

    @Test
    public void staffRegistrationIsFilledFromTheEmployeeRecord() {
        // The "Tracking" type shows the employee id field, which the passenger type does not use.
        UserRegistration a = open("Tracking", "NEW");
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtEmpID).getVisibility());
        fill(a, "+919845012345", "", "me@example.com", "secret12", true);
        field(a, R.id.txtEmpID).setText("EMP1001");
        a.findViewById(R.id.btnProceed).performClick();
        // The first Proceed looks up the employee id. The typed email is replaced by the record's
        // name and email, and the id field is hidden.
        waitFor(() -> field(a, R.id.txtName).getText().length() > 0);
        assertEquals("Priya Sharma", field(a, R.id.txtName).getText().toString());
        assertEquals("priya.sharma@acmetech.example", field(a, R.id.txtEmail).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.txtEmpID).getVisibility());

        // The second Proceed completes registration and finishes the activity. The customer and
        // campus come from the employee record.
        a.findViewById(R.id.btnProceed).performClick();
        waitFor(a::isFinishing);
        AppConfig config = AppConfig.getInstance(context);
        assertTrue(config.getAuth());
        assertEquals("Acme Tech", config.getCustomer());
        // The employee's campus is saved to preferences, and the user message goes to the
        // customer's own queue.
        assertEquals("Whitefield Campus", PreferenceManager.getDefaultSharedPreferences(context).getString("campus", ""));
        assertEquals("Acme Tech", passenger("priya.sharma@acmetech.example").get("customer"));
        assertEquals(1, server.sqsMessages("acmetech_users_prod").size());
    }

    @Test
    public void profileEditSendsAnUpdate() {
        AppConfig config = AppConfig.getInstance(context);
        // A signed-in user is set up in the config first, because EDIT mode fills its fields from
        // there.
        config.setAuth(true);
        config.setName("Ravi Kumar");
        config.setPhone("919845098765");
        config.setEmail("ravi.kumar@example.com");
        config.setPassword("ret1secr");             // as sign-in and registration keep it
        UserRegistration a = open("Taxi", "EDIT");
        assertEquals("Ravi Kumar", field(a, R.id.txtName).getText().toString());
        assertEquals("ravi.kumar@example.com", field(a, R.id.txtEmail).getText().toString());
        assertEquals("Submit", ((Button) a.findViewById(R.id.btnProceed)).getText().toString());

        // The stored phone is shown with a leading plus sign added.
        assertEquals("+919845098765", field(a, R.id.txtPhone).getText().toString());
        field(a, R.id.txtName).setText("Ravi Kumar Rao");
        ((CheckBox) a.findViewById(R.id.chkTnC)).setChecked(true);
        a.findViewById(R.id.btnProceed).performClick();
        // The phone field is disabled once the update round has finished, the same signal used for
        // a new registration.
        waitFor(() -> !field(a, R.id.txtPhone).isEnabled());
        assertEquals("Ravi Kumar Rao", passenger("ravi.kumar@example.com").get("name"));
        // Changing only the name leaves the stored password as it was.
        assertEquals("ret1secr", passenger("ravi.kumar@example.com").get("password"));
        assertTrue(server.sqsMessages("zallara_users_prod").stream()
                .anyMatch(m -> m.startsWith("<User><UpdateUser><OldName>Ravi Kumar</OldName>")));
    }

    @Test
    public void registrationValidationNamesEachFault() throws Exception {
        UserRegistration a = open("Taxi", "NEW");
        // Each case has exactly one bad field and its expected message. The last case has valid
        // fields but a null message, so its terms box stays unchecked.
        String[][] cases = {
                {"+919812340000", "Asha Rao", "asha.rao@", "secret12", "Please enter a valid email id"},
                {"+919812340000", "Asha 2", "asha@example.com", "secret12", "Please enter a valid name with no numbers in it"},
                {"+919812340000", "Al", "asha@example.com", "secret12", "Please enter a name more than 3 characters"},
                {"9812340000123", "Asha Rao", "asha@example.com", "secret12", "Please enter a 10 digit Phone no with country code eg.(+91 for India, +60 for Malaysia)"},
                {"+91981234000", "Asha Rao", "asha@example.com", "secret12", "Please enter a 10 digit Phone no with country code eg.(+91 for India, +60 for Malaysia)"},
                {"+919812340000", "Asha Rao", "asha@example.com", "secre", "Please enter a 6 to 12 character (alphabets, numbers and special characters) password"},
                {"+919812340000", "Asha Rao", "asha@example.com", "secret1234567", "Please enter a 6 to 12 character (alphabets, numbers and special characters) password"},
                {"+919812340000", "Asha Rao", "asha@example.com", "secret", null},
        };
        for (String[] c : cases) {
            // The box is ticked only when a message is given, so the last case fails on the terms
            // check alone.
            fill(a, c[0], c[1], c[2], c[3], c[4] != null);
            a.findViewById(R.id.btnProceed).performClick();
            assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + c[3],
                    c[4] != null ? c[4] : "Please accept the terms and conditions", alertMessage());
        }
        // No case got past validation, so no passenger was created for this email.
        assertNull(passenger("asha@example.com"));
        // Twelve characters is the upper length limit. The & and < characters test how the
        // password is carried in the XML queue message.
        fill(a, "+919812340000", "Asha Rao", "asha@example.com", "secret&<3456", true);
        a.findViewById(R.id.btnProceed).performClick();
        waitFor(() -> !field(a, R.id.txtPhone).isEnabled());
        // As in the other tests, the server holds a transformed password and not the typed one.
        assertEquals("t&<345secret", passenger("asha@example.com").get("password"));
        String user = server.sqsMessages("zallara_users_prod").stream().filter(m -> m.contains("Asha Rao")).findFirst().get();
        // The message must parse as XML and give back the text with & and <, so those characters
        // were escaped. The queue's copy has a leading ^ that the server record lacks.
        assertEquals("^t&<345secret", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(user))).getElementsByTagName("Password").item(0).getTextContent());
    }
}
