/*
 * Fetches an app-server list from the given domain and reports one ServerResponse or a failure
 * through the common ResultCallback. fetchAppServers hands RequestHelper a URL, a one-entry token
 * map and an anonymous callback. Its parseResponse turns the body into a list of ServerResponse,
 * and its onSuccess casts the result back to a list and picks the outcome to report. Parsing also
 * has a side effect: any server whose name contains updatesrv pushes its address into the
 * UpdateManager singleton before the caller hears anything.
 */
package com.wh2007.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wh2007.common.contract.Marker;
import com.wh2007.common.update.UpdateManager;
import com.wh2007.common.model.ServerResponse;
import com.wh2007.mvp.http.RequestHelper;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @desc: App Server
 */
public class AppServerFetcher implements Marker {

    public static void fetchAppServers(final String domainName, final ResultCallback<ServerResponse> callback) {
        final Map<String, String> map = new HashMap<>();
        map.put("token", "YOUR_TOKEN");
        RequestHelper.get("http://" + domainName + "/Open/Server/getappsrv/", map, null, new com.wh2007.mvp.http.ResultCallback() {

            @Override
            public void onFailure(Call call, Exception e) {
                e.getMessage();
                e.getCause();
                callback.onFailure(e, (short) -4533);
            }

            @Override
            public void onSuccess(Object result) {
                List<ServerResponse> appServerList = (List<ServerResponse>) result;
                // An empty list comes from a null response, a missing body, or a parse failure on
                // the first element, and is reported with a message-less exception.
                if (appServerList == null || appServerList.size() == 0) {
                    callback.onFailure(new Exception(), (short) -4533);
                } else if (appServerList.size() == 1) {
                    // a single entry carries the server's error
                    ServerResponse serverResponse = appServerList.get(0);
                    // The errcode string is parsed as an int and narrowed to short, which keeps
                    // the low 16 bits: "1001" stays 1001, while "70000" becomes 4464. A
                    // non-numeric code makes parseInt throw NumberFormatException out of
                    // onSuccess.
                    callback.onFailure(new Exception(serverResponse.getErrorMessage()), (short) Integer
                            .parseInt(serverResponse.getErrorCode()));
                } else {
                    // With two or more entries, only index 1 is reported; index 0 and anything
                    // after index 1 are ignored, so a three-element array yields its second
                    // element.
                    ServerResponse serverResponse = appServerList.get(1);
                    callback.onSuccess(serverResponse, (short) 0);
                }
            }

            @Override
            public Object parseResponse(Call call, Response response) {
                return parseAppServers(response);
            }

            public List parseAppServers(Response response) {
                // Locks on the anonymous callback instance. Each fetchAppServers call creates its
                // own instance, so separate fetches never block each other.
                synchronized (this) {
                    List<ServerResponse> serverResponseList = new ArrayList<>();
                    if (response != null) {
                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                return serverResponseList;
                            }
                            // string() consumes the body, so it is read once; the text must be a
                            // top-level JSON array.
                            String responseString = responseBody.string();
                            JSONArray jsonArray = new JSONArray(responseString);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ServerResponse serverResponse = new ServerResponse();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.has("errcode")) {
                                    serverResponse.setErrorCode(jsonObject.getString("errcode"));
                                }
                                if (jsonObject.has("errmsg")) {
                                    serverResponse.setErrorMessage(jsonObject.getString("errmsg"));
                                }
                                if (jsonObject.has("appsrv")) {
                                    JSONArray appSrvArray = jsonObject.getJSONArray("appsrv");
                                    List<ServerResponse.AppServer> appServerList = new ArrayList<>();
                                    for (int j = 0; j < appSrvArray.length(); j++) {
                                        JSONObject appSrvObj = appSrvArray.getJSONObject(j);
                                        ServerResponse.AppServer appServer = new ServerResponse.AppServer();
                                        if (appSrvObj.has("id")) {
                                            appServer.setId(appSrvObj.getString("id"));
                                        }
                                        if (appSrvObj.has("appsrv_name")) {
                                            String appSrvName = appSrvObj.getString("appsrv_name");
                                            // Any name containing updatesrv, not just an exact
                                            // match, triggers the update-address call, once per
                                            // matching entry in response order.
                                            if (appSrvName.contains("updatesrv")) {
                                                if (appSrvObj.has("appsrv_addr")) {
                                                    String addr = appSrvObj.getString("appsrv_addr");
                                                    // Only the address handed to UpdateManager gets
                                                    // every escaped separator turned into an ASCII
                                                    // semicolon, and it keeps any trailing one.
                                                    if (addr.contains("\uff1b")) {
                                                        addr = addr.replace("\uff1b", ";");
                                                    }
                                                    UpdateManager.getInstance().setUpdateServerAddress(addr);
                                                }
                                            }
                                            appServer.setAppSrvName(appSrvName);
                                        }
                                        if (appSrvObj.has("appsrv_addr")) {
                                            String appSrvAddr = appSrvObj.getString("appsrv_addr");
                                            // Strips one trailing semicolon of either width from
                                            // the stored address: "h1;h2;" becomes "h1;h2", but
                                            // "h1;;" loses only its last character.
                                            if (appSrvAddr.endsWith(";") || appSrvAddr.endsWith("；")) {
                                                appSrvAddr = appSrvAddr.substring(0, appSrvAddr.length() - 1);
                                            }
                                            appServer.setAppSrvAddress(appSrvAddr);
                                        }
                                        appServerList.add(appServer);
                                    }
                                    serverResponse.setAppSrv(appServerList);
                                }
                                serverResponseList.add(serverResponse);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return serverResponseList;
                }
            }
        });
    }
}
