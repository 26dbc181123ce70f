/*
 * Holds the API base URL and game info, and builds endpoint URLs by appending fixed paths to that
 * base. Both values are static and are set through init on the shared instance. The base must be
 * set before any getter is used. Until then, plain getters concatenate null into their strings,
 * and the V2 getters throw NullPointerException when they call substring.
 */
package com.draviza.sdk.api;

import com.draviza.sdk.api.model.GameInfo;

public class ApiUrls {

    /**
     * The field is static, so the value passed to init is shared by every caller. A second init
     * call replaces it for all later URLs.
     */
    private static String baseUrl;
    private static GameInfo gameInfo;

    /**
     * Assigns the static fields through this. Call it once during SDK setup, before AccountApi
     * makes any request.
     */
    public void init(GameInfo gameInfo, String baseUrl) {
        this.gameInfo = gameInfo;
        this.baseUrl = baseUrl;
    }

    private ApiUrls() {
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public static ApiUrls getInstance() {
        return ApiUrlsHolder.INSTANCE;
    }

    private static class ApiUrlsHolder {
        private static final ApiUrls INSTANCE = new ApiUrls();
    }

    //提交角色信息
    public String getRolesUrl() {
        return baseUrl + "/users/roles";
    }


    //客户端配置接口
    public String getClientConfigureUrl() {
        return baseUrl + "/system/client/configure";
    }

    public String getRegisterUrl() {
        return baseUrl + "/users/register";
    }
    //用户登录
    public String getLoginUrl() {
        return baseUrl + "/users/login";
    }

    //账号绑定
    public String getAccountsUrl() {
        return baseUrl + "/users/accounts";
    }

    //生成订单号
    public String getOrdersUrl() {
        return baseUrl + "/orders";
    }

    //订单地址前缀，用于支付验证
    public String getOrderUrlPrefix() {
        // The trailing slash lets AccountApi append an order id followed by "/payments".
        return baseUrl + "/orders/";
    }

    //刷新Token
    public String getRefreshTokenUrl() {
        return baseUrl + "/users/refresh_token";
    }

    //发送经验包信息
    public String getExpPackagesUrl() {
        return baseUrl + "/users/exppackages";
    }

    //上报经验包
    public String getExpPackageReportUrl() {
        return baseUrl + "/users/exppackages/report";
    }

    public String getReplicationsUrl() {
        return baseUrl + "/complaints/replications";
    }

    public String getReplicationUrl() {
        // The trailing slash means a replication id can be appended directly. getReplicationsUrl,
        // by contrast, names the collection.
        return baseUrl + "/complaints/replications/";
    }

    //获取文件上传token
    public String getFilesTokenUrl() {
        return baseUrl + "/system/client/filesToken";
    }

    public String getComplaintsUrl() {
        return baseUrl + "/complaints";
    }

    public String getComplaintUrl() {
        // Same pattern as getComplaintsUrl, but with a trailing slash so a complaint id can be
        // appended.
        return baseUrl + "/complaints/";
    }

    public String getCipherCodeRetrieveUrl() {
        return baseUrl + "/users/ciphercodes/retrieves";
    }


    public String getMobileRetrieveUrl() {
        return baseUrl + "/users/mobiles/retrieves";
    }

    public String getEmailUrl() {
        // The trailing slash leaves room for a path segment to be appended after the emails path.
        return baseUrl + "/users/emails/";
    }

    public String getMobileUrl() {
        return baseUrl + "/users/mobiles/";
    }

    /**
     * The V2 getters drop the last two characters of the base and append a "v2/..." path. For
     * example, a base ending in "/api/v1" becomes "/api/" and then "/api/v2/users/ciphercodes". A
     * base shorter than two characters makes substring throw.
     */
    public String getV2CipherCodesUrl() {
        return baseUrl.substring(0,baseUrl.length() - 2) + "v2/users/ciphercodes";
    }

    public String getV2MobileUrl() {
        // Same two-character trim as the other V2 getters, with a trailing slash left for a
        // further path segment.
        return baseUrl.substring(0,baseUrl.length() - 2) + "v2/users/mobiles/";
    }

    public String getV2ValidateBindMobileUrl() {
        return baseUrl.substring(0,baseUrl.length() - 2) + "v2/users/validateBindMobile";
    }

    public String getV2BindEmailStatusUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindEmailStatus";
    }

    public String getV2BindPhoneStatusUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindPhoneStatus";
    }

    public String getV2SendBindMobileCodeUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindMobileValidateCode";
    }

    public String getV2SendBindEmailCodeUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindEmailValidateCode";
    }

    public String getV2EmailsUrl() {
        return baseUrl.substring(0,baseUrl.length() - 2) + "v2/users/emails";
    }

    public String getV2ValidateBindEmailUrl() {
        return baseUrl.substring(0,baseUrl.length() - 2) + "v2/users/validateBindEmail";
    }
}
