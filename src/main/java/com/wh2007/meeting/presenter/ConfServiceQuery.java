/*
 * Handles the reply to a service-address lookup made during login. On a successful reply it picks
 * one conference-server address at random from the advertised list. It then hands a
 * ServerRetryCallback to UpdateManager.checkUpdate, and that callback later connects through the
 * presenter. On a failed request it falls back to the host and port it was built with. Each path
 * that gives up dismisses the loading indicator, shows a warning and refreshes the login view.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.ServerResponse;
import com.wh2007.common.update.UpdateManager;
import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.util.ResultCallback;
import com.wh2007.meeting.more.view.MeetingControlView;

import shared.text.LogMessageBuilder;

import java.util.List;
import java.util.Random;

class ConfServiceQuery extends ResultCallback {
    final LoginPresenter presenter;
    final String hostAndPort;
    final String handle;
    final String token;
    final String uid;
    final String userName;


    /**
     * The arguments are stored in the order host-and-port, userName, handle, uid, token, which
     * differs from the order the fields are declared in.
     */
    ConfServiceQuery(LoginPresenter loginPresenter, String str, String str2, String str3, String str4, String str5) {
        this.presenter = loginPresenter;
        this.hostAndPort = str;
        this.userName = str2;
        this.handle = str3;
        this.uid = str4;
        this.token = str5;
    }


    @Override // com.wh2007.common.util.ResultCallback
    public void onSuccess(Object object, short s) {
        ServerResponse serverResponse = (ServerResponse) object;
        // Only status 0 counts as success; any other status, a null server list or no usable
        // address falls through to the warning at the end.
        if (s == 0) {
            List<ServerResponse.AppServer> appSrv = serverResponse.getAppSrv();
            if (appSrv != null) {
                String str = "";
                String str2 = str;
                // Every entry whose name contains "confsrv" is processed, so when several match,
                // the last one decides both the full list in str2 and the chosen address in str.
                for (int i = 0; i < appSrv.size(); i++) {
                    if (appSrv.get(i).getAppSrvName().contains("confsrv")) {
                        str2 = appSrv.get(i).getAppSrvAddress();
                        // Full-width semicolons are normalised so either separator splits the
                        // list; split drops trailing empty strings, so "a;b;" yields two entries.
                        str2 = str2.replace("；", ";");
                        String[] split = str2.split(";");
                        // Picks a random index: with three addresses nextInt(300) returns 0 to
                        // 299, and the remainder mod 3 gives 0, 1 or 2. An empty address string
                        // splits to one empty entry, which leaves str empty.
                        str = split[new Random().nextInt(split.length * 100) % split.length];
                    }
                }
                if (!str.isEmpty()) {
                    // Both branches below return, so the warning path is reached only when no
                    // address was chosen.
                    Context pluginContext = ((MeetingControlView) this.presenter.viewProxy).getContext();
                    ControlListener message = new ServerRetryCallback(this, str2, str);
                    if (pluginContext != null) {
                        UpdateManager.getInstance(pluginContext).checkUpdate(message, false);
                        return;
                    }
                    return;
                }
            }
        }
        ((MeetingControlView) this.presenter.viewProxy).dismissLoading();
        ((MeetingControlView) this.presenter.viewProxy).showWarning(this.presenter.getStringById(R.string.pt_login_no_service_ip_fail));
        this.presenter.updateLoginView();
    }


    @Override // com.wh2007.common.util.ResultCallback
    public void onFailure(Exception exc, short s) {
        if (!TextUtils.isEmpty(this.hostAndPort) && this.hostAndPort.split(":").length >= 2) {
            String[] split = this.hostAndPort.split(":");
            String addressList = LogMessageBuilder.appendWithSeparator(new StringBuilder().append(split[0]).append(":"), split[1], ";");
            this.presenter.connectToNextIp(addressList, split[0] + ":" + split[1], this.userName, this.handle, this.uid, this.token);
            return;
        }
        ((MeetingControlView) this.presenter.viewProxy).dismissLoading();
        ((MeetingControlView) this.presenter.viewProxy).showWarning(g.a(s));
        this.presenter.updateLoginView();
    }
}
