/*
 * Tests the voucher scanner by feeding QR codes to the shadowed camera as preview frames, then
 * reads the header, card, toasts and the server's "accepted" field of each voucher ("0" untouched,
 * "1" accepted, "-1" declined). The server is seeded once per class with three extra vouchers and
 * restarted from the same seed after every test, so accepts, declines, password changes and stops
 * never carry over. Each test starts with camera permission granted and the restaurant logged in
 * before the activity is built, so the scanner has a live camera source. Refusals are expected to
 * show their reason in the header and then return to the scan prompt.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvatec.barcode.frag.libv2.BarcodeFragment;
import com.ralvatec.barcode.frag.libv2.ScanResult;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import barcodereader.ui.camera.CameraSource;

public class RestaurantScanVoucherActivityTest extends ShopTestBase {

    /**
     * Kept so the camera test can drive pause, resume and destroy on the same activity.
     */
    private ActivityController<RestaurantScanVoucherActivity> controller;
    private RestaurantScanVoucherActivity scanner;

    @BeforeClass
    public static void moreVouchers() throws Exception {
        // Seeded before any test so every test can scan the extra vouchers.
        restartServer(RestaurantScanVoucherActivityTest::addVouchers);
    }

    /** More valid vouchers: two more of this restaurant and one of restaurant 210. */
    private static void addVouchers(JsonObject seed) {
        // Each row is nid, code and venue; 5004 belongs to venue 210, so the "restaurant" login
        // (venue 200) must refuse it. All three expire on 30-06-2099 21:00 and start unaccepted.
        for (String[] voucher : new String[][]{{"5003", "VOUCHER-BISTRO-TWEE", "200"}, {"5004", "VOUCHER-OOST", "210"}, {"5005", "VOUCHER-BISTRO-DRIE", "200"}}) {
            seed.getAsJsonArray("nodes").add(JsonParser.parseString("{\"nid\":\"" + voucher[0] + "\",\"type\":\"voucher\",\"unique_code\":\""
                    + voucher[1] + "\",\"owner_userid\":\"603\",\"selected_items\":\"2x Tomatensoep\",\"selected_venue\":\"" + voucher[2]
                    + "\",\"accepted\":\"0\",\"expiration_date\":\"2099-06-30 21:00:00\",\"created\":\"1717232400\"}"));
        }
    }

    @Before
    public void openScanner() throws Exception {
        // Granted before the activity is built, so it can open the camera in its setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        logIn("restaurant", "resto123");
        // setup() runs create, start and resume, so the camera source exists once this returns.
        controller = Robolectric.buildActivity(RestaurantScanVoucherActivity.class).setup();
        scanner = controller.get();
    }

    /** A test that changed or stopped the server leaves it as the class started it. */
    @After
    public void sameServer() throws Exception {
        // Reseeding also undoes any "accepted" change a test made, so codes such as
        // VOUCHER-BISTRO-2024 are valid again for the next test.
        restartServer(RestaurantScanVoucherActivityTest::addVouchers);
    }

    @Test
    public void validVoucherIsAcceptedAndTheServerRecordsIt() throws Exception {
        scan("VOUCHER-BISTRO-2024");
        waitFor("the voucher", () -> scanner.findViewById(R.id.voucher_card_content).getVisibility() == View.VISIBLE);
        assertEquals(scanner.getString(R.string.voucher_valid_for), text(R.id.voucher_header));
        assertEquals("Deze voucher is geldig tot 31-12-2099 23:59.", text(R.id.voucher_time));
        // The items list starts with two line breaks before one line per item.
        assertEquals("\n\n1x Caesar salade\n1x Tomatensoep", text(R.id.voucher_items));

        // Decline tapped by mistake and cancelled: nothing is sent.
        scanner.findViewById(R.id.voucher_decline).performClick();
        // Cancelling the decline prompt must leave voucher 5001 at "0".
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", accepted("5001"));

        scanner.findViewById(R.id.voucher_accept).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor("the scanner again", () -> scanner.findViewById(R.id.voucher_card_content).getVisibility() == View.GONE);
        // "1" on the server marks the accept.
        assertEquals("1", accepted("5001"));
        assertEquals("De voucher is succesvol ingewisseld, en kan niet nogmaals gebruikt worden.", ShadowToast.getTextOfLatestToast());
        assertEquals(scanner.getString(R.string.voucher_scan_description), text(R.id.voucher_header));

        scan("VOUCHER-BISTRO-2024");
        // A second scan of the accepted code is refused as used, then the scanner resets.
        assertRefusedThenReady("Deze voucher is ongeldig omdat deze al eerder is gebruikt.");
    }

    @Test
    public void declinedVoucherIsRecordedAndRefusedAfterwards() throws Exception {
        scan("VOUCHER-BISTRO-TWEE");
        waitFor("the voucher", () -> scanner.findViewById(R.id.voucher_card_content).getVisibility() == View.VISIBLE);
        // The stored 2099-06-30 21:00:00 is shown as dd-MM-yyyy HH:mm.
        assertEquals("Deze voucher is geldig tot 30-06-2099 21:00.", text(R.id.voucher_time));

        scanner.findViewById(R.id.voucher_decline).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // A decline is stored as "-1".
        waitFor("the scanner again", () -> "-1".equals(accepted("5003")));
        waitFor("the toast", () -> "De voucher is ongeldig gemaakt, en kan niet meer gebruikt worden.".equals(ShadowToast.getTextOfLatestToast()));

        scan("VOUCHER-BISTRO-TWEE");
        assertRefusedThenReady("Deze voucher is ongeldig omdat deze al is afgekeurd.");
    }

    @Test
    public void expiredAndOtherRestaurantsVouchersAreRefused() throws Exception {
        scan("VOUCHER-VERLOPEN");
        assertRefusedThenReady("Deze voucher is ongeldig: de verloopdatum is verstreken.");

        scan("VOUCHER-OOST");
        // The expected reason ends in a space; assertRefusedThenReady compares with startsWith, so
        // trailing text in the header does not matter.
        assertRefusedThenReady("Deze voucher is ongeldig: deze voucher is bestemd voor een andere deelnemer van NoFoodWasted. ");
        // A refusal at scan time must not touch the "accepted" field of either voucher.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(accepted("5002"), accepted("5004")));
    }

    @Test
    public void unknownCodeOrNoServerShowsAMessageAndScansAgain() throws Exception {
        scan("GEEN-VOUCHER");
        waitFor("the message", () -> scanner.getString(R.string.voucher_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(scanner.getString(R.string.voucher_scan_description), text(R.id.voucher_header));
        // After the error the progress bar is hidden again, not left spinning.
        assertEquals(View.GONE, scanner.findViewById(R.id.voucher_progress_bar).getVisibility());

        server.stop();
        // With the server stopped the lookup fails on connection, which must give the
        // not_connected message instead of voucher_error.
        scan("VOUCHER-VERLOPEN");
        waitFor("the message", () -> scanner.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(scanner.getString(R.string.voucher_scan_description), text(R.id.voucher_header));
    }

    /** Accept, then decline, refused by the server (the password was changed on another device), then without a server: none is reported as done. */
    @Test
    public void acceptOrDeclineThatFailsIsNotReportedAsDone() throws Exception {
        // Four passes: i = 0 accepts and i = 1 declines while the server rejects the password,
        // then i = 2 accepts and i = 3 declines with no server at all.
        for (int i = 0; i < 4; i++) {
            scan("VOUCHER-BISTRO-DRIE");
            waitFor("the voucher", () -> scanner.findViewById(R.id.voucher_card_content).getVisibility() == View.VISIBLE);
            if (i < 2) {
                restartServer(seed -> {
                    addVouchers(seed);
                    // The restarted server keeps the vouchers but gives the second user a new
                    // password, so the request is refused with an error status.
                    seed.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("pass", "ander123");
                });
            } else {
                server.stop();
            }
            // Even passes press accept and odd passes press decline.
            scanner.findViewById(i % 2 == 0 ? R.id.voucher_accept : R.id.voucher_decline).performClick();
            confirm(DialogInterface.BUTTON_POSITIVE);
            waitFor("the scanner again", () -> scanner.findViewById(R.id.voucher_card_content).getVisibility() == View.GONE);
            // Only the failure message may be the latest toast, never the success text.
            assertEquals(scanner.getString(i < 2 ? R.string.voucher_error : R.string.not_connected), ShadowToast.getTextOfLatestToast());
            // A fresh seed each pass puts the voucher back at "0" so it can be scanned again.
            restartServer(RestaurantScanVoucherActivityTest::addVouchers);
        }
    }

    /** On a device whose Vision detector is not operational the fallback scanner hands its QR code to scanResult. */
    @Test
    public void fallbackScannerLooksTheVoucherUp() throws Exception {
        // Setting the private fragment field takes the fallback path without a device whose
        // detector is not operational.
        ReflectionHelpers.setField(scanner, "fragment", new BarcodeFragment());
        // The result is handed to scanResult directly, as the fallback scanner would hand it.
        scanner.scanResult(new ScanResult(new Result("VOUCHER-VERLOPEN", null, null, BarcodeFormat.QR_CODE)));
        assertRefusedThenReady("Deze voucher is ongeldig: de verloopdatum is verstreken.");
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOffAndWithoutCameraDoesNothing() {
        // The camera behind the activity's own camera source, whose parameters the flash button
        // changes.
        Camera camera = ((CameraSource) ReflectionHelpers.getField(scanner, "mCameraSource")).getCamera();
        // A camera that reports no flash mode until one is set.
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        // With no flash mode set, the first click must turn the torch on.
        camera.getParameters().remove("flash-mode");
        scanner.findViewById(R.id.use_flash_btn).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        scanner.findViewById(R.id.use_flash_btn).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());

        // Camera permission not given yet: no camera source.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Permission is denied before this second activity is built, so it has no camera source;
        // the click passing without an exception is the check.
        Robolectric.buildActivity(RestaurantScanVoucherActivity.class).setup().get().findViewById(R.id.use_flash_btn).performClick();
    }

    /** The camera is closed while the screen is away, also while a voucher loads, and open again when it is back. */
    @Test
    public void cameraIsClosedWhileTheScreenIsAway() throws Exception {
        CameraSource source = ReflectionHelpers.getField(scanner, "mCameraSource");
        // The real server is stopped to free the port for the silent socket.
        server.stop();
        // A server that takes the request and does not answer yet.
        try (ServerSocket silent = new ServerSocket(8089, 50, InetAddress.getByName("127.0.0.1"))) {
            // Connections wait in the socket's backlog of 50 and are never read or answered, so
            // the lookup stays in its loading state.
            scan("VOUCHER-BISTRO-2024");
            waitFor("the loading", () -> text(R.id.voucher_header).equals(scanner.getString(R.string.voucher_loading_data)));
            controller.pause();
            // Pausing mid-load must release the camera.
            assertNull(source.getCamera());
            controller.resume();
            assertNotNull(source.getCamera());
        }
        // Full teardown after the socket closes must leave the camera released.
        controller.pause().stop().destroy();
        assertNull(source.getCamera());
    }

    /** Shows the code to the camera: a preview frame (grey plane: black modules on white) with its QR code. */
    private void scan(String code) throws Exception {
        // The scan goes through the activity's own camera source, as a real preview frame would.
        CameraSource source = ReflectionHelpers.getField(scanner, "mCameraSource");
        Camera camera = source.getCamera();
        Size size = source.getPreviewSize();
        // The code takes four fifths of the shorter preview side: for a 640 × 480 preview that is
        // 480 × 4 / 5 = 384 pixels square.
        int side = Math.min(size.getWidth(), size.getHeight()) * 4 / 5;
        // frame builds a preview buffer of the preview size from the encoded matrix, and the
        // shadow camera delivers it to the registered preview callback.
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side), size));
    }

    /** The refusal is shown, and some seconds later the scanner is back. */
    private void assertRefusedThenReady(String reason) throws InterruptedException {
        // startsWith because the reason may be followed by more text in the header.
        waitFor("the refusal", () -> text(R.id.voucher_header).startsWith(reason));
        assertEquals(View.GONE, scanner.findViewById(R.id.voucher_card_content).getVisibility());
        // The scan prompt coming back marks the end of the refusal display.
        waitFor("the scanner again", () -> text(R.id.voucher_header).equals(scanner.getString(R.string.voucher_scan_description)));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.topLayout).getVisibility());
    }

    /**
     * Clicks the button on the latest AlertDialog directly, without idling the main looper as tap
     * does.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private static String accepted(String nid) {
        // Reads the voucher's current "accepted" value from the server's nodes by its nid.
        return node("voucher", "nid", nid).get("accepted").getAsString();
    }

    private String text(int id) {
        // Reads a TextView of the scanner under test by id.
        return ((TextView) scanner.findViewById(id)).getText().toString();
    }
}
