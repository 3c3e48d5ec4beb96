package com.wh2007.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * Server list reply holding AppServer entries plus an error code and message as strings. All three
 * fields stay null until their setters run.
 */
public class ServerResponse implements Serializable {
    private List<AppServer> appSrv;
    private String mErrorCode;
    private String mErrorMessage;

    public List<AppServer> getAppSrv() {
        return this.appSrv;
    }

    public String getErrorCode() {
        return this.mErrorCode;
    }

    public String getErrorMessage() {
        return this.mErrorMessage;
    }

    /**
     * Stores the caller's list itself, and getAppSrv returns that same list, so changes made
     * through either side are seen by both.
     */
    public void setAppSrv(List<AppServer> appSrv) {
        this.appSrv = appSrv;
    }

    public void setErrorCode(String errorCode) {
        this.mErrorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    /**
     * Static and Serializable, so entries in the outer list can be serialized along with
     * ServerResponse. Its id, name and address are plain strings that stay null until set.
     */
    public static class AppServer implements Serializable {
        private String mAppSrvAddress;
        private String mAppSrvName;
        private String mId;

        public String getAppSrvAddress() {
            return this.mAppSrvAddress;
        }

        public String getAppSrvName() {
            return this.mAppSrvName;
        }

        public String getId() {
            return this.mId;
        }

        public void setAppSrvAddress(String appSrvAddress) {
            this.mAppSrvAddress = appSrvAddress;
        }

        public void setAppSrvName(String appSrvName) {
            this.mAppSrvName = appSrvName;
        }

        public void setId(String id) {
            this.mId = id;
        }
    }
}
