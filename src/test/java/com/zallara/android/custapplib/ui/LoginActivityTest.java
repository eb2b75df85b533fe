package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    @Test
    public void signInChecksTheServerAndOpensTheHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtName)).setText("ravi.kumar@example.com");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret12");
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpeningSplash.class.getName(), next.getComponent().getClassName());
        assertEquals("Ravi Kumar", AppConfig.getInstance(activity).getName());
    }
}
