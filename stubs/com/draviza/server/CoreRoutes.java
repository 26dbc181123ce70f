/*
 * Stand-in for the SDK server: the client configuration (AccountApi.loadClientConfig), see SdkServer.
 */
package com.draviza.server;

import org.json.JSONObject;

class CoreRoutes {
    static void register(SdkServer server) {
        server.route("GET", "/v1/system/client/configure", request -> SdkServer.ok(new JSONObject()
                .put("captchaEnable", false)
                .put("windowEnable", true)
                .put("protocolUrl", "http://127.0.0.1:18080/terms/service.html")
                .put("privacyUrl", "http://127.0.0.1:18080/terms/privacy.html")
                .put("bhmtUrl", "http://127.0.0.1:18080/bhmt.html")
                .put("fbAppFansUrl", "fb://page/100000000000001")
                .put("fbWebFansUrl", "http://127.0.0.1:18080/cafe.html")
                .put("gameManualUrl", "http://127.0.0.1:18080/manual.html")
                .put("faqUrl", "http://127.0.0.1:18080/faq.html")
                .put("isShowClientLog", false)
                .put("isCheck", true)));
    }
}
