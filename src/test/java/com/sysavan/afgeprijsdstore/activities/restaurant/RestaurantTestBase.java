package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Steps the restaurant screens share: a photo from the camera screen, the date and time pickers, the server's nodes. */
abstract class RestaurantTestBase extends ShopTestBase {

    /** Clicks a view as a person would, then lets ButterKnife's click debouncing settle. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture as CameraPreviewActivity returns it: the "image" extra of a result Intent. */
    static Intent photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new Intent().putExtra("image", bitmap);
    }

    /** Taps the photo view, checks that the camera screen is asked for a result, and hands the photo back. */
    static void takePhoto(Activity screen, View image) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(image);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CameraPreviewActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.intent.getIntExtra("image_delegate", 0));
        assertEquals(12345, asked.requestCode);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, photo(Color.RED));
    }

    /** Taps a date field and answers its date picker (days from today) and then its time picker. */
    static void pick(View field, int daysFromToday, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        tap(field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** "HH:mm dd-MM-yyyy", as the date fields show a day from today at a time. */
    static String shown(int daysFromToday, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return String.format("%02d:%02d %02d-%02d-%04d", hour, minute, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    /** "yyyy-MM-dd HH:mm:ss", as the server keeps a day from today at a time. */
    static String stored(int daysFromToday, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return String.format("%04d-%02d-%02d %02d:%02d:00", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hour, minute);
    }

    static String value(JsonObject node, String key) {
        return node.get(key).getAsString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the latest dialog with one of its buttons (AlertDialog.BUTTON_POSITIVE...). */
    static void answer(int button) {
        Dialog d = dialog();
        View b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(button)
                : ((android.app.AlertDialog) d).getButton(button);
        tap(b);
    }

    /** Lays a list out so that its rows exist, and returns the row at a position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
