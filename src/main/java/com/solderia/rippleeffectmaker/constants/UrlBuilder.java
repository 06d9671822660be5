/*
 * Appends the app name, the platform, the app version code and the language to a service URL as
 * query parameters.
 */
package com.solderia.rippleeffectmaker.constants;

import android.text.TextUtils;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class UrlBuilder extends UrlTypes {

    public static String appendAppParams(String serviceUrl) {
        int appVersionCode = AppUtils.getAppVersionCode(BaseApplication.getInstance());
        String _appVersion = String.valueOf(appVersionCode);
        if(!TextUtils.isEmpty(serviceUrl)) {
            // Uses & when the URL already holds a ? and ? otherwise, e.g. api/list?page=2 becomes
            // api/list?page=2&appname=...; an empty or null URL is returned unchanged.
            if(serviceUrl.contains("?")) {
                //If separator is already present
                serviceUrl = serviceUrl + "&appname=" + BaseApplication.getInstance().getAppName() + "&platform=android&version=" + _appVersion + "&lang=" + AppUtils.getLanguage();
            }
            else {
                serviceUrl = serviceUrl + "?appname=" + BaseApplication.getInstance().getAppName() + "&platform=android&version=" + _appVersion + "&lang=" + AppUtils.getLanguage();
            }
        }
        return serviceUrl;
    }
}
