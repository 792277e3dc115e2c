/*
 * Robolectric tests for push messaging. Both main screens, once built after login, must send the
 * Firebase token to the server as the user's push_token. FirebaseMessageService must log the
 * sender, the data payload and, when there is one, the notification body for each incoming
 * MESSAGING_EVENT intent. After the first message the service must have stopped itself.
 */
package com.sysavan.afgeprijsdstore.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class FirebaseMessageServiceTest extends ShopTestBase {

    @Test
    public void supermarketScreenSendsThePushToken() throws Exception {
        // The last argument is the server id of the account, used to read its user node.
        mainScreenSendsThePushToken(MainActivitySupermarkets.class, "supermarkt", "super123", "501");
    }

    @Test
    public void restaurantScreenSendsThePushToken() throws Exception {
        mainScreenSendsThePushToken(RestaurantMainScreen.class, "restaurant", "resto123", "502");
    }

    @Test
    public void serviceReceivesMessagesWithAndWithoutNotification() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("from", "/topics/winkels");
        message.putExtra("discount", "4001");
        // This gcm.notification key adds the third log line, and the logged payload holds only
        // discount: neither from nor the gcm.* key is counted as data.
        message.putExtra("gcm.notification.body", "Nieuwe aanbieding");
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class, message).create().startCommand(0, 1).get();
        assertEquals(List.of("From: /topics/winkels", "Message data payload: {discount=4001}",
                "Message Notification Body: Nieuwe aanbieding"), logged());
        // The service stops itself once the message is handled.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The log is cleared so the next check sees only the second message.
        ShadowLog.clear();
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT");
        dataOnly.putExtra("from", "/topics/winkels");
        dataOnly.putExtra("order", "5101");
        // Without a notification body only two lines are logged.
        Robolectric.buildService(FirebaseMessageService.class, dataOnly).create().startCommand(0, 2);
        assertEquals(List.of("From: /topics/winkels", "Message data payload: {order=5101}"), logged());
    }

    private static void mainScreenSendsThePushToken(Class<? extends Activity> screen, String user, String password, String uid) throws Exception {
        Robolectric.buildActivity(screen, startAndLogIn(user, password)).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token reaches the server after setup returns, so the user node is polled.
        waitFor("the token on the server", () -> token.equals(user(uid).get("push_token").getAsString()));
    }

    private static List<String> logged() {
        // Only message texts under the service's tag are kept, in the order they were logged.
        return ShadowLog.getLogsForTag("FirebaseMessageService").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
