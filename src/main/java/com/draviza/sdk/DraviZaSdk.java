/*
 * Exposes the SDK's public entry points as a lazily created singleton that forwards its other
 * calls to the SdkCore singleton. Login and payment first ask AgreementChecker and do nothing when
 * it reports no agreement; the other calls forward without that check. Payment is handled here
 * rather than in SdkCore: it validates the activity and parameters, picks a payment activity by
 * class name from the pay_way value, and starts it with the parameters attached as the sdk_params
 * extra. initSdk is where AgreementChecker is initialised and SdkCore's game settings are filled
 * in.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AgreementChecker;

/**
 * sdk外部调用接口，所有对外接口都由此类提供
 *
 */
@SuppressWarnings("unused")
public class DraviZaSdk {

    /**
     * SDK的初始化
     *
     * @param activity  上下文，Context
     * @param sdkParams 初始化参数{@link SDKParams}
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void initSdk(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // Throws ActivityNullPointerException for a null activity and IllegalArgumentException for
        // null params. A missing region, game ID or package ID is reported through a published
        // event, not an exception.
        SdkCore.defaultSdk().init(activity, sdkParams);
    }

    /**
     * 执行登录
     *
     * @param activity  上下文，Context
     * @param sdkParams 登录参数{@link SDKParams}
     */
    public void login(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // check agreement
        if (AgreementChecker.isAgreed()) {
            // When the agreement check fails, the call returns and this method publishes nothing,
            // so the caller gets no login result from it.
            SdkCore.defaultSdk().login(activity, sdkParams);
        }
    }

    /**
     * 提交角色信息
     *
     * @param activity  上下文，Context
     * @param sdkParams 提交角色信息的参数{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void submitRoleData(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.defaultSdk().submitRoleData(activity, sdkParams);
    }

    /**
     * 支付Api，可以选择Google支付，OneStore支付和Samsung支付
     *
     * @param activity  上下文， Context
     * @param sdkParams 支付{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void pay(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // Validation order: a null activity throws ActivityNullPointerException; then null params,
        // or a missing or unrecognised pay_way, throw IllegalArgumentException. All of this
        // happens before the agreement check.
        SdkCore.defaultSdk().checkActivity(activity);
        if (sdkParams == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        String payWay = sdkParams.get("pay_way", null);
        if (payWay == null) {
            throw new IllegalArgumentException("PAY_WAY can't be null");
        }
        Intent intent = new Intent();
        // Maps pay_way to an activity class name that is resolved only when startActivity runs.
        // For example, "google" selects GooglePayActivity in the pay.google package. Matching is
        // case-sensitive, so "Google" falls to the default and throws.
        switch(payWay) {
            case "samsung" :
                intent.setClassName(activity, "com.draviza.sdk.pay.samsung.SamsungPayActivity");
                break;
            case "google" :
                intent.setClassName(activity, "com.draviza.sdk.pay.google.GooglePayActivity");
                break;
            case "onestore":
                intent.setClassName(activity, "com.draviza.sdk.pay.onestore.OneStorePayActivity");
                break;
            case "onestore_v5":
                intent.setClassName(activity, "com.draviza.sdk.pay.onestore.IapOneStorePayActivity");
                break;
            default:
                throw new IllegalArgumentException("PAY_WAY must be choose");
        }
        // check agreement
        if (AgreementChecker.isAgreed()) {
            // Without agreement, the validated request is dropped silently. The extra is a new
            // SDKParams built from the caller's.
            intent.putExtra("sdk_params", new SDKParams(sdkParams));
            activity.startActivity(intent);
        }
    }

    /**
     * 退出登录api
     *
     * @param activity  上下文，Context
     * @param sdkParams 登出{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void logout(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.defaultSdk().logout(activity, sdkParams);
    }

    /**
     * 打开客服中心Api
     *
     * @param activity  上下文，Context
     * @param sdkParams 打开客服{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.defaultSdk().openCustomerService(activity, sdkParams);
    }

    /**
     * 打开玩家中心
     *
     * @param activity  上下文，Context
     * @param sdkParams 打开玩家{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.defaultSdk().openAccountCenter(activity, sdkParams);
    }

    /**
     * 打开Social
     *
     * @param activity  上下文，Context
     * @param sdkParams 打开社区{@link com.draviza.sdk.param.SDKParamKey}
     */
    public void startSocialActivity(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.defaultSdk().startSocialActivity(activity, sdkParams);
    }

    /**
     * 注册事件接收器
     *
     * @param receiver 接收SDK事件{@link SDKEventReceiver}
     */
    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        // A null receiver is ignored, but the call still reloads the SDK's internal receiver
        // inside SdkCore.registerEventReceiver.
        SdkCore.defaultSdk().registerEventReceiver(receiver);
    }

    /**
     * 注销事件接收器
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        // Besides removing the given receiver, this also detaches the internal receiver and calls
        // cancelAll on HttpManager.
        SdkCore.defaultSdk().unregisterEventReceiver(receiver);
    }

    /**
     * 显示浮窗
     */
    public void showFloatWindow() {
        SdkCore.defaultSdk().showFloatWindow();
    }

    /**
     * 隐藏浮窗
     */
    public void hiddenFloatWindow() {
        SdkCore.defaultSdk().hiddenFloatWindow();
    }

    /**
     * 添加事件记录
     */
    public void addLogEvent(Activity context, String eventName, Bundle eventProperties) {
        // eventName must not be null. Five known names are translated to the analytics libraries'
        // standard names in SdkCore.addLogEvent.
        SdkCore.defaultSdk().addLogEvent(context, eventName, eventProperties);
    }

    /**
     * 发送SDK相关事件
     */
    public void sendSdkEvent(int eventId, Object... params) {
        // eventId and params go to EventPublisher unchanged, with no check against the ids the SDK
        // publishes itself.
        SdkCore.defaultSdk().sendSdkEvent(eventId, params);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, when DraviZaSdkHolder is first initialised by
     * this call, with no explicit locking.
     */
    public static DraviZaSdk defaultSdk() {
        return DraviZaSdkHolder.INSTANCE;
    }

    public String getCurrentUserType(Activity activity) {
        // Returns the saved user's open type, or the literal string "Null" when no user is saved.
        return SdkCore.defaultSdk().getCurrentUserType(activity);
    }

    private static class DraviZaSdkHolder {
        static final DraviZaSdk INSTANCE = new DraviZaSdk();
    }

    /**
     * The constructor is private, so defaultSdk() is the only way to get an instance.
     */
    private DraviZaSdk() {}
}
