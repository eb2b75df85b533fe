package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfficialUserRegistrationTest extends AppTest {

    private static String[] items(Spinner s) {
        SpinnerAdapter adapter = s.getAdapter();
        String[] out = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < out.length; i++) out[i] = adapter.getItem(i).toString();
        return out;
    }

    /** Types into a field the user can see. */
    private static void type(OfficialUserRegistration a, int id, String text) {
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
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void corporateThenDepartmentThenManagerFeedTheRegistration() {
        OfficialUserRegistration a = Robolectric.buildActivity(OfficialUserRegistration.class,
                new Intent(context, OfficialUserRegistration.class).putExtra("launchtype", "NEW")).setup().get();
        Spinner corporates = a.findViewById(R.id.spnCorporates);
        Spinner departments = a.findViewById(R.id.spnDepartments);
        Spinner managers = a.findViewById(R.id.spnManagers);
        waitFor(() -> items(corporates).length > 0);
        assertArrayEquals(new String[] {"Choose Corporate", "Acme Tech", "Orbit Services", "Nimbus Health"}, items(corporates));

        corporates.setSelection(1);
        waitFor(() -> items(departments).length > 0);
        assertArrayEquals(new String[] {"Choose Department", "Engineering", "Finance", "Human Resources"}, items(departments));

        departments.setSelection(1);
        waitFor(() -> items(managers).length > 0);
        assertArrayEquals(new String[] {"Choose Manager", "kavita.menon@acmetech.example", "sanjay.gupta@acmetech.example"},
                items(managers));

        managers.setSelection(2);
        type(a, R.id.txtPhone, "+919811100022");
        type(a, R.id.txtName, "Kiran Das");
        type(a, R.id.txtEmail, "Kiran.Das@AcmeTech.example");
        type(a, R.id.txtPassword, "secret12");
        type(a, R.id.txtEmpID, "EMP1009");
        ((CheckBox) a.findViewById(R.id.chkTnC)).setChecked(true);
        a.findViewById(R.id.btnProceed).performClick();
        waitFor(() -> !server.sqsMessages("zallara_users_prod").isEmpty());
        String message = server.sqsMessages("zallara_users_prod").get(0);
        assertTrue(message, message.contains("<corpCustomer>Acme Tech</corpCustomer>"));
        assertTrue(message, message.contains("<hodEmail>sanjay.gupta@acmetech.example</hodEmail>"));
        assertEquals(1, server.sqsMessages("zallara_users_prod").size());

        waitFor(() -> a.findViewById(R.id.txtOTP).isShown());
        type(a, R.id.txtOTP, server.lastOtp("919811100022"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OpeningSplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
