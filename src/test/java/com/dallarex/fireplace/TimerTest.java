/*
 * Tests the timer screens against the fireplace's ten timer slots. The instance initializer fills
 * three slots before each test. openTimers goes from the control screen's timer dialog to the week
 * list (item 0) or the holiday list (item 1). The tests then read rows, add or edit a timer
 * through SetTimeActivity, and compare the 10-byte packet the fireplace stored. They expect week
 * timers in slots 0 to 4 and holiday timers in slots 5 to 9.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dallarex.element4.R;
import com.dallarex.fireplace.activity.SetTimeActivity;
import com.dallarex.fireplace.activity.TimeListActivity;
import com.dallarex.fireplace.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.FireplaceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final Host host = new Host();
    private final FireplaceStandIn fireplace = new FireplaceStandIn("Fireplace 1", "C0:FF:EE:00:00:01", 1, 0, 1, 215, 200).comeInRange();

    {
        // Week: 07:00 for 60 min at 20 °C; 23:00 for 120 min at 22 °C. Holiday: 08:00 for 600 min.
        fireplace.timers[0] = new byte[]{0x35, 0, 7, 0, 0, 60, 0, (byte) 200, 1, 0x1F};
        fireplace.timers[1] = new byte[]{0x35, 1, 23, 0, 0, 120, 0, (byte) 220, 2, 0x60};
        // Byte 1 is the slot and bytes 2 and 3 the start hour and minute. Bytes 4 and 5 are the
        // length in minutes, high byte first, and bytes 6 and 7 the temperature in tenths. Byte 8
        // is the mode. For the holiday timer, 2 and 0x58 give 2 × 256 + 88 = 600 minutes.
        fireplace.timers[5] = new byte[]{0x35, 5, 8, 0, 2, 0x58, 0, (byte) 180, 1, 0x7F};
    }

    /**
     * Taps dialog row item, 0 for week and 1 for holiday, and returns the list on the timer screen
     * that opens.
     */
    private ListView openTimers(Activity main, int item) {
        main.findViewById(R.id.btn_set_time).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(item).performClick();
        Activity timers = host.run(0);
        assertTrue(timers instanceof TimeListActivity);
        return timers.findViewById(R.id.list_view);
    }

    /**
     * A row is its adapter item's text, so this checks the text the list is built from.
     */
    private static String row(ListView list, int position) {
        return list.getItemAtPosition(position).toString();
    }

    @Test
    public void weekAndHolidayListTheirOwnTimers() {
        // 23:00 plus 120 minutes wraps past midnight to 01:00, and 08:00 plus 600 minutes ends at
        // 18:00.
        ListView week = openTimers(host.connect(), 0);
        assertEquals(2, week.getCount());
        assertEquals("07:00 – 08:00   Temperature: 20℃   Mode 1", row(week, 0));
        assertEquals("23:00 – 01:00   Temperature: 22℃   Mode 2", row(week, 1));
        // Back on the control screen, the holiday list shows only slot 5.
        ListView holiday = openTimers(host.back(), 1);
        assertEquals(1, holiday.getCount());
        assertEquals("08:00 – 18:00   Temperature: 18℃   Mode 1", row(holiday, 0));
    }

    @Test
    public void aNewTimerTakesTheNextSlotAndAnEditKeepsItsOwn() {
        ListView week = openTimers(host.connect(), 0);
        // The list's toolbar button opens SetTimeActivity for a new timer.
        host.run(0).findViewById(R.id.toolbar_button).performClick();
        Activity set = host.run(0);
        assertTrue(set instanceof SetTimeActivity);
        ((TimePicker) set.findViewById(R.id.timePicker1)).setHour(22);
        ((TimePicker) set.findViewById(R.id.timePicker1)).setMinute(30);
        ((TimePicker) set.findViewById(R.id.timePicker2)).setHour(6);
        ((TimePicker) set.findViewById(R.id.timePicker2)).setMinute(15);
        ((SeekBar) set.findViewById(R.id.seek_bar)).setProgress(20);
        // radio_two selects mode 2, stored in byte 8.
        set.findViewById(R.id.radio_two).performClick();
        ((CheckBox) set.findViewById(R.id.checkbox2)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.checkbox6)).setChecked(true);
        // Saving writes the packet and, once the fireplace answers, returns to the list.
        set.findViewById(R.id.toolbar_button).performClick();
        assertTrue(host.run(0) instanceof TimeListActivity);
        assertTrue(set.isDestroyed());
        // Slots 0 and 1 are taken, so the new timer takes slot 2. 22:30 to 06:15 is 465 minutes,
        // 0x01D1. Progress 20 gives 250 tenths, 0x00FA, so each step of the bar is one degree
        // above 5 °C.
        assertArrayEquals(new byte[]{0x35, 2, 22, 30, 0x01, (byte) 0xD1, 0x00, (byte) 0xFA, 2, 0x11}, fireplace.timers[2]);
        assertEquals(3, week.getCount());

        // Editing row 1 loads slot 1 with its days. Changing only the bar to 10 writes 150 tenths
        // and keeps slot 1, its times, mode and last byte.
        week.performItemClick(null, 1, 1);
        set = host.run(0);
        assertTrue(((CheckBox) set.findViewById(R.id.checkbox1)).isChecked());
        ((SeekBar) set.findViewById(R.id.seek_bar)).setProgress(10);
        set.findViewById(R.id.toolbar_button).performClick();
        host.run(0);
        assertArrayEquals(new byte[]{0x35, 1, 23, 0, 0, 120, 0, (byte) 150, 2, 0x60}, fireplace.timers[1]);
        // The list row shows the edited 15℃ without reopening the screen.
        assertEquals("23:00 – 01:00   Temperature: 15℃   Mode 2", row(week, 1));
    }

    @Test
    public void aNewTimerWithEveryHolidaySlotInUseOverwritesNone() {
        // With slot 5 already set, filling slots 6 to 9 leaves no holiday slot free.
        for (int i = 6; i < 10; i++) {
            fireplace.timers[i] = new byte[]{0x35, (byte) i, 9, 0, 0, 60, 0, (byte) 200, 1, 0x7F};
        }
        byte[] week = fireplace.timers[0].clone();
        openTimers(host.connect(), 1);
        host.run(0).findViewById(R.id.toolbar_button).performClick();
        Activity set = host.run(0);
        // Saving then stays on SetTimeActivity, and slot 0 is compared to show that no week timer
        // was overwritten.
        set.findViewById(R.id.toolbar_button).performClick();
        assertTrue(host.run(0) instanceof SetTimeActivity);
        assertArrayEquals(week, fireplace.timers[0]);
    }

    @Test
    public void fahrenheitLabelsTimersInFahrenheit() {
        // Slot 1's 22 °C lists as 72℉, rounded from 71.6, and a new timer starts at 41℉, that is 5
        // °C, the bar's lowest value.
        PreferenceUtils.put(host.app, "Temp_Unit", 2);
        ListView week = openTimers(host.connect(), 0);
        assertEquals("23:00 – 01:00   Temperature: 72℉   Mode 2", row(week, 1));
        host.run(0).findViewById(R.id.toolbar_button).performClick();
        assertEquals("Temperature: 41℉", ((TextView) host.run(0).findViewById(R.id.text_temp)).getText().toString());
    }
}
