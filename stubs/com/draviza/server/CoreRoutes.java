/*
 * Stand-in for the SDK server: the client configuration (AccountApi.loadClientConfig), see SdkServer.
 */
package com.draviza.server;

import org.json.JSONObject;

class CoreRoutes {
    static void register(SdkServer server) {
        server.route("GET", "/v1/system/client/configure", request -> configure(server.address()));
    }

    /** The pages are served at this server's own address. */
    private static JSONObject configure(String site) throws Exception {
        return SdkServer.ok(new JSONObject()
                .put("captchaEnable", false)
                .put("windowEnable", true)
                .put("protocolUrl", site + "/terms/service.html")
                .put("privacyUrl", site + "/terms/privacy.html")
                .put("bhmtUrl", site + "/bhmt.html")
                .put("fbAppFansUrl", "fb://page/100000000000001")
                .put("fbWebFansUrl", site + "/cafe.html")
                .put("gameManualUrl", site + "/manual.html")
                .put("faqUrl", site + "/faq.html")
                .put("isShowClientLog", false)
                .put("isCheck", true));
    }
}
