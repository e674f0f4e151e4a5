/*
 * Checks, under Robolectric on SDK 35, how the app tracks its activities and how its own dialogs
 * report back. Each test builds SplashActivity through an ActivityController and moves its
 * lifecycle by hand. It then reads ContextVal, AppManager or a LocalBroadcastManager receiver, or
 * clicks views inside an AlertDialog or CustomActionSheet and records what the listener receives
 * in a list. The lists are compared whole, so the tests check both the values and the order in
 * which the callbacks arrived.
 */
package com.elsavik.taibian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.dataModels.ActionSheetItem;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.managers.AppManager;
import com.elsavik.taibian.tools.Constants;
import com.elsavik.taibian.tools.ContextVal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start wiring of JAApplication and the app's own alert and action sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BaseWiringTest {

    /** ContextVal follows the activity in front; AppManager knows every open one. */
    @Test
    public void contextFollowsResumedActivity() {
        // Before any activity exists, the application context is already the one Robolectric
        // created.
        assertSame(RuntimeEnvironment.getApplication(), ContextVal.getAppContext());
        // setup() runs create, start and resume, so the new activity becomes the current context.
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        assertSame(first.get(), ContextVal.getContext());
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        assertSame(second.get(), ContextVal.getContext());
        // Pausing the second activity and resuming the first must hand the context back to the
        // first, so the tracking follows resume order rather than creation order.
        second.pause();
        first.resume();
        assertSame(first.get(), ContextVal.getContext());

        // Both activities are still open here, so finishing all but the first must reach the
        // second, which shows that AppManager holds each created activity.
        AppManager.getAppManager().finishAllActivityExceptActivity(first.get());
        assertTrue(second.get().isFinishing());
        assertFalse(first.get().isFinishing());
    }

    /** Leaving for the background and coming back each send kAppInOutNotification. */
    @Test
    public void backgroundAndForegroundBroadcast() {
        final List<Boolean> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as false, so a broadcast without the flag would show up as
                // false and would not be skipped.
                received.add(intent.getBooleanExtra("isEnterBackground", false));
            }
        }, new IntentFilter(Constants.kAppInOutNotification));

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The main looper is idled after each lifecycle step so that work posted by the app runs
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A first launch into the foreground sends nothing; only a later return does.
        assertTrue(received.isEmpty());

        // Stop then start yields exactly two broadcasts: true on entering the background and false
        // on coming back.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), received);
    }

    /** One button until a cancel text is set; a button calls the listener and dismisses. */
    @Test
    public void alertWithOneOrTwoButtons() {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final List<String> clicks = new ArrayList<>();
        AlertDialog.AlertDialogListener listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                clicks.add("cancel");
            }

            @Override
            public void confirmBtnClicked() {
                clicks.add("confirm");
            }
        };

        AlertDialog single = new AlertDialog(activity, R.style.ActivityMenuTheme);
        single.show();
        single.setTitle("Message");
        single.setMessage("Text");
        single.setConfirmText("OK");
        single.listener = listener;
        // No cancel text was set, so the cancel button stays GONE and only the confirm button can
        // be pressed.
        assertEquals(View.GONE, single.findViewById(R.id.btn_cancel).getVisibility());
        // The confirm click must both call the listener and dismiss the dialog.
        single.findViewById(R.id.btn_agreed).performClick();
        assertFalse(single.isShowing());

        AlertDialog two = new AlertDialog(activity, R.style.ActivityMenuTheme);
        two.show();
        two.setCancelText("Cancel");
        two.setConfirmText("OK");
        two.listener = listener;
        // Setting a cancel text is what makes the cancel button VISIBLE.
        assertEquals(View.VISIBLE, two.findViewById(R.id.btn_cancel).getVisibility());
        two.findViewById(R.id.btn_cancel).performClick();
        assertFalse(two.isShowing());
        // Both dialogs share one listener, so the list holds confirm from the first dialog
        // followed by cancel from the second.
        assertEquals(Arrays.asList("confirm", "cancel"), clicks);
    }

    /** The sheet answers the row chosen (header is row 0), or -1 when it closes with no choice. */
    @Test
    public void actionSheetAnswersRowOrMinusOne() {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final List<Integer> answers = new ArrayList<>();
        CellSelectedListener listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int index) {
                answers.add(index);
            }
        };

        CustomActionSheet closed = showSheet(activity, listener);
        // Closing the sheet without tapping a row reports -1.
        closed.cancel();
        CustomActionSheet chosen = showSheet(activity, listener);
        ViewGroup list = chosen.findViewById(R.id.list_view);
        // Child 2 of the list is the row the listener reports as index 2, because the header row
        // is counted as row 0.
        list.getChildAt(2).performClick();
        assertFalse(chosen.isShowing());
        assertEquals(Arrays.asList(-1, 2), answers);
    }

    /**
     * Builds three rows, Row 0 to Row 2. Row 0 has canSelected false and acts as the header, and
     * only Row 1 is checked. The listener is assigned after show().
     */
    private CustomActionSheet showSheet(Activity activity, CellSelectedListener listener) {
        List<ActionSheetItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ActionSheetItem item = new ActionSheetItem();
            item.title = "Row " + i;
            item.canSelected = i > 0;
            item.checked = i == 1;
            items.add(item);
        }
        CustomActionSheet sheet = new CustomActionSheet(activity, R.style.BottomDialogTheme);
        sheet.setActionSheetItems(items);
        sheet.show();
        sheet.listener = listener;
        return sheet;
    }
}
