/*
 * Robolectric tests for the staff registration screen, launched with a "launchtype" extra of NEW
 * or EDIT. The first test walks the chained corporate, department and manager spinners, where each
 * list appears only after a choice in the one before. It then fills the form and checks an offline
 * failure, the XML message on the users queue, a resend after validation, and OTP entry. The OTP
 * is refused offline and when the server cannot be reached, then accepted. The second test starts
 * from a saved profile: a pending OTP is verified at once, and a profile opened with no server
 * answer asks for a corporate on Submit.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfficialUserRegistrationTest extends AppTest {

    /**
     * Returns the spinner's entries as strings, or an empty array while no adapter is set. This
     * lets waitFor poll a list that has not loaded yet without failing on null.
     */
    private static String[] items(Spinner s) {
        SpinnerAdapter adapter = s.getAdapter();
        String[] out = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < out.length; i++) out[i] = adapter.getItem(i).toString();
        return out;
    }

    private OfficialUserRegistration open(String launchtype) {
        // The launch type is the only extra the screen receives from these tests.
        return Robolectric.buildActivity(OfficialUserRegistration.class,
                new Intent(context, OfficialUserRegistration.class).putExtra("launchtype", launchtype)).setup().get();
    }

    /**
     * Passing null makes the connectivity shadow report no active network. Passing the info saved
     * at the start of a test restores it.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** Types into a field the user can see. */
    private static void type(OfficialUserRegistration a, int id, String text) {
        // The resource entry name is the failure message. isShown is false for a hidden view or
        // one inside a hidden parent, so typing into a step that is not on screen fails the test.
        assertTrue(a.getResources().getResourceEntryName(id), a.findViewById(id).isShown());
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Robolectric's spinner shadow calls the listener itself on setSelection, and the real
    // spinner then calls it again; let only the real one run, as on a device.
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        // Cleared after each test so other tests get the shadow's own selection behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void corporateThenDepartmentThenManagerFeedTheRegistration() {
        OfficialUserRegistration a = open("NEW");
        // The starting network info is kept so it can be restored after each offline step.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Spinner corporates = a.findViewById(R.id.spnCorporates);
        Spinner departments = a.findViewById(R.id.spnDepartments);
        Spinner managers = a.findViewById(R.id.spnManagers);
        // Entry 0 of every list is a prompt, so selecting 1 picks the first real corporate or
        // department.
        waitFor(() -> items(corporates).length > 0);
        assertArrayEquals(new String[] {"Choose Corporate", "Acme Tech", "Orbit Services", "Nimbus Health"}, items(corporates));

        corporates.setSelection(1);
        waitFor(() -> items(departments).length > 0);
        assertArrayEquals(new String[] {"Choose Department", "Engineering", "Finance", "Human Resources"}, items(departments));

        departments.setSelection(1);
        waitFor(() -> items(managers).length > 0);
        assertArrayEquals(new String[] {"Choose Manager", "kavita.menon@acmetech.example", "sanjay.gupta@acmetech.example"},
                items(managers));

        // Position 2 is the second manager, which the message must then carry as hodEmail.
        managers.setSelection(2);
        type(a, R.id.txtPhone, "+919811100022");
        type(a, R.id.txtName, "Kiran Das");
        // The email mixes case and holds an ampersand; the message must keep the case and escape
        // the ampersand as &amp; in the XML.
        type(a, R.id.txtEmail, "Kiran&Das@AcmeTech.example");
        type(a, R.id.txtPassword, "secret12");
        type(a, R.id.txtEmpID, "EMP1009");
        ((CheckBox) a.findViewById(R.id.chkTnC)).setChecked(true);
        // offline: the registration fails and the details stay
        setNetwork(null);
        a.findViewById(R.id.btnProceed).performClick();
        waitFor(() -> alertMessage().equals("No network available"));
        // The OTP field staying hidden shows the screen did not move on after the offline failure.
        assertFalse(a.findViewById(R.id.txtOTP).isShown());
        setNetwork(network);
        a.findViewById(R.id.btnProceed).performClick();
        waitFor(() -> !server.sqsMessages("zallara_users_prod").isEmpty());
        String message = server.sqsMessages("zallara_users_prod").get(0);
        assertTrue(message, message.contains("<EmailId>Kiran&amp;Das@AcmeTech.example</EmailId>"));
        assertTrue(message, message.contains("<corpCustomer>Acme Tech</corpCustomer>"));
        assertTrue(message, message.contains("<hodEmail>sanjay.gupta@acmetech.example</hodEmail>"));
        // Exactly one message is on the queue, so the offline attempt queued nothing.
        assertEquals(1, server.sqsMessages("zallara_users_prod").size());

        waitFor(() -> a.findViewById(R.id.txtOTP).isShown());
        // Send again checks the details first, then sends them again
        type(a, R.id.txtEmpID, "");
        // Once the OTP step is shown, btnPrevious acts as send again. An empty employee id stops
        // it with an alert before anything is sent, as the unchanged count later confirms.
        a.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Please enter a valid employee id", alertMessage());
        type(a, R.id.txtEmpID, "EMP1009");
        a.findViewById(R.id.btnPrevious).performClick();
        // The second valid press adds one more message, giving two.
        waitFor(() -> server.sqsMessages("zallara_users_prod").size() == 2);
        // an OTP typed offline is not taken as verified
        setNetwork(null);
        // Verification follows from typing the code alone; no button is pressed.
        type(a, R.id.txtOTP, server.lastOtp("919811100022"));
        waitFor(() -> alertMessage().equals("Please enter a valid OTP"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An offline attempt must neither start the home screen nor set the auth flag.
        assertFalse(AppConfig.getInstance(context).getAuth());
        setNetwork(network);
        // nor one the server does not answer
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "http://localhost:1/").commit();
        type(a, R.id.txtOTP, server.lastOtp("919811100022"));
        // The screen clears the OTP field after the failed request, and that is what the test
        // waits for.
        waitFor(() -> ((EditText) a.findViewById(R.id.txtOTP)).getText().length() == 0);
        // pointSettingsAtServer puts the server preference back, so the third attempt reaches the
        // test server.
        pointSettingsAtServer();
        type(a, R.id.txtOTP, server.lastOtp("919811100022"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OpeningSplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedUserReopensTheScreenBeforeItsListsLoad() {
        AppConfig config = AppConfig.getInstance(context);
        // The saved phone is the key the test server uses to look up the OTP sent for this user.
        config.setPhone("919845098765");
        config.setName("Ravi Kumar");
        config.setEmail("ravi.kumar@example.com");
        config.setPassword("secret12");
        config.setEmpID("EMP9001");
        // an OTP still pending: the details go again at once, before any department is chosen
        OfficialUserRegistration pending = open("EDIT");
        // A disabled password field is the sign the test waits for before typing the pending OTP.
        waitFor(() -> !pending.findViewById(R.id.txtPassword).isEnabled());
        type(pending, R.id.txtOTP, server.lastOtp("919845098765"));
        waitFor(() -> shadowOf(pending).peekNextStartedActivity() != null);

        // the profile opens while the server does not answer: no corporate list, and Submit asks for one
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "http://localhost:1/").commit();
        OfficialUserRegistration profile = open("EDIT");
        // The phone label showing means the profile is laid out even though no corporate list
        // loaded.
        waitFor(() -> profile.findViewById(R.id.txtPhoneLabel).isShown());
        ((CheckBox) profile.findViewById(R.id.chkTnC)).setChecked(true);
        profile.findViewById(R.id.btnProceed).performClick();
        // The alert appears during the click itself, so it is read without waiting.
        assertEquals("Please choose the corporate", alertMessage());
    }
}
