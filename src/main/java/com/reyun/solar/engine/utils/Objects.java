/*
 * Static helpers that build the JSON property objects attached to tracked events, plus small null
 * and empty checks that the builders share. Each create method fills a new JSONObject with fixed
 * underscore-prefixed keys taken from its arguments. On a JSONException it returns null rather
 * than a partial object. On Android's org.json, putting a null value removes the key, so null
 * arguments simply leave their keys out. The screen and click builders read their values from the
 * Activity or View, from AutoTrackInfoManager's last recorded page, and from the view helpers.
 */
package com.reyun.solar.engine.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.R;
import com.reyun.solar.engine.autotrack.AutoTrackInfoManager;
import com.reyun.solar.engine.infos.DeeplinkInfo;
import com.reyun.solar.engine.utils.store.Util;
import com.reyun.solar.engine.utils.store.ViewUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with only static members; callers use it without creating an instance.
 */
public final class Objects {
  public static int hash(final Object... values) {
    // Order-sensitive: hash(a, b) and hash(b, a) usually differ, and calling it with no arguments
    // hashes an empty array, giving 1.
    return Arrays.hashCode(values);
  }

  /**
   * Copies every key of customProperties into properties, overwriting keys the target already has.
   * A null source is a no-op, but a null target with a non-empty source throws an uncaught
   * NullPointerException.
   */
  public static void setCustomProperties(final JSONObject properties, final JSONObject customProperties) {
    try {
      if (isNotNull(customProperties)) {
        final Iterator<String> iterator = customProperties.keys();
        while (iterator.hasNext()) {
          final String key = iterator.next();
          properties.put(key, customProperties.get(key));
        }
      }
    } catch (JSONException e) {
      // Keys copied before the failure stay in properties, so a failed merge can leave it partly
      // updated.
      Global.getInstance().getLogger().logError(e);
    }
  }

  public static boolean isNull(final Object o) {
    return o == null;
  }

  public static boolean isNotNull(final Object o) {
    return !isNull(o);
  }

  public static boolean isEmpty(final String str) {
    return TextUtils.isEmpty(str);
  }

  public static boolean isNotEmpty(final String str) {
    return !isEmpty(str);
  }

  /**
   * Every argument may be null; its key is then absent, while _is_attr is always written as true.
   */
  public static JSONObject createApplicationAttr(final String adnetwork,
                                                 final String sub_channel,
                                                 final String adaccount_id,
                                                 final String adaccount_name,
                                                 final String adcampaign_id,
                                                 final String adcampaign_name,
                                                 final String adoffer_id,
                                                 final String adoffer_name,
                                                 final String adcreative_id,
                                                 final String adcreative_name,
                                                 final String attribution_platform) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_is_attr", true);
      properties.put("_adnetwork", adnetwork);
      properties.put("_sub_channel", sub_channel);
      properties.put("_adaccount_id", adaccount_id);
      properties.put("_adaccount_name", adaccount_name);
      properties.put("_adcampaign_id", adcampaign_id);
      properties.put("_adcampaign_name", adcampaign_name);
      properties.put("_adoffer_id", adoffer_id);
      properties.put("_adoffer_name", adoffer_name);
      properties.put("_adcreative_id", adcreative_id);
      properties.put("_adcreative_name", adcreative_name);
      properties.put("_attribution_platform", attribution_platform);
    } catch (JSONException e) {
      // Callers must handle a null result.
      return null;
    }
    return properties;
  }

  public static JSONObject createDeeplink(final DeeplinkInfo info, final String deeplink_url, final String se_from) {
    // Unlike the other builders, a null input here yields null instead of an empty object.
    if (isNull(info)) {
      return null;
    }
    final JSONObject properties = new JSONObject();
    try {
      // Reads the sedpLink and turlId fields directly from the info object, so only the two string
      // arguments are caller-supplied.
      properties.put("_sedp_link", info.sedpLink);
      properties.put("_turl_id", info.turlId);
      properties.put("_deeplink_url", deeplink_url);
      properties.put("_se_from", se_from);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  public static JSONObject createApplicationRegister(final String reg_type, final String status) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_reg_type", reg_type);
      properties.put("_status", status);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  public static JSONObject createApplicationLogin(final String login_type, final String status) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_login_type", login_type);
      properties.put("_status", status);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * pay_amount must be finite, because org.json rejects NaN and infinity with a JSONException,
   * which makes this return null. For example, 0.0/0 gives null, while 9.99 is stored as 9.99.
   */
  public static JSONObject createApplicationOrder(final String order_id, final double pay_amount, final String currency_type, final String pay_type, final String status) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_order_id", order_id);
      properties.put("_pay_amount", pay_amount);
      properties.put("_currency_type", currency_type);
      properties.put("_pay_type", pay_type);
      properties.put("_status", status);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * Same rule for pay_amount as the order builder. product_num and pay_status go in as JSON
   * integers, and fail_reason may be null to leave its key out.
   */
  public static JSONObject createApplicationPurchase(final String order_id,
                                                     final double pay_amount,
                                                     final String currency_type,
                                                     final String pay_type,
                                                     final String product_id,
                                                     final String product_name,
                                                     final int product_num,
                                                     final int pay_status,
                                                     final String fail_reason) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_order_id", order_id);
      properties.put("_pay_amount", pay_amount);
      properties.put("_currency_type", currency_type);
      properties.put("_pay_type", pay_type);
      properties.put("_product_id", product_id);
      properties.put("_product_name", product_name);
      properties.put("_product_num", product_num);
      properties.put("_pay_status", pay_status);
      properties.put("_fail_reason", fail_reason);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * A null activity gives an empty object, not null. Each of the four keys is added only when its
   * string is non-empty.
   */
  public static JSONObject createApplicationAppViewScreen(final Activity activity) {
    final JSONObject properties = new JSONObject();
    try {
      if (isNotNull(activity)) {
        String activityTitle = Util.getActivityTitle(activity);
        if (isNotEmpty(activityTitle)) {
          properties.put("_page_title", activityTitle);
        }
        // getCanonicalName returns null for anonymous and local classes, so _page_name is skipped
        // for them.
        String activityName = activity.getClass().getCanonicalName();
        if (isNotEmpty(activityName)) {
          properties.put("_page_name", activityName);
        }
        // The referrer fields come from the last page title and URL held by AutoTrackInfoManager.
        // They are read while building this page's properties, so they describe whatever page was
        // recorded before this call.
        String pageTitle = AutoTrackInfoManager.getInstance().getLastTitle();
        if (isNotEmpty(pageTitle)) {
          properties.put("_referrer_title", pageTitle);
        }
        String pageName = AutoTrackInfoManager.getInstance().getLastUrl();
        if (isNotEmpty(pageName)) {
          properties.put("_referrer_name", pageName);
        }
      }
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  public static JSONObject createApplicationApplicationClick(final View view) {
    final JSONObject properties = new JSONObject();
    try {
      if (isNull(view)) {
        // Returns the empty object, not null, when there is no view.
        return properties;
      }
      // An explicit string tag stored under the SDK's own view-tag id takes priority over the
      // view's id.
      final String viewTag = (String) view.getTag(R.id.solar_engine_tag_view_id);
      if (isNotEmpty(viewTag)) {
        properties.put("_element_id", viewTag);
      } else {
        // Fall back to the view's resource id when no explicit tag is set
        try {
          // Any exception from id lookup is swallowed, so _element_id is simply missing and the
          // remaining fields are still filled.
          final String eleId = ViewUtil.getViewId(view);
          if (isNotEmpty(eleId)) {
            properties.put("_element_id", eleId);
          }
        } catch (Exception ignored) {
        }
      }

      // The helper returns content as first and type as second. Each is added only if non-empty,
      // so a view with no text and no type adds neither key.
      final Pair<String, String> pair = ViewUtil.getViewContentAndType(view);
      final String eleContent = pair.first;
      if (isNotEmpty(eleContent)) {
        properties.put("_element_content", eleContent);
      }
      final String eleType = pair.second;
      if (isNotEmpty(eleType)) {
        properties.put("_element_type", eleType);
      }
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * ad_ecpm must be finite, or the JSONException makes this return null. ad_type is stored as an
   * integer and is_rendered as a JSON boolean.
   */
  public static JSONObject createApplicationImpression(final String ad_platform,
                                                       final String mediation_platform,
                                                       final int ad_type,
                                                       final String ad_appid,
                                                       final String ad_id,
                                                       final double ad_ecpm,
                                                       final String currency_type,
                                                       final boolean is_rendered) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_ad_platform", ad_platform);
      properties.put("_mediation_platform", mediation_platform);
      properties.put("_ad_appid", ad_appid);
      properties.put("_ad_id", ad_id);
      properties.put("_ad_type", ad_type);
      properties.put("_ad_ecpm", ad_ecpm);
      properties.put("_currency_type", currency_type);
      properties.put("_is_rendered", is_rendered);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * Carries the platform, mediation platform, ad id and integer ad type keys, the same ones the
   * impression builder uses for those values.
   */
  public static JSONObject createApplicationAdClick(final String ad_platform, final String mediation_platform, final int ad_type, final String ad_id) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_ad_platform", ad_platform);
      properties.put("_mediation_platform", mediation_platform);
      properties.put("_ad_id", ad_id);
      properties.put("_ad_type", ad_type);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }

  /**
   * experiment_status is stored as a JSON integer, while the two ids stay strings and drop out
   * when null.
   */
  public static JSONObject createApplicationABtestShunt(final String experiment_id, String experiment_group_id, final int experiment_status) {
    final JSONObject properties = new JSONObject();
    try {
      properties.put("_experiment_id", experiment_id);
      properties.put("_experiment_group_id", experiment_group_id);
      properties.put("_experiment_status", experiment_status);
    } catch (JSONException e) {
      return null;
    }
    return properties;
  }
}
