/*
 * Races a version-info request or an APK download across several mirror hosts, and the first
 * successful response wins. Both entry points split a semicolon-separated host list, send one GET
 * per host and keep the calls in pendingCalls. pendingMirrors counts the hosts still outstanding.
 * The winner's body goes to the client, the other calls are cancelled, and control returns to the
 * UpdateAgent. If every host fails or is empty, event 2004 ends the session and the agent is still
 * called. Every completion path casts the client to UpdateAgent.
 */
package com.wh2007.common.update;

import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.callback.MessageListener;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.common.callback.Route;
import com.wh2007.mvp.http.RequestHelper;
import com.wh2007.mvp.http.ResultCallback;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MirrorFetcher implements Route
{
    /**
     * -1 means idle or already decided, and a positive value counts the mirrors that have not yet
     * answered or failed.
     */
    int pendingMirrors = -1;

    /**
     * Keyed by request URL, so a host listed twice keeps only its later Call here.
     */
    Map<String, Call> pendingCalls = new HashMap<>();

    PlaybackListener callback;

    /**
     * The callback is stored before the busy check, so a rejected call still replaces the callback
     * that the running race later passes back.
     */
    public void fetchVersionInfo(final MessageListener client, String mirrors, String pathSuffix, PlaybackListener callback)
    {
        this.callback = callback;

        if (-1 != this.pendingMirrors)
        {
            client.onSessionEnded(new UpdateEvent(2004));
            return;
        }

        // Trailing empty pieces are dropped but inner ones are kept, so "a;;b" gives three entries
        // with one empty. An empty list gives one empty entry, which counts the race from 1 to 0
        // at once.
        String[] servers = mirrors.split(";");
        this.pendingMirrors = servers.length;
        for (String server : servers)
        {
            // An empty entry counts as an immediate failure, with the same steps as
            // MirrorCallback.onFailure except that pendingCalls is not cleared.
            if (server.isEmpty())
            {
                if (this.pendingMirrors > 0)
                {
                    this.pendingMirrors--;
                }
                if (this.pendingMirrors == 0)
                {
                    this.pendingMirrors = -1;

                    client.onSessionEnded(new UpdateEvent(2004));

                    ((UpdateAgent)client).fetchWithCallback(callback);
                }
                continue;
            }

            String url = String.format("%s%s%s", "http://", server, pathSuffix);
            String baseUrl = "http://" + server;
            Call call = RequestHelper.get(url, new MirrorCallback(this, client, baseUrl));
            this.pendingCalls.put(url, call);
        }
    }

    /**
     * Runs the same race as fetchVersionInfo, but every completion path calls checkAndDownload
     * with callback and reportFlag, and no callback is stored on the fetcher.
     */
    public void downloadApk(final MessageListener client, String mirrors, String pathSuffix, final ControlListener callback, final boolean reportFlag)
    {
        if (-1 != this.pendingMirrors)
        {
            client.onSessionEnded(new UpdateEvent(2004));
            return;
        }

        String[] servers = mirrors.split(";");
        this.pendingMirrors = servers.length;
        for (final String server : servers)
        {
            if (server.isEmpty())
            {
                if (this.pendingMirrors > 0)
                {
                    this.pendingMirrors--;
                }
                if (this.pendingMirrors == 0)
                {
                    this.pendingMirrors = -1;

                    client.onSessionEnded(new UpdateEvent(2004));

                    ((UpdateAgent)client).checkAndDownload(callback,reportFlag);
                }
                continue;
            }

            String url = String.format("%s%s%s", "http://", server, pathSuffix);
            // Follows MirrorCallback: the first success sets the counter to -1 so later replies
            // are ignored, and a failed body read forces it to 1 so the next decrement ends the
            // race.
            Call call = RequestHelper.get(url, null, null, new ResultCallback()
            {
                @Override
                public void onFailure(Call call, Exception e)
                {
                    if (MirrorFetcher.this.pendingMirrors > 0)
                    {
                        MirrorFetcher.this.pendingMirrors--;
                    }
                    if (MirrorFetcher.this.pendingMirrors == 0)
                    {
                        MirrorFetcher.this.pendingMirrors = -1;

                        client.onSessionEnded(new UpdateEvent(2004));

                        MirrorFetcher.this.pendingCalls.clear();

                        ((UpdateAgent)client).checkAndDownload(callback,reportFlag);
                    }
                }

                @Override
                public void onSuccess(Object object)
                {
                    if (MirrorFetcher.this.pendingMirrors >= 0)
                    {
                        MirrorFetcher.this.pendingMirrors = -1;
                        String result = null;
                        Response response = (Response)object;
                        try
                        {
                            result = response.body().string();

                            // 记录可用的服务器地址
                            UpdateManager.getInstance().setServerUrl("http://" + server);

                            client.onMessage(result);

                            for (Map.Entry<String, Call> entry : MirrorFetcher.this.pendingCalls.entrySet())
                            {
                                Call outCall = entry.getValue();
                                outCall.cancel();
                            }

                            MirrorFetcher.this.pendingCalls.clear();

                            ((UpdateAgent)client).checkAndDownload(callback, reportFlag);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            MirrorFetcher.this.pendingMirrors = 1;
                            onFailure(null, e);
                        }
                    }
                    else
                    {
                        onFailure(null, new Exception());
                    }
                }

                @Override
                public Object parseResponse(Call call, Response response)
                {
                    return response;
                }
            });
            this.pendingCalls.put(url, call);
        }
    }
}
