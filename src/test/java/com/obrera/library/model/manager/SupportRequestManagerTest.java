/*
 * Queues a support request while nothing listens on the API port, then reopens the database. It
 * then starts the server on that same port and posts the queue. The test checks that the row
 * survives the failed post and is removed once the request arrives with its description, type and
 * email. A helper thread interrupts the queue's pauses between posts so the test does not wait
 * them out.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.obrera.library.AppTest;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;
import com.obrera.library.model.SupportRequest;
import com.obrera.server.Server;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

public class SupportRequestManagerTest extends AppTest {

    @Test
    public void requestSavedOfflineStaysQueuedAndIsPostedLater() throws Exception {
        // Binding port 0 on loopback and closing the socket yields a free port. The URL can be set
        // now and the server started on it later, and until then connections fail.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty(Builder.PROPERTY_URL, "http://127.0.0.1:" + port);
        // The manager is reached through About's support view factory.
        SupportRequestManager requests = field(field(Application.inject(new About()), "supportViewFactory"), "supportRequestManager");
        Thread skipper = skipPausesBetweenPosts();
        Server server = null;
        try {
            SupportRequest model = new SupportRequest();
            model.description = "The door is missing";
            model.type = 2;
            model.email = "me@example.org";
            // The post fails with no server, yet the request is kept in the table.
            await(requests.saveAndPost(model));

            // the app starts again, online: its main screen posts the queue
            reopenDatabase();
            // Exactly one row after reopening: the failed post neither dropped nor duplicated the
            // request.
            assertEquals(1, new Select().from(SupportRequest.class).execute().size());
            server = Server.start(port);
            // After this post the table is empty and the server holds one request, so the row was
            // removed after delivery.
            await(requests.post());
            assertTrue(new Select().from(SupportRequest.class).execute().isEmpty());
            assertEquals(1, server.supportRequests.size());
            JSONObject posted = server.supportRequests.get(0);
            assertEquals("The door is missing", posted.getString("description"));
            assertEquals(2, posted.getInt("type"));
            assertEquals("me@example.org", posted.getString("email"));
        } finally {
            // Ends the helper: the interrupt reaches its sleep, and the catch returns.
            skipper.interrupt();
            if (server != null) server.stop();
        }
    }

    /** The queue rests 10 s after each post; this wakes it so the test doesn't wait them out. */
    private static Thread skipPausesBetweenPosts() {
        Thread skipper = new Thread(() -> {
            while (true) {
                // A thread is interrupted only while its top frame is a sleep* method and
                // postInternal is on its stack, so other sleeping threads keep their pauses.
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] stack = entry.getValue();
                    if (stack.length > 0 && stack[0].getMethodName().startsWith("sleep")
                            && Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("postInternal"))) {
                        entry.getKey().interrupt();
                    }
                }
                try {
                    // Polls every 20 ms. An interrupt here is the only way the loop ends.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon it never keeps the JVM from exiting.
        skipper.setDaemon(true);
        skipper.start();
        return skipper;
    }
}
