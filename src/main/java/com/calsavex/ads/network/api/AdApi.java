package com.calsavex.ads.network.api;

import com.calsavex.ads.BuildConfig;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestTask;
import com.calsavex.ads.network.BaseRequestTask;

import okhttp3.Request;

public class AdApi extends AbstractAPI {
    public AdApi() {
        super(BuildConfig.AD_ENDPOINT);
    }

    @Override
    public AbstractRequestTask buildTask(Request request, ResponseListener listener) {
        return new BaseRequestTask(request, listener);
    }
}
