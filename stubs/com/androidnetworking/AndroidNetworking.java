// Stand-in for Fast Android Networking (not served by the registries here): the calls the app makes.
// A real form POST over HttpURLConnection on a background thread, the JSON answer (or an ANError)
// handed to the listener on the main thread.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
