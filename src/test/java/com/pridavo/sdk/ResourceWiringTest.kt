/*
 * Checks, with no activity running, the Android resources the SDK finds by name at run time. Every
 * layout in the table is inflated, and each listed view id is looked up and checked against the
 * named widget class. Drawables and manifest meta-data are resolved by name the same way. Every
 * integer field of both generated R classes must map back to its own entry and type name. A
 * missing or renamed resource fails the matching assertion here.
 */
package com.pridavo.sdk

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The resources the code looks up by name: layouts with their views (id:Type, "!" = layout params read), drawables, meta-data. */
@RunWith(RobolectricTestRunner::class)
class ResourceWiringTest {
    private val app = RuntimeEnvironment.getApplication()
    private val res = app.resources
    /**
     * Login kinds used to build the bind screen's item ids.
     */
    private val types = listOf("account", "fb", "gg", "gp", "guest", "huawei", "transfer")

    /**
     * Keys are layout names without the stardust_res_ prefix. Values are space-separated name:Type
     * entries; a trailing ! also requires non-null layout params, and an empty value only checks
     * that the layout inflates. For example, float_bind_view_layout expands to the close button
     * plus a RelativeLayout and a Button for each of the seven types, 15 entries in all.
     */
    private val layouts = mapOf(
        "amount_dialog" to "rel_amount_layout:RelativeLayout! btn_amount_close:Button iv_amount_bg:ImageView",
        "toyo_dialog" to "ty_wv_main:WebView",
        "float_faq_view_layout" to "btn_float_faq_close:Button wv_float_faq_content:WebView",
        "float_del_account_view_layout" to "btn_float_del_ac_no:Button btn_float_del_ac_confirm:Button",
        "float_email_view_layout" to "btn_float_email_close:Button tv_float_email_text:TextView",
        "float_bind_view_layout" to "btn_float_bind_close:Button " +
            types.joinToString(" ") { "rel_float_bind_item_$it:RelativeLayout btn_float_bind_item_${it}_btn:Button" },
        "login_dialog" to "stardust_res_login_button_cancel:Button stardust_res_login_button_huawei_res:ImageView " +
            listOf("fb", "gg", "gp", "guest", "huawei").joinToString(" ") { "stardust_res_login_button_$it:View" } + " " +
            listOf("def", "ja").joinToString(" ") {
                "stardust_res_login_agree_$it:RelativeLayout stardust_res_login_cb_$it:CheckBox " +
                    "stardust_res_login_text_agreement_$it:TextView stardust_res_login_text_privacy_$it:TextView"
            },
        "yingxiongmaoxiantuan_server_opening_dialog" to "tv_server_opening_h:TextView tv_server_opening_m:TextView " +
            "tv_server_opening_s:TextView tv_server_opening_title:TextView tv_server_opening_content:TextView " +
            "btn_server_opening_1:Button btn_server_opening_2:Button",
        "yingxiongmaoxiantuan_account_confirm_dialog" to
            "btn_account_confirm_close:Button tv_account_confirm_account:TextView tv_account_confirm_pwd:TextView",
        "yingxiongmaoxiantuan_store_guide2_dialog" to "",
        "yingxiongmaoxiantuan_account_reg_dialog" to "btn_account_register_close:Button ed_account_reg_account:EditText " +
            "ed_account_reg_pwd:EditText btn_account_login_confirm_button:Button",
        "yingxiongmaoxiantuan_store_guide1_dialog" to
            "btn_store_guide1_close:Button btn_store_guide1_copy:Button tv_store_guide1_text:TextView",
        "yingxiongmaoxiantuan_login_dialog" to "cb_yingxiongmaoxiantuan_login_dialog_checkbox:CheckBox " +
            "tv_yingxiongmaoxiantuan_privacy1:TextView tv_yingxiongmaoxiantuan_privacy2:TextView " +
            "tv_yingxiongmaoxiantuan_privacy4:TextView " +
            listOf("account", "fb", "gg", "guest").joinToString(" ") { "btn_yingxiongmaoxiantuan_login_$it:Button" },
        "yingxiongmaoxiantuan_toyo_p_dialog" to "rel_toyo_layout:RelativeLayout! iv_toyo_bg:ImageView " +
            "btn_toyo_close:Button btn_toyo_btn1:Button btn_toyo_btn2:Button",
        "yingxiongmaoxiantuan_logout_bind_dialog" to
            "btn_close:Button btn_bind_account_gg:Button btn_bind_account_fb:Button",
        "yingxiongmaoxiantuan_customer_service" to "wb_customer_service_view:WebView",
        "yingxiongmaoxiantuan_tips_dialog" to (1..3).joinToString(" ") { "cb_yingxiongmaoxiantuan_tips_dialog_checkbox$it:CheckBox" } +
            " btn_yingxiongmaoxiantuan_tips_check_all:Button btn_yingxiongmaoxiantuan_tips_star:Button " +
            "tv_yingxiongmaoxiantuan_tips_user_privacy:TextView tv_yingxiongmaoxiantuan_tips_privacy:TextView",
        "yingxiongmaoxiantuan_notice_dialog" to "btn_stardust_notice_close:Button btn_stardust_notice_ok:Button " +
            "tv_stardust_notice_title:TextView tv_stardust_notice_content:TextView",
        "yingxiongmaoxiantuan_logout_tips_dialog" to "btn_close:Button btn_bind_account:Button btn_continue_account:Button",
        "yingxiongmaoxiantuan_account_dialog" to "rel_account_get_transfer:RelativeLayout rel_account_recovery:RelativeLayout " +
            "rel_account_account_del:RelativeLayout rel_account_logout:RelativeLayout btn_account_close:Button",
        "yingxiongmaoxiantuan_account_del_tip" to "btn_del_ok:Button btn_del_cancel:Button",
        "yingxiongmaoxiantuan_account_bind_dialog" to "btn_bind_close:Button " +
            listOf("gg", "fb").joinToString(" ") { "rel_bind_bind_view_$it:RelativeLayout btn_bind_bind_state_$it:Button" },
        "yingxiongmaoxiantuan_account_login_dialog" to "btn_account_login_close:Button btn_account_login_login_button:Button " +
            "btn_account_login_reg_button:Button btn_account_login_show_pwd:Button " +
            "ed_account_login_account:EditText ed_account_login_pwd:EditText",
    )

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private fun id(name: String, type: String) = res.getIdentifier(name, type, app.packageName)

    @Test
    fun eachLayoutHoldsTheViewsTheCodeLooksUpWithTheirTypes() {
        for ((layout, views) in layouts) {
            val root = LayoutInflater.from(app).inflate(id("stardust_res_$layout", "layout"), null)
            // Filtering out empty pieces makes an empty value, or a double space, yield no
            // entries.
            for (entry in views.split(" ").filter { it.isNotEmpty() }) {
                // The ! marker is dropped before splitting, so neither the name nor the type
                // carries it.
                val (name, type) = entry.trimEnd('!').split(":")
                val view: View? = root.findViewById(id(name, "id"))
                assertNotNull("$layout/$name", view)
                view!!
                // Tries the three packages in order, so Button resolves to android.widget.Button,
                // WebView to android.webkit.WebView and View to android.view.View. A type found in
                // none of them makes firstNotNullOf throw.
                val cls = listOf("android.widget.", "android.webkit.", "android.view.")
                    .firstNotNullOf { runCatching { Class.forName(it + type) }.getOrNull() }
                // isInstance lets a subclass of the named widget pass, and the failure message
                // names the class actually found.
                assertTrue("$layout/$name is ${view.javaClass.simpleName}", cls.isInstance(view))
                if (entry.endsWith("!")) assertNotNull("$layout/$name layout params", view.layoutParams)
            }
        }
        // Each drawable must resolve and load with the app theme; a 0 id makes getDrawable throw
        // rather than return null.
        for (name in listOf("float_btn_red", "float_btn_gray", "login_btn_huawei", "login_cb_selector")) {
            assertNotNull(name, res.getDrawable(id("stardust_res_$name", "drawable"), app.theme))
        }
    }

    @Test
    fun rClassIdsResolveToTheirOwnNames() {
        // Walks each nested class of both R classes, such as id or layout, and only their int
        // fields, so int-array fields are skipped.
        for (r in listOf(R::class.java, com.tortetec.gp.R::class.java)) {
            for (type in r.declaredClasses) for (field in type.declaredFields.filter { it.type == Int::class.java }) {
                val value = field.getInt(null)
                // Each value must resolve back to the field's own entry name, and its type name
                // must equal the nested class's simple name.
                assertEquals(field.name, res.getResourceEntryName(value))
                assertEquals(field.name, type.simpleName, res.getResourceTypeName(value))
            }
        }
    }

    @Test
    fun manifestGivesTheLauncherAndStringMetaData() {
        // The launcher intent resolved from the manifest must point at AppActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals("com.cocos.game.AppActivity", launch!!.component!!.className)
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        for (key in listOf("API_HOST", "APP_KEY", "SOLAR_APP_KEY", "AUTO_START", "AD_BANNER_UNION_ID", "AD_APP_OPEN_UNION_ID",
                "AD_REWARD_UNION_ID", "AD_INTER_UNION_ID", "APP_ID", "APP_PARAM1", "GOOGLE_ANDROID_CLIENT_ID",
                "GOOGLE_WEB_CLIENT_ID", "GOOGLE_WEB_LOGIN_ENABLE").map { "stardust_res_$it" } +
            listOf("RECORDING_SCREEN", "com.google.android.gms.ads.APPLICATION_ID")) {
            // getString gives null for a missing or non-string key. Mapping null to an empty
            // string makes a missing key and an empty value both fail, with the key as the
            // message.
            assertNotEquals(key, "", meta.getString(key) ?: "")
        }
        // AUTO_START must be exactly the string 0.
        assertEquals("0", meta.getString("stardust_res_AUTO_START"))
    }
}
