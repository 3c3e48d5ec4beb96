/*
 * Runs AppServerFetcher.fetchAppServers against a local HTTP server that serves a given app-server
 * list. The callback stores the result and the error code, and lookUp polls until a code arrives.
 * One test checks that the parsed list entries have names and addresses. The other checks that an
 * errcode in the reply becomes the failure code.
 */
package com.wh2007.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wh2007.common.model.ServerResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.AppUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppServerFetcherTest {

    private AppUpdateServer directory;
    private ServerResponse answer;
    /**
     * 1 means that no callback has run yet; both callbacks overwrite it, with 0 on success in the
     * first test.
     */
    private short code = 1;

    @After
    public void stopServer() {
        directory.stop();
    }

    private void lookUp(String appServerList) throws IOException, InterruptedException {
        // Port 0 is passed and the real port is read back through getPort.
        directory = new AppUpdateServer(0, appServerList, "", new byte[0]);
        AppServerFetcher.fetchAppServers("localhost:" + directory.getPort(), new ResultCallback<ServerResponse>() {
            @Override
            public void onFailure(Exception e, short errorCode) {
                code = errorCode;
            }

            @Override
            public void onSuccess(ServerResponse result, short errorCode) {
                answer = result;
                code = errorCode;
            }
        });
        // Waits at most about 500 × 10 ms, or 5 s, and stops as soon as either callback has set
        // the code.
        for (int i = 0; i < 500 && code == 1; i++) {
            Thread.sleep(10);
            // Runs anything posted to the main looper, so a callback delivered there can fire.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void lookupFillsTheServerListFromTheDirectory() throws Exception {
        lookUp(AppUpdateServer.appServerList(4000, 4001));

        assertEquals(0, code);
        assertEquals(2, answer.getAppSrv().size());
        assertEquals("confsrv", answer.getAppSrv().get(0).getAppSrvName());
        assertEquals("localhost:4000", answer.getAppSrv().get(0).getAppSrvAddress());
        assertEquals("localhost:4001", answer.getAppSrv().get(1).getAppSrvAddress());
    }

    @Test
    public void lookupReportsTheServersErrorCode() throws Exception {
        // The errcode arrives as the string "-4001" and reaches the callback as the short -4001.
        lookUp("[{\"errcode\":\"-4001\",\"errmsg\":\"bad token\"}]");

        assertEquals(-4001, code);
    }
}
