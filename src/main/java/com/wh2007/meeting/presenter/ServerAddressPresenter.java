/*
 * Lets the user enter a server host and port, checks them, and saves accepted pairs as "host:port"
 * entries in the "service_address" preference list. loadMeetingState pre-fills the spinner from
 * the first saved entry, and showAddressList builds a dropdown adapter from the saved list once,
 * then reuses it on later calls. The handler forwards message 1 with arg1 as the result code to
 * onConnectResult.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.SpinnerHost;
import com.wh2007.meeting.more.view.SpinnerView;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.BaseHandler;

import java.util.List;

public class ServerAddressPresenter
    extends BaseMeetingView<SpinnerView>
    implements SpinnerHost {

  private List<String> addresses;
  private ArrayAdapter adapter;
  private ServerAddressHandler handler;
  private String host;
  private String port;

  public ServerAddressPresenter() {
    this.handler = new ServerAddressHandler(this);
  }

  /**
   * Result -15536 closes the view and appends "host:port" from the last accepted input, so
   * connectServer must set host and port first. Any other code hides the loading view and shows a
   * toast.
   */
  private void onConnectResult(short errorCode) {
    if (errorCode == (short) -15536) {
      this.viewProxy.finishView();
      PrefsUtil.addToList("service_address", this.host + ":" + this.port);
    } else {
      this.viewProxy.dismissLoading();
      this.viewProxy.showToast(com.bumptech.glide.q.g.a(errorCode));
    }
  }

  public void connectServer(String host, String port) {
    if (TextUtils.isEmpty(host)) {
      viewProxy.showWarning(getStringById(R.string.pt_ip_switchloginserver_input_ip));
      return;
    }
    if (host.length() < 4) {
      viewProxy.showWarning(getStringById(R.string.pt_ip_complete_server_input_ip));
      return;
    }
    if (TextUtils.isEmpty(port)) {
      viewProxy.showWarning(getStringById(R.string.pt_ip_switchloginserver_input_port));
      return;
    }
    try {
      int portInt = Integer.parseInt(port);
      if (portInt < 0 || portInt > 0xFFFF) {
        viewProxy.showWarning(getStringById(R.string.pt_ip_switchloginserver_input_port_true));
        return;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      viewProxy.showWarning(getStringById(R.string.pt_ip_switchloginserver_input_port_true));
      return;
    }
    this.host = host;
    this.port = port;
    onConnectResult((short) -15536);
  }

  @Override
  protected void readArguments() {
  }

  @Override
  protected void releaseResources() {
    handler.quit();
  }

  @Override
  protected void loadMeetingState() {
    List<String> addressList = PrefsUtil.getStringList("service_address");
    String address = "";
    if (addressList.size() > 0) {
      address = addressList.get(0);
    }
    if (!TextUtils.isEmpty(address)) {
      String[] parts = address.split(":");
      String port = parts[parts.length - 1];
      String host = address.substring(0, address.length() - port.length() - 1);
      viewProxy.showSpinnerSelection(port, host);
    }
  }

  /**
   * Returns false only when no saved list exists. The first successful call caches the adapter and
   * list, and later calls show that cached copy.
   */
  public boolean showAddressList() {
    if (this.adapter == null) {
      this.addresses = PrefsUtil.getStringList("service_address");
      if (this.addresses == null) {
        return false;
      }
      adapter = new ArrayAdapter<>(viewProxy.getContext(), R.layout.item_ipconfig_service_lv, addresses);
      viewProxy.setSpinnerItems(adapter, addresses);
      return true;
    }
    viewProxy.setSpinnerItems(adapter, addresses);
    return true;
  }

  static class ServerAddressHandler
      extends BaseHandler {

    ServerAddressHandler(ServerAddressPresenter paramServerAddressPresenter) {
      super(paramServerAddressPresenter);
    }

    @Override
    protected void beforeQuitLooper(Object paramObject) {
      ServerAddressPresenter presenter = (ServerAddressPresenter) paramObject;
    }

    @Override
    protected void handleMessage(Object paramObject, Message msg, Bundle paramBundle) {
      ServerAddressPresenter presenter = (ServerAddressPresenter) paramObject;
      if (msg.what == 1) {
        presenter.onConnectResult((short) msg.arg1);
      }
    }
  }
}
