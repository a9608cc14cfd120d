// Stand-in for Fast Android Networking (see com.androidnetworking.AndroidNetworking): a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
