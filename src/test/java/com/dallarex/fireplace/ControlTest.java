/*
 * Drives the control screen end to end under Robolectric. Each test connects through Host to a
 * FireplaceStandIn, taps views or moves the seek bar, and advances the main looper with host.run.
 * It then checks both what the screen shows and what the fireplace's fields now hold. The helpers
 * read the screen as plain values: the temperature digits, the selected flag each button keeps in
 * its view tag, and which flame images are visible. The fireplace object answers only writes, so
 * every expected change on the screen needs a run of the looper after the tap.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallarex.element4.R;
import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.OtaActivity;
import com.dallarex.fireplace.activity.ScanDeviceActivity;
import com.dallarex.fireplace.activity.SelectLanguageActivity;
import com.dallarex.fireplace.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.FireplaceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final Host host = new Host();
    /** On, week mode, flames off, 21.5 °C, brightness 200. */
    private final FireplaceStandIn fireplace = new FireplaceStandIn("Fireplace 1", "C0:FF:EE:00:00:01", 1, 1, 0, 215, 200).comeInRange();

    /**
     * Reads a TextView's current text; the cast fails for any other kind of view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the tens, units and tenths digits with the unit sign, so "2", "1", "5" and "℃" give
     * "21.5℃" and one string checks the whole readout.
     */
    private static String digits(Activity screen) {
        return text(screen, R.id.txt_temp_ten) + text(screen, R.id.txt_temp_bit) + "." + text(screen, R.id.txt_temp_decimal)
                + text(screen, R.id.txt_temp_unit);
    }

    /**
     * Selected state is kept as a Boolean view tag; unboxing throws if the view has no tag, so it
     * is called here only on buttons the screen tags.
     */
    private static boolean tag(Activity screen, int id) {
        return (boolean) screen.findViewById(id).getTag();
    }

    /**
     * Builds a three-character mask of visible flame images: level 0 gives "000", level 1 "100"
     * and level 2 "110".
     */
    private static String flames(Activity screen) {
        String shown = "";
        for (int id : new int[]{R.id.img_fire_one, R.id.img_fire_two, R.id.img_fire_three}) {
            shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        }
        return shown;
    }

    @Test
    public void showsTheStateThenTheFollowUpAndTheAnswers() {
        // The first answer fills the screen: 215 tenths shows as 21.5℃, power is tagged on, level
        // 0 shows no flames, week is tagged and the bar sits at 200.
        Activity main = host.connect();
        assertEquals("21.5℃", digits(main));
        assertTrue(tag(main, R.id.img_btn_close));
        assertEquals("000", flames(main));
        assertTrue(tag(main, R.id.btn_week));
        assertEquals(200, ((SeekBar) main.findViewById(R.id.seek_bar)).getProgress());

        // Changing the fireplace fields sends nothing to the app; the screen learns of them only
        // from a later answer, which the test expects by 1500 ms but not at 1400 ms.
        fireplace.level = 2;
        fireplace.mode = 2;
        fireplace.temperature = 320;
        host.run(1400);
        assertEquals("000", flames(main));
        host.run(100);
        assertEquals("110", flames(main));
        assertTrue(tag(main, R.id.btn_holiday));
        assertFalse(tag(main, R.id.btn_week));
        assertEquals("32.0℃", digits(main));

        // Tapping level one writes it, and the answer sets the fireplace to 1 and leaves one flame
        // showing.
        main.findViewById(R.id.btn_heat_one).performClick();
        host.run(0);
        assertEquals(1, fireplace.level);
        assertEquals("100", flames(main));
        assertTrue(tag(main, R.id.btn_heat_one));
        // The selected level sends nothing.
        fireplace.level = 2;
        main.findViewById(R.id.btn_heat_one).performClick();
        host.run(0);
        assertEquals(2, fireplace.level);
    }

    @Test
    public void powerFollowsTheAnswerAndWhileOffControlsOnlyToast() {
        Activity main = host.connect();
        main.findViewById(R.id.img_btn_close).performClick();
        // The power tag stays on right after the tap; it flips only when the fireplace answers
        // with power 0.
        assertTrue(tag(main, R.id.img_btn_close));
        host.run(0);
        assertEquals(0, fireplace.power);
        assertFalse(tag(main, R.id.img_btn_close));

        // While off, temperature, mode and level taps each only toast. The 1500 ms run gives any
        // delayed write time to go out, so the final check would see it.
        for (int id : new int[]{R.id.img_temp_up, R.id.btn_week, R.id.btn_heat_two}) {
            ShadowToast.reset();
            main.findViewById(id).performClick();
            host.run(1500);
            assertEquals(main.getString(R.string.toast_open_device), ShadowToast.getTextOfLatestToast());
        }
        // Brightness is sent on release of the bar, so onStopTrackingTouch is called by hand;
        // setProgress alone sends nothing.
        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        seekBar.setProgress(20);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run(0);
        assertEquals(main.getString(R.string.toast_open_device), ShadowToast.getTextOfLatestToast());
        assertEquals("21.5℃", digits(main));
        // Mode 1, level 0, 215 tenths and brightness 200 are the starting values, so nothing was
        // written while off.
        assertEquals("1,0,215,200", fireplace.mode + "," + fireplace.level + "," + fireplace.temperature + "," + fireplace.brightness);
    }

    @Test
    public void quickTemperatureTapsSendOnceWithinTheBounds() {
        Activity main = host.connect();
        // 50 tenths is 5.0 °C; the 1500 ms run lets the screen take it from an answer.
        fireplace.temperature = 50;
        host.run(1500);
        // 5.0 °C is the lowest value the screen allows, so a tap down only toasts and the digits
        // stay.
        main.findViewById(R.id.img_temp_down).performClick();
        assertEquals(main.getString(R.string.toast_temp_less_height), ShadowToast.getTextOfLatestToast());
        assertEquals("05.0℃", digits(main));

        // Each tap raises the shown value by 1.0 °C at once, from 5.0 to 8.0, without writing
        // anything yet.
        View up = main.findViewById(R.id.img_temp_up);
        up.performClick();
        up.performClick();
        up.performClick();
        assertEquals("08.0℃", digits(main));
        // Only the final 80 tenths goes out, one second after the last tap: still 50 at 900 ms, 80
        // at 1000 ms. The same write leaves the fireplace in mode 0.
        host.run(900);
        assertEquals(50, fireplace.temperature);
        host.run(100);
        assertEquals(80, fireplace.temperature);
        assertEquals(0, fireplace.mode);
        assertEquals(main.getString(R.string.toast_set_temp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fahrenheitShowsDigitsAndBoundsInFahrenheit() {
        // Temp_Unit 2 selects Fahrenheit and is set before connect, so the first readout uses it:
        // 32.0 × 1.8 + 32 = 89.6℉.
        PreferenceUtils.put(host.app, "Temp_Unit", 2);
        fireplace.temperature = 320;
        Activity main = host.connect();
        assertEquals("89.6℉", digits(main));
        // At 89.6℉ a tap up gives the Fahrenheit upper-bound toast instead of a new value.
        main.findViewById(R.id.img_temp_up).performClick();
        assertEquals(main.getString(R.string.toast_f_temp_more_height), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesAndBrightnessReachTheFireplace() {
        Activity main = host.connect();
        // Tapping the week mode that is already selected writes mode 0 and clears its tag; tapping
        // holiday then writes 2.
        main.findViewById(R.id.btn_week).performClick();
        host.run(0);
        assertEquals(0, fireplace.mode);
        assertFalse(tag(main, R.id.btn_week));
        main.findViewById(R.id.btn_holiday).performClick();
        host.run(0);
        assertEquals(2, fireplace.mode);
        assertTrue(tag(main, R.id.btn_holiday));

        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        // Progress reaches the fireplace only on release: it is still 200 before
        // onStopTrackingTouch and 180 after it.
        seekBar.setProgress(180);
        assertEquals(200, fireplace.brightness);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run(0);
        assertEquals(180, fireplace.brightness);
    }

    @Test
    public void aDroppedLinkGoesBackToTheScanWhereItConnectsAgain() {
        Activity main = host.connect();
        // The timer dialog is left open when the link drops, and the screen must still leave.
        main.findViewById(R.id.btn_set_time).performClick();
        fireplace.dropLink();
        // The drop finishes the control screen and starts the scan screen. Host follows both, so
        // run returns the scan screen, main is destroyed and deviceMap is emptied.
        Activity scan = host.run(0);
        assertTrue(scan instanceof ScanDeviceActivity);
        assertTrue(main.isDestroyed());
        assertEquals(main.getString(R.string.toast_device_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(host.app.deviceMap.isEmpty());
        // The fireplace still advertises each second, so 1500 ms puts it back in the list before
        // the tap.
        host.run(1500);
        ((ListView) scan.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertTrue(host.run(0) instanceof MainActivity);
        assertTrue(fireplace.isConnected());
    }

    /**
     * Taps the control screen's toolbar icon, which opens OtaActivity as settings; Host keeps main
     * below it, so back returns there.
     */
    private Activity openSettings() {
        host.connect().findViewById(R.id.toolbar_icon).performClick();
        Activity settings = host.run(0);
        assertTrue(settings instanceof OtaActivity);
        return settings;
    }

    @Test
    public void fahrenheitChosenInSettingsShowsOnTheControlScreen() {
        Activity settings = openSettings();
        // Celsius is checked by default, and a tap on Fahrenheit stores Temp_Unit 2 at once
        // without leaving the screen.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_celsius)).isChecked());
        settings.findViewById(R.id.radio_fahrenheit).performClick();
        assertEquals(2, PreferenceUtils.get(host.app, "Temp_Unit", 1));
        // Back resumes the control screen, which shows the last 21.5 °C in Fahrenheit: 21.5 × 1.8
        // + 32 = 70.7℉.
        Activity main = host.back();
        assertTrue(main instanceof MainActivity);
        assertEquals("70.7℉", digits(main));
    }

    @Test
    public void aChosenLanguageHoldsForEveryOpenScreen() {
        openSettings().findViewById(R.id.text_language).performClick();
        Activity languages = host.run(0);
        assertTrue(languages instanceof SelectLanguageActivity);
        RecyclerView list = languages.findViewById(R.id.mRecyclerView);
        // The list holds two languages: the first is checked by default and the second reads
        // Deutsch.
        assertEquals(2, list.getChildCount());
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        assertEquals("Deutsch", ((CheckedTextView) list.getChildAt(1)).getText().toString());

        // Choosing Deutsch stores "de" and redraws the language screen, so the screen and its list
        // are fetched again from run.
        list.getChildAt(1).performClick();
        languages = host.run(0);
        assertEquals("de", PreferenceUtils.get(host.app, "display_language", ""));
        assertEquals("Sprache", text(languages, R.id.toolbar_title));
        list = languages.findViewById(R.id.mRecyclerView);
        assertFalse(((CheckedTextView) list.getChildAt(0)).isChecked());
        assertTrue(((CheckedTextView) list.getChildAt(1)).isChecked());
        // Each back resumes the screen below in German, so the choice also reached screens opened
        // before it.
        assertEquals("Einstellungen", text(host.back(), R.id.toolbar_title));
        assertEquals("Kamin", text(host.back(), R.id.toolbar_title));
    }

    @Test
    public void theSavedLanguageHoldsAtTheNextStart() {
        // The language is stored before start, so the very first title comes out in German.
        PreferenceUtils.put(host.app, "display_language", "de");
        assertEquals("Kamin suchen", text(host.start(), R.id.toolbar_title));
    }
}
