/*
 * Keeps its own stack of Robolectric activity controllers. Tests act on views and then call run,
 * which advances the main looper's clock. It turns each intent the app started into a new top
 * activity, and each finishing activity into a destroyed one, resuming whatever lies below. start,
 * connect and back are built on run, and each returns the top activity so tests can act on it
 * directly. The constructor's Bluetooth, GPS and binder settings hold for the whole test, and
 * tests may change them afterwards.
 */
package com.dallarex.fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.dallarex.element4.R;
import com.dallarex.fireplace.activity.ScanDeviceActivity;
import com.dallarex.fireplace.service.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the app under Robolectric, for the start and the tests: Bluetooth and
 * location on, BluetoothLeService bound as Android binds it, and the activities that the app
 * starts or finishes launched and destroyed as Android would, one task deep.
 */
public class Host {
    public final FireplaceApplication app;
    /**
     * This is the same instance the app gets when it binds, so tests can drive it directly and see
     * the state the activities use.
     */
    public final BluetoothLeService service;
    /**
     * Ordered bottom to top; only the last controller is resumed, and launch has already paused
     * and stopped every one below it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Host() {
        app = (FireplaceApplication) RuntimeEnvironment.getApplication();
        // Bluetooth and GPS are on by default, so the app's checks pass; ScanTest turns them off
        // after construction.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setupService creates the service, and its binder is then registered so every bindService
        // for BluetoothLeService gets this instance.
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Opens the launcher activity, as the app's icon does. */
    public ScanDeviceActivity start() {
        // Drops intents left from earlier steps, so run launches only the launcher.
        shadowOf(app).clearNextStartedActivities();
        app.startActivity(new Intent(app, ScanDeviceActivity.class));
        return (ScanDeviceActivity) run(0);
    }

    /** Lets the given time pass, then follows the app's starts and finishes; returns the top screen. */
    public Activity run(long millis) {
        // idleFor advances the clock and runs every task that falls due within the time, such as
        // adverts and the app's delayed sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean changed = true;
        // Repeats until a pass launches and finishes nothing, because a launch or a destroy can
        // start or finish more activities.
        while (changed) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                changed = true;
            }
            // Walks from the top down, so removing an entry never shifts one that is still to be
            // checked. Only the top still needs pause and stop, since launch stopped those below.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    if (wasTop) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    // The activity below comes back to the front only when the removed one was on
                    // top.
                    if (wasTop && !stack.isEmpty()) {
                        top().restart().resume();
                    }
                    changed = true;
                }
            }
            // Runs the work that lifecycle calls posted, before the next pass looks for new
            // intents and finishes.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null once the app has finished every activity.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the app, taps the first fireplace that the scan lists, and returns the control screen. */
    public Activity connect() {
        // The list is fetched before the run, so the tap goes to that view; 1500 ms lets the first
        // adverts fill it.
        ListView list = start().findViewById(R.id.list_view);
        run(1500);
        list.performItemClick(null, 0, 0);
        return run(0);
    }

    /** Back, as the system's back key, which comes after what the main looper holds. */
    public Activity back() {
        run(0);
        top().get().onBackPressed();
        return run(0);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        // The current top is paused and stopped before the new activity is set up.
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        // CLEAR_TASK only marks the old activities as finishing. The next pass in run removes and
        // destroys them, leaving the new one alone on the stack.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
        try {
            // setup takes the activity from create through resume with this intent, so getIntent
            // returns it.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
