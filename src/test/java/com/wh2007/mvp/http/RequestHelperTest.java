/*
 * Sends GET requests through RequestHelper to a local update server and to a closed port, and
 * checks that the callback gets the response body or the connection failure. The callback writes
 * into a single shared slot, which awaitOutcome polls while running main-looper work.
 */
package com.wh2007.mvp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import okhttp3.Call;
import okhttp3.Response;
import standin.AppUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    private AppUpdateServer server;
    /**
     * One slot that holds either the body string or the exception, whichever callback fires last.
     */
    private final Object[] outcome = new Object[1];

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick a free port; "version text" is the body this test expects
        // back from the version path.
        server = new AppUpdateServer(0, "[]", "version text", new byte[0]);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private final ResultCallback<String> callback = new ResultCallback<String>() {
        @Override
        public void onFailure(Call request, Exception e) {
            outcome[0] = e;
        }

        @Override
        public void onSuccess(String result) {
            outcome[0] = result;
        }

        @Override
        public String parseResponse(Call call, Response response) {
            try {
                // A body that cannot be read gives null, which awaitOutcome treats as no outcome
                // yet, so it waits out its full time and returns null.
                return response.body().string();
            } catch (IOException e) {
                return null;
            }
        }
    };

    private Object awaitOutcome() throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 s); the main looper is idled so callbacks posted to
        // the main thread run.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void getDeliversTheBodyToTheCallback() throws InterruptedException {
        RequestHelper.get("http://localhost:" + server.getPort() + "/soft/android1/version/x", callback);
        assertEquals("version text", awaitOutcome());
    }

    @Test
    public void getToAClosedPortReportsTheFailure() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        // The port is taken and then freed, so nothing listens on it and the request fails to
        // connect.
        int port = socket.getLocalPort();
        socket.close();
        RequestHelper.get("http://localhost:" + port + "/", callback);
        assertTrue(awaitOutcome() instanceof IOException);
    }
}
