/*
 * Bridges the game's script layer and a third-party platform SDK. Script calls arrive as static
 * methods with JSON arguments and are forwarded to the SDK, and each SDK callback becomes a named
 * event with a JSON payload sent through JsJavaBridge. Initialization and login form a chain:
 * initNativeInfo may start initSDK, a successful init reaches sdkInited, which marks the SDK ready
 * and calls loginSDK, and the login result goes through sdkLogined. Login state lives in static
 * fields shared by every method, so account switching, logout and reporting all read or reset the
 * same userId and token. The activity lifecycle methods forward the host activity's callbacks to
 * the SDK's Android hooks.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.pridavo.sdk.Stardust_ChargeOptions;
import com.pridavo.sdk.Stardust_DataCharge;
import com.pridavo.sdk.Stardust_DataLogin;
import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.Stardust_SDKAndroid;
import com.pridavo.sdk.Stardust_SDKCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {
    private static final String TAG = "PlatformSDK";

    private static String appName = "";

    /**
     * Stays "0" until initNativeInfo overwrites it from the bridge resource, and is sent in both
     * the native_inited and sdk_login payloads.
     */
    public static String channel = "0";

    private static String mDeviceId = "";

    /**
     * An empty string means no account is logged in, and pay and commitUserInfo then do nothing.
     * It is set from the SDK's uid on login or account switch and cleared by changeAccount and
     * sdkLogout.
     */
    private static String userId = "";
    /**
     * Set together with userId from the SDK's sid and reported to scripts as token.
     */
    private static String userToken = "";
    private static boolean isRealName;
    private static int realAge;
    /**
     * Set only by a successful sdkLogined; loginSDK checks it to re-emit a success event instead
     * of logging in again.
     */
    private static boolean isLogin;
    /**
     * Set by sdkInited(0); until then loginSDK only triggers initialization.
     */
    private static boolean isSdkInit;
    private static boolean isFirstLogin;
    /**
     * Start times of the pending init and login requests, used as throttles, and each callback
     * resets its value to 0. They are volatile because the callbacks that clear them may run on a
     * different thread than the caller.
     */
    private static volatile long initSdkStartTime;
    private static volatile long loginSdkStartTime;

    private static String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Last orientation value forwarded to scripts, compared in initScreenOrient to drop repeated
     * readings.
     */
    private static int lastOrientation = 0;

    /**
     * Private so the class cannot be instantiated; everything is used through static members.
     */
    private PlatformSDK() {

    }

    public static void init(){

    }

    /**
     * Finishes the activity and then ends the process with status 0, so no code after System.exit
     * runs.
     */
    public static void doExit(){
        LogUtil.i(TAG, "调用游戏内部退出界面退出游戏");
        AppActivity.instance.finish();
        System.exit(0);
    }

    /**
     * Builds the dialog on the UI thread because Android views must be created there. Quit calls
     * doExit, and cancel has no listener, so it only dismisses the dialog.
     */
    public static void showExit(){
        LogUtil.i(TAG, "退出成功");
        AppActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(AppActivity.instance);
            b.setTitle("Sure to quit the game?");
            b.setPositiveButton("quit", (dialog, which) -> doExit());
            b.setNegativeButton("cancel", null);
            b.show();
        });
    }

    /**
     * sdk 调用支付
     *
     * @param jsonObject {payId: string 支付ID 厂商提供,
     *                   extra: string 用于区别游戏订单的额外信息,
     *                   roleId: string 角色ID,
     *                   roleName: string 角色名称
     *                   zoneId: string 区服ID
     *                   productId: string 道具ID
     */
    public static void pay(JSONObject jsonObject) {
        // An empty userId means no login has completed, so the payment request is dropped without
        // sending any event.
        if ("".equals(userId)) {
            return;
        }
        try {
            // getString throws when any of the six keys is missing, which skips the charge call
            // and only logs the error.
            Stardust_ChargeOptions stardust_chargeOptions = new Stardust_ChargeOptions(jsonObject.getString("payId"),
                    jsonObject.getString("extra"),
                    jsonObject.getString("roleId"),
                    jsonObject.getString("roleName"),
                    jsonObject.getString("zoneId"),
                    jsonObject.getString("productId"));
            // Nothing is returned here; payment results arrive in the charge callback registered
            // by initSDK.
            Stardust_SDK.charge(stardust_chargeOptions);
        } catch (JSONException e) {
            LogUtil.e(TAG, "json 解析错误： ", e);
        }
    }

    public static void onRestart(Activity activity){

    }

    /**
     * 游戏切换账号：重置与 sdk 相关的数据，并通知js层切换账号
     */
    public static void changeAccount() {
        // Clears the account fields locally without calling the SDK, and leaves isRealName and
        // realAge as they were, unlike sdkLogout.
        isLogin = false;
        userId = "";
        userToken = "";
        isFirstLogin = false;

        JsJavaBridge.emitEvent("sdk_account_changed");
    }

    /**
     * 调用sdk 链接账号
     *
     * @param jsonObject {type: int}
     */
    public static void linkAccount(JSONObject jsonObject) throws JSONException {
        // A missing type throws to the caller before the SDK is called.
        String type = jsonObject.getString("type");
        LogUtil.i(TAG, "调用link type=" + type);
        Stardust_SDK.link(type, (int ret, String msg, Object stardust_data) -> {
            LogUtil.i(TAG, "sdk 关联账号  ret=" + ret + "   msg= " + msg);

            // The linked list is refreshed before the result event, whatever ret is, so scripts
            // receive sdk_linked_list first and link_account second.
            getLinkedList();

            JSONObject json = new JSONObject();
            try {
                // Maps the SDK result to the script convention: ret 1 becomes code 0, and any
                // other ret becomes code -1.
                if (ret == 1) {
                    json.put("code", 0);
                } else {
                    json.put("code", -1);
                }
                json.put("msg", msg);
            } catch (JSONException e) {
                LogUtil.e(TAG, "json封装错误： ", e);
            }
            JsJavaBridge.emitEvent("link_account", json.toString());
        });
    }

    /**
     * 获取关联账号列表
     */
    public static void getLinkedList() {
        LogUtil.i(TAG, "sdk 获取绑定账号列表2");
        JSONObject json = new JSONObject();
        // The SDK list is wrapped in a JSONArray under linkedIds; if the JSONException is thrown,
        // it is only logged and no event is sent.
        List<String> list = Stardust_SDK.getLinkedList();
        LogUtil.i( TAG,"linkedList="+list.toString());
        try {
            json.put("linkedIds",  new JSONArray(list));
            JsJavaBridge.emitEvent("sdk_linked_list", json.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "linkedList json封装错误： ", e);
        }
    }

    /**
     * 初始化广告sdk
     */
    public static void initAd(JSONObject jsonObject) throws JSONException {
        LogUtil.i(TAG, "初始化广告sdk");
        AdMgr.initAd("");
    }

    /**
     * 播放广告
     *
     * @param jsonObject {adId: string}
     */
    public static void playAd(JSONObject jsonObject) throws JSONException {
        LogUtil.i(TAG, "播放广告");
        // A missing adId throws to the caller, because this method declares JSONException.
        String adId = jsonObject.getString("adId");
        AdMgr.showRewardAd("", adId);
    }

    /**
     * Reports game progress to the SDK as analytics events selected by actionType, only while an
     * account is logged in; an unknown actionType is ignored.
     */
    public static void commitUserInfo(JSONObject jsonObject){
        if(!"".equals(userId)){
            try {
                // One map is reused within a case, so the second push in a case such as
                // ShowZoneServerUI carries both Init_process and login_step.
                Map<String, String> map = new HashMap<>();
                String actionType=jsonObject.getString("actionType");

                switch (actionType) {
                    // Each startup stage pushes an initiate event with its step number from 1 to
                    // 7; stages 1, 3, 5 and 7 also push a login_data event.
                    case "ShowZoneServerUI":
                        map.put("Init_process","1");
                        Stardust_SDK.pushEvent("initiate",map);
                        map.put("login_step","srv_login_token_req");
                        Stardust_SDK.pushEvent("login_data",map);
                        break;
                    case "ZoneActive":
                        map.put("Init_process","2");
                        Stardust_SDK.pushEvent("initiate",map);
                        break;
                    case "LoginFailedForServer":
                        map.put("Init_process","3");
                        Stardust_SDK.pushEvent("initiate",map);
                        map.put("login_step","srv_login_token_fail");
                        Stardust_SDK.pushEvent("login_data",map);
                        break;
                    case "SelectedSvr":
                        map.put("Init_process","4");
                        Stardust_SDK.pushEvent("initiate",map);
                        break;
                    case "StartLoadingRes":
                        map.put("Init_process","5");
                        Stardust_SDK.pushEvent("initiate",map);
                        map.put("login_step","config_req");
                        Stardust_SDK.pushEvent("login_data",map);
                        break;
                    case "CreateRole":
                        map.put("Init_process","6");
                        Stardust_SDK.pushEvent("initiate",map);
                        break;
                    case "EnterGameSuc":
                        map.put("Init_process","7");
                        Stardust_SDK.pushEvent("initiate",map);
                        map.put("login_step","enter_game");
                        Stardust_SDK.pushEvent("login_data",map);

                        // Role data is read only in this stage. A missing roleId, roleName, zoneId
                        // or roleLevel throws before the role push and the linked-list refresh,
                        // though the two events above have already been sent.
                        Stardust_SDK.pushRoleData( jsonObject.getString("roleId"), jsonObject.getString("roleName"),  jsonObject.getString("zoneId"), jsonObject.getString("roleLevel") );

                        getLinkedList();
                        break;
                    // EnterMap and RoleDie send the same twelve fields as Dev_status, so both need
                    // every key, including killerId on a map entry; one missing key aborts the
                    // whole push.
                    case "EnterMap":
                    case "RoleDie":
                        map.put("Map_enter",jsonObject.getString("curMapId"));
                        map.put("Killer_id",jsonObject.getString("killerId"));
                        map.put("Role_Lv",jsonObject.getString("roleLevel"));
                        map.put("Role_CP",jsonObject.getString("zhanli"));
                        map.put("Gear_Lv",jsonObject.getString("itemLv"));
                        map.put("Gear_CP",jsonObject.getString("itemZhanli"));
                        map.put("Collect_number",jsonObject.getString("cangpinNum"));
                        map.put("Collect_Lv",jsonObject.getString("cangpinLv"));
                        map.put("Collect_star",jsonObject.getString("cangpinStar"));
                        map.put("Shirt_Lv",jsonObject.getString("chenyiLv"));
                        map.put("Shirt_star",jsonObject.getString("chenyiStar"));
                        map.put("Cape_Lv",jsonObject.getString("dashiguan1Lv"));
                        Stardust_SDK.pushEvent("Dev_status",map);
                        break;
                    case "RoleInfo":
                        map.put("Camp",jsonObject.getString("camp"));
                        map.put("Role_Race",jsonObject.getString("race"));
                        map.put("Class",jsonObject.getString("vocationName"));
                        Stardust_SDK.pushEvent("Role_info",map);
                        break;
                    case "TaskInfo":
                        map.put("Quest_mode",jsonObject.getString("taskStatus"));
                        map.put("Quest_type",jsonObject.getString("taskType"));
                        map.put("Quest_id",jsonObject.getString("taskId"));
                        Stardust_SDK.pushEvent("Quest",map);
                        break;
                    case "TeamInfo":
                        map.put("Dungeon_id",jsonObject.getString("curMapId"));
                        map.put("Member_number",jsonObject.getString("teamPlayerNum"));
                        map.put("Team_CP",jsonObject.getString("teamZhanli"));
                        map.put("Mentor_if",jsonObject.getString("isMentor"));
                        map.put("Trainee_if",jsonObject.getString("isTrainee"));
                        Stardust_SDK.pushEvent("Team_info",map);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // A missing key in any case ends up here and is only logged; events already pushed
                // earlier in that case are not undone.
                LogUtil.e(TAG, "json解析错误： ", e);
            }
        }
    }

    /**
     * 调用sdk 切换账号
     */
    public static void switchAccount() {
        // On success, the new uid and sid replace the stored account and sdkLogined(0) emits
        // sdk_login. A ret other than 1, or null data, emits code -1 and keeps the previous
        // account fields.
        Stardust_SDK.switchAccount("", (int ret, String msg, Stardust_DataLogin stardust_data) -> {
            LogUtil.i(TAG, "sdk 切换账号  ret=" + ret+"  msg="+msg);

            if ((ret == 1) && (stardust_data != null)) {
                userId = stardust_data.getUid();
                userToken = stardust_data.getSid();
                sdkLogined(0);
            } else {
                LogUtil.e(TAG, "SDK 切换账号失败 ");
                sdkLogined(-1);// 切换账号失败
            }
        });
    }

    /**
     * 翻译接口
     *
     * @param jsonObject text: string 原始字符串,
     *                   lang: string 原始语言,
     *                   targetLang: string 目标语言：
     *                   ja: 日语
     *                   zh-tw : 中文（台湾繁体字）
     *                   en: 英语
     */
    public static void translateString(JSONObject jsonObject) throws JSONException {
        // A missing text, lang or targetLang throws to the caller before the SDK is called.
        String text = jsonObject.getString("text");
        String lang = jsonObject.getString("lang");
        String targetLang = jsonObject.getString("targetLang");

        // The SDK takes the target language before the source language, the reverse of the order
        // in which the values are read above.
        Stardust_SDK.getTranslationString(text, targetLang, lang, (int ret, String msg, String newText) -> {
            LogUtil.i("TAG", "sdk 翻译   ret: " + ret + "   msg:" + msg);

            JSONObject json = new JSONObject();
            try {
                // Success returns code 0 with both texts, and originalText echoes the request so a
                // reply can be tied to it; failure sends only code 1.
                if (ret == 1) {
                    json.put("code", 0);
                    json.put("newText", newText);
                    json.put("originalText", text);
                } else {
                    json.put("code", 1);
                }
                JsJavaBridge.emitEvent("translate_result", json.toString());
            } catch (JSONException e) {
                LogUtil.e(TAG, "引导评价 json封装错误： ", e);
            }
        });
    }

    /**
     * 引导评价
     */
    public static void showAppRating() {
        LogUtil.i(TAG, "sdk 引导评价");
        Stardust_SDK.requestStoreGuide((int ret, String msg, Object stardust_data) -> {
            LogUtil.i(TAG, "引导评价 ret=" + ret);
            JSONObject json = new JSONObject();
            try {
                // ret 1 maps to code 0 and anything else to code 1, the same convention as
                // translateString but unlike the -1 used by linkAccount.
                if (ret == 1) {
                    json.put("code", 0);
                } else {
                    json.put("code", 1);
                }
                JsJavaBridge.emitEvent("app_rating_result", json.toString());
            } catch (JSONException e) {
                LogUtil.e(TAG, "引导评价 json封装错误： ", e);
            }
        });
    }

    /**
     * 显示客服
     */
    public static void showCService() {
        LogUtil.i(TAG, "sdk 显示客服");

        Stardust_SDK.showCustomerService();
    }

    /**
     * 初始化原生信息
     */
    public static void initNativeInfo() throws JSONException {
        // An isLocal of "0" starts SDK initialization, and any other value skips the SDK; the same
        // string is reported as isDebug.
        String isLocal = JsJavaBridge.getRes("isLocal");
        channel = JsJavaBridge.getRes("channel");
        if (isLocal.equals("0")) {
            initSDK();
        }

        // Device and build details are sent as native_inited; ip and mac are always empty strings
        // here.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("group", JsJavaBridge.getRes("group"));
        jsonObject.put("pid", JsJavaBridge.getRes("pid"));
        jsonObject.put("channel", channel);
        jsonObject.put("deviceProduct", Build.MANUFACTURER);
        jsonObject.put("deviceType", Build.MODEL);
        jsonObject.put("isDebug", isLocal);
        jsonObject.put("versionName", JsJavaBridge.version);
        jsonObject.put("versionCode", JsJavaBridge.versionCode);
        jsonObject.put("packageName", JsJavaBridge.packageName);  // packageName
        jsonObject.put("flag",  JsJavaBridge.getRes("flag"));
        jsonObject.put("ip", "");
        jsonObject.put("mac", "");
        JsJavaBridge.emitEvent("native_inited",jsonObject.toString());

        // The orientation listener is registered only after native_inited has been emitted.
        initScreenOrient();
    }

    public static void initScreenOrient(){
        ScreenOrientationHelper helper = new ScreenOrientationHelper();
        // Each reading is logged and then, if it changed, forwarded as a decimal string in
        // orientation_change.
        helper.init(AppActivity.instance, orientation -> {
            LogUtil.i(TAG,"" + orientation);
            // Only changes are forwarded. Because lastOrientation starts at 0, a first reading of 0
            // is not emitted.
            if (lastOrientation == orientation) {
                return;
            }
            lastOrientation = orientation;
            JsJavaBridge.emitEvent("orientation_change",Integer.toString(orientation));
        });
    }

    public static void initSDK() {
        // initSdkStartTime starts at 0, so the first call passes, and later calls within 5000 ms
        // of a pending start are ignored. For example, with a start at t=200000, a call at 203000
        // gives 3000 and is skipped, while one at 206000 gives 6000 and retries.
        if(!isSdkInit && (System.currentTimeMillis() - initSdkStartTime > 5000)){
            initSdkStartTime = System.currentTimeMillis();
            //初始化sdk
            Stardust_SDK.init("游戏版本", (ret, msg, stardust_data) -> {
                // Clearing the start time lets a retry follow a failed init at once instead of
                // waiting out the five seconds.
                initSdkStartTime = 0;
                if (ret == 1) {
                    LogUtil.i(TAG, "SDK 初始化成功");
                    // sdkInited(0) marks the SDK ready and goes straight on to loginSDK.
                    sdkInited(0);
                } else {
                    LogUtil.e(TAG, "SDK 初始化失败   msg= " + msg);
                    sdkInited(-1);//初始化失败后的处理
                }
            });

            // The charge and customer-service callbacks are registered on every init attempt that
            // passes the guard, not only after a successful init. Charge results with a ret other
            // than 1 or with null data return early.
            Stardust_SDK.chargeSetCallback(new Stardust_SDKCallback<Stardust_DataCharge>() {
                @Override
                public void handle(int ret, String msg, Stardust_DataCharge data) {
                    LogUtil.i(TAG, "支付回调  ret = " + ret + "msg = " + msg);

                    if (ret != 1 || data == null) {
                        return;
                    }

                    String consumeExt = data.getConsume_ext();
                    String productId = data.getProductId();
                    String orderSN = data.getOrderSn();
                    boolean isEffect = data.is_effect();
                    int product_type = data.getProductType();
                    int expire = data.getExpires();
                }
            });

            //客服信息
            Stardust_SDK.getCustomerServiceDot(new Stardust_SDKCallback<Object>() {
                @Override
                public void handle(int ret, String msg, Object data) {
                    LogUtil.i(TAG, "收到sdk客服消息  ret=" + ret);
                    // Only ret 1 emits new_cservice_msg; other results are only logged.
                    if (ret == 1) {
                        JsJavaBridge.emitEvent("new_cservice_msg");
                    }
                }
            });
        }
    }

    /**
     * 调用sdk 登录
     */
    public static void loginSDK() {
        // Returns without any event when no activity instance exists.
        if (AppActivity.instance == null) {
            return;
        }

        // Before init completes, this call only triggers initSDK; the login then runs from
        // sdkInited once init succeeds.
        if(!isSdkInit){
            LogUtil.i(TAG,"SDK未初始化完成，等待登录");
            initSDK();
            return;
        }

        // Login requests are throttled for 15000 ms. With a start at t=100000, a call at 110000
        // gives 10000 and only logs, while one at 116000 gives 16000 and proceeds; the callback
        // resets the time to 0.
        if(System.currentTimeMillis() - loginSdkStartTime > 15000){
            // An existing login is re-reported with code 0 and the stored account instead of
            // asking the SDK again.
            if(isLogin){
                sdkLogined(0);
                return;
            }

            loginSdkStartTime = System.currentTimeMillis();
            Stardust_SDK.login((ret, msg, stardust_data) -> {
                loginSdkStartTime = 0;
                // A failed login leaves userId and userToken unchanged, so the code -1 event
                // carries whatever they held before.
                if ((ret != 1) || (stardust_data == null)) {
                    sdkLogined(-1);
                    return;
                }
                LogUtil.i(TAG, "SDK 登录成功");
                userId = stardust_data.getUid();
                userToken = stardust_data.getSid();
                sdkLogined(0);
            });
        }else{
            LogUtil.i(TAG,"sdk 登录中。。。");
        }
    }

    /**
     * 调用sdk 注销
     */
    public static void logoutSDK() {
        // Does nothing when no login is recorded, so no sdk_logout event is emitted in that case.
        if (isLogin) {
            LogUtil.i(TAG, "SDK 注销账号成功");
            Stardust_SDK.logout((int ret, String msg, Object stardust_data) -> {

                LogUtil.i(TAG, "SDK 登出回调 ret = " + ret + "   msg= " + msg);

                if (ret == 1) {
                    //成功后的回调处理
                    LogUtil.i(TAG, "SDK 登出账号成功");
                    sdkLogout();
                } else {
                    // A failed logout keeps the account and only refreshes the linked-account
                    // list.
                    getLinkedList();
                }

            });
        }
    }

    public static void sdkInited(int initResult) {
        // Only success sets isSdkInit and starts the login. sdk_inited is emitted with the code in
        // both cases, after loginSDK has returned.
        if (initResult == 0) {
            isSdkInit = true;
            loginSDK();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", initResult);
        } catch (JSONException e) {
            LogUtil.e(TAG, "json封装错误:", e);
        }
        JsJavaBridge.emitEvent("sdk_inited", jsonObject.toString());
    }

    public static void sdkLogined(int loginResult) {

        // A failure does not clear isLogin, so an earlier login stays recorded after a failed
        // switch or login.
        if (loginResult == 0) {
            isLogin = true;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", loginResult);
            // The payload carries the current account fields and channel even for failures.
            jsonObject.put("account", userId);
            jsonObject.put("token", userToken);
            jsonObject.put("channel", channel);
            jsonObject.put("isRealName", isRealName);
            jsonObject.put("realAge", realAge);
            jsonObject.put("isFirstLogin", isFirstLogin);
        } catch (JSONException e) {
            LogUtil.e(TAG, "json封装错误:", e);
        }
        JsJavaBridge.emitEvent("sdk_login", jsonObject.toString());
    }

    /**
     * Resets every account field, including the real-name and age data that changeAccount leaves
     * alone.
     */
    public static void sdkLogout() {
        isLogin = false;
        userId = "";
        userToken = "";
        isRealName = false;
        realAge = 0;
        isFirstLogin = false;

        LogUtil.i(TAG, "注销 11111");
        // When isLogoutCB is false, this call emits nothing and only sets the flag, so the next
        // logout emits sdk_logout.
        if (JsJavaBridge.isLogoutCB) {
            LogUtil.i(TAG, "注销回调 js sdk_logout");
            JsJavaBridge.emitEvent("sdk_logout");
        } else {
            JsJavaBridge.isLogoutCB = true;
        }
    }

    /**
     * The lifecycle methods from here on forward the activity's callbacks to the SDK's Android
     * hooks; the empty ones forward nothing.
     */
    public static void onPause(Activity activity) {
        Stardust_SDKAndroid.onPause(activity);
    }

    public static void  onResume(Activity activity) {
        Stardust_SDKAndroid.onResume(activity);
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState ) {
    }

    /**
     * onDestroy and onStop pass no activity to the SDK.
     */
    public static void  onDestroy(Activity activity) {
        Stardust_SDKAndroid.onDestroy();
    }

    public static void  onNewIntent(Activity activity, Intent intent) {

    }

    /**
     * Forwards the request code and result arrays; the activity argument is not passed on.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        Stardust_SDKAndroid.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public static void  onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Stardust_SDKAndroid.onActivityResult(requestCode,resultCode,data);
    }

    public static void  onStart(Activity activity) {

    }

    public static void  onStop(Activity activity) {
        Stardust_SDKAndroid.onStop();
    }

    public static void  onBackPressed(Activity activity) {
    }

    public static void  onConfigurationChanged(Activity activity, Configuration config) {
    }

    /**
     * Forwards the activity's creation to the SDK's Android hook.
     */
    public static void onCreate(Activity activity){
        Stardust_SDKAndroid.onCreate(activity);
    }
}
