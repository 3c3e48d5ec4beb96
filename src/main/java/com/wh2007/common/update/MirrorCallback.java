/*
 * Runs one mirror's part of a version-info race started by MirrorFetcher, sharing its
 * pendingMirrors counter and pendingCalls map. The first success claims the race and records its
 * base URL. It then passes the body to the client, cancels the other calls and hands control back
 * to the agent. Each failure counts down, and the last one ends the session with event 2004.
 */
package com.wh2007.common.update;

import com.wh2007.common.callback.MessageListener;
import com.wh2007.mvp.http.ResultCallback;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

class MirrorCallback extends ResultCallback
{
    final MirrorFetcher owner;

    final MessageListener client;

    final String baseUrl;

    MirrorCallback(MirrorFetcher owner, MessageListener client, String baseUrl)
    {
        this.owner = owner;
        this.client = client;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onSuccess(Object object)
    {
        // The counter is -1 once a race is decided, so a later sibling reply goes to the else
        // branch, where onFailure neither decrements nor ends anything.
        if (owner.pendingMirrors >= 0)
        {
            owner.pendingMirrors = -1;

            String result = null;
            Response response = (Response)object;
            try
            {
                result = response.body().string();

                // 记录可用的服务器地址
                UpdateManager.getInstance().setServerUrl(baseUrl);

                client.onMessage(result);

                for (Map.Entry<String, Call> entry : owner.pendingCalls.entrySet())
                {
                    Call outCall = entry.getValue();
                    outCall.cancel();
                }

                owner.pendingCalls.clear();

                ((UpdateAgent)client).fetchWithCallback(owner.callback);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Forcing 1 makes the next decrement reach 0, so an unreadable body ends the whole
                // race even while other mirrors are pending.
                owner.pendingMirrors = 1;
                onFailure(null, e);
            }
        }
        else
        {
            onFailure(null, new Exception());
        }
    }

    @Override
    public void onFailure(Call call, Exception e)
    {
        if (owner.pendingMirrors > 0)
        {
            owner.pendingMirrors--;
        }
        if (owner.pendingMirrors == 0)
        {
            owner.pendingMirrors = -1;

            client.onSessionEnded(new UpdateEvent(2004));

            owner.pendingCalls.clear();

            ((UpdateAgent)client).fetchWithCallback(owner.callback);
        }
    }

    @Override
    public Object parseResponse(Call call, Response response)
    {
        return response;
    }
}
