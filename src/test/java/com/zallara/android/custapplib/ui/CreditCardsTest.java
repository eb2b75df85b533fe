/*
 * Tests the saved-cards screen. The add helper types a number, picks spinner positions for month
 * and year and presses the add button. The choose helper taps a card and presses Edit or Delete in
 * the dialog that opens. The tests cover masking in the list, the stored form and expiry, refusal
 * of a duplicate number, reload in a new activity, edit and delete, a fifteen-digit number, and
 * input that is not all digits.
 */
package com.zallara.android.custapplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zallara.android.custapplib.AppTest;
import com.zallara.android.custapplib.R;
import com.zallara.android.custapplib.data.AppConfig;
import com.zallara.android.custapplib.data.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CreditCardsTest extends AppTest {

    /**
     * Spinner positions are zero-based offsets: month position 2 gives "03", and year position n
     * gives the current year plus n, as the expiry assertions show.
     */
    private static void add(CreditCards activity, String number, int month, int year) {
        ((EditText) activity.findViewById(R.id.txtCardNo)).setText(number);
        ((Spinner) activity.findViewById(R.id.spnMonth)).setSelection(month);
        ((Spinner) activity.findViewById(R.id.spnYear)).setSelection(year);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    /** Taps the card at position and chooses Edit Card (BUTTON_POSITIVE) or Delete (BUTTON_NEGATIVE). */
    private static void choose(CreditCards activity, int position, int button) {
        ((ListView) activity.findViewById(R.id.lvCards)).performItemClick(null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SQLiteDatabase db() {
        return new DbHelper(context).openFutureDataBase(AppConfig.getInstance(context).getPath() + "customerapp.sqlite");
    }

    @Test
    public void addedCardIsSavedMaskedRefusedTwiceEditedAndDeleted() {
        CreditCards activity = Robolectric.buildActivity(CreditCards.class).setup().get();
        add(activity, "4111222233334242", 2, 1);
        assertEquals("Card successfully added", alertMessage());
        ListView list = activity.findViewById(R.id.lvCards);
        assertEquals(1, list.getAdapter().getCount());
        // The list shows twelve X characters followed by the last four digits.
        assertEquals("XXXXXXXXXXXX4242", list.getAdapter().getItem(0));

        try (Cursor c = db().rawQuery("select longno, expiry from locations", null)) {
            assertTrue(c.moveToFirst());
            // The test only requires that the plain number is absent from longno; it does not
            // check what form is stored instead.
            assertFalse("stored in clear", c.getString(0).contains("4111222233334242"));
            // Expiry is stored as "MM/yyyy": month position 2 and year position 1 give "03/"
            // followed by next year.
            assertEquals("03/" + (Calendar.getInstance().get(Calendar.YEAR) + 1), c.getString(1));
        }

        // A card counts as a duplicate by its number alone, so it is refused even with a different
        // expiry.
        add(activity, "4111222233334242", 0, 0);
        assertEquals("Card already exists", alertMessage());
        assertEquals(1, list.getAdapter().getCount());

        // A fresh activity must rebuild the list from the database, which shows the card was
        // persisted and not only held in memory.
        CreditCards reopened = Robolectric.buildActivity(CreditCards.class).setup().get();
        ListView saved = reopened.findViewById(R.id.lvCards);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("XXXXXXXXXXXX4242", saved.getAdapter().getItem(0));

        add(reopened, "5500000000000004", 6, 3);
        // Edit writes the expiry currently selected in the spinners, left at 6 and 3 by the add
        // above, onto the tapped card, row 0 (the 4242 card). That gives "07/" plus the current
        // year plus three.
        choose(reopened, 0, AlertDialog.BUTTON_POSITIVE);
        try (Cursor c = db().rawQuery("select expiry from locations", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("07/" + (Calendar.getInstance().get(Calendar.YEAR) + 3), c.getString(0));
        }
        // Deleting row 0 removes the 4242 card, leaving the 0004 card as the only row in both the
        // list and the table.
        choose(reopened, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("XXXXXXXXXXXX0004", saved.getAdapter().getItem(0));
        try (Cursor c = db().rawQuery("select longno from locations", null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void fifteenDigitCardIsListedMaskedAndTheScreenOpensAgain() {
        CreditCards activity = Robolectric.buildActivity(CreditCards.class).setup().get();
        add(activity, "378282246310005", 0, 0);
        assertEquals("Card successfully added", alertMessage());
        // Fifteen digits still show twelve X characters plus the last four, so the masked text
        // does not match the number's length.
        assertEquals("XXXXXXXXXXXX0005", ((ListView) activity.findViewById(R.id.lvCards)).getAdapter().getItem(0));
        CreditCards reopened = Robolectric.buildActivity(CreditCards.class).setup().get();
        assertEquals("XXXXXXXXXXXX0005", ((ListView) reopened.findViewById(R.id.lvCards)).getAdapter().getItem(0));
    }

    @Test
    public void numberThatIsNotAllDigitsIsNotStored() {
        CreditCards activity = Robolectric.buildActivity(CreditCards.class).setup().get();
        // The spaces make the input not all digits, so nothing reaches the list or the table.
        add(activity, "4111 2222 3333 4242", 0, 0);
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvCards)).getAdapter().getCount());
        try (Cursor c = db().rawQuery("select * from locations", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
