/*
 * Parses a JSON description of a server-opening countdown and shows it as a full-screen
 * DialogFragment with hours, minutes and seconds, a title, content and two link buttons.
 * showFromJson calls parseOpeningInfo, which turns the JSON string into an OpeningInfo or null. It
 * then shows an OpeningFragment on the main thread, tagged with the raw JSON. The fragment fills
 * its views in onCreateView and starts a self-rescheduling one-second countdown on the main thread
 * that dismisses it at zero, while the back key is swallowed. onPause and onResume record a pause
 * timestamp and subtract the whole seconds spent paused from remainingSeconds.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.safedk.android.utils.Logger
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.jsonDecode
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.helper.ImageLoader
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class OpeningDialogHelper {

    /**
     * Holds values straight from the JSON: title from "title", content from "text", the button
     * labels and URLs, and timeDiff from "timediff". timeDiff is treated as the countdown length
     * in seconds.
     */
    class OpeningInfo(
        val title: String,
        val content: String,
        val leftBtnText: String,
        val rightBtnText: String,
        val leftBtnUrl: String,
        val rightBtnUrl: String,
        val timeDiff: Long
    )

    /**
     * Takes its OpeningInfo as a constructor argument, not as fragment arguments, so the data is
     * not kept in saved fragment state.
     */
    class OpeningFragment(val data: OpeningInfo) : DialogFragment() {
        /**
         * The system re-creates a shown fragment through this constructor when its activity is
         * recreated. The countdown left is not known then, so a timeDiff of 0 closes it at once.
         */
        constructor() : this(OpeningInfo("", "", "", "", "", "", 0))

        /**
         * Holds the seconds still to count. onCreateView reads it to draw the first value and to
         * seed startCountdown, and onResume lowers it by the time spent paused.
         */
        var remainingSeconds: Long = data.timeDiff
        /**
         * Holds the wall-clock milliseconds of the last onPause, where 0 means no pause is waiting
         * to be applied.
         */
        var pausedAt: Long = 0L
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // STYLE_NO_TITLE removes the dialog's title area, and theme 0 keeps the default theme
            // for that style.
            setStyle(
                STYLE_NO_TITLE,
                0
            )
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val layoutId = ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_server_opening_dialog")
            val view = LayoutInflater.from(AdContext.activity)
                .inflate(layoutId, null)

            // The tag is the raw JSON passed to show() in showOpeningFragment, so this logs the
            // whole payload.
            GlobalLogger.log { buildTagLogMessage(this) }

            //时分秒
            val hTextView =
                ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_server_opening_h", view) as TextView
            val mTextView =
                ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_server_opening_m", view) as TextView
            val sTextView =
                ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_server_opening_s", view) as TextView

            //标题、内容
            val titleTextView =
                ViewLookup.findView(
                    AdContext.activity,
                    ImageLoader,
                    AdContext.activity,
                    "tv_server_opening_title",
                    view,
                ) as TextView
            val contentTextView =
                ViewLookup.findView(
                    AdContext.activity,
                    ImageLoader,
                    AdContext.activity,
                    "tv_server_opening_content",
                    view,
                ) as TextView

            //左、右边按钮
            val leftBtn =
                ViewLookup.findView(
                    AdContext.activity,
                    ImageLoader,
                    AdContext.activity,
                    "btn_server_opening_1",
                    view,
                ) as Button
            val rightBtn =
                ViewLookup.findView(
                    AdContext.activity,
                    ImageLoader,
                    AdContext.activity,
                    "btn_server_opening_2",
                    view,
                ) as Button

            // An empty title collapses its view to height 0 instead of hiding it, and a non-empty
            // title is trimmed.
            if (data.title.isEmpty()) {
                titleTextView.height = 0
            } else {
                titleTextView.text = data.title.trim()
            }
            contentTextView.text = data.content.trim()

            // A countdown that is already zero or negative closes the fragment at once: posted,
            // since a dismiss while the view is being made takes the dialog that DialogFragment
            // still sets up after onCreateView.
            if (remainingSeconds <= 0) {
                ExecutorDispatcher.postOnMain { dismiss() }
            }
            //赋值
            val times = formatCountdown(remainingSeconds)
            hTextView.text = times.first
            mTextView.text = times.second
            sTextView.text = times.third
            leftBtn.text = data.leftBtnText;
            rightBtn.text = data.rightBtnText;

            //启动倒计时，每秒刷新一次
            startCountdown(hTextView, mTextView, sTextView, remainingSeconds - 1)

            //为按钮设置点击事件
            leftBtn.setOnClickListener {
                // Any failure, such as no app for the URL or a null activity, is reported and the
                // dialog stays open.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(data.leftBtnUrl)
                    startActivityChecked(AdContext.activity!!, intent)
                } catch (e: Throwable) {
                    SdkDiagnostics.reportException(e)
                }
            }
            rightBtn.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(data.rightBtnUrl)
                    startActivityChecked(AdContext.activity!!, intent)
                } catch (e: Throwable) {
                    SdkDiagnostics.reportException(e)
                }
            }

            // 获取焦点
            view.isFocusableInTouchMode = true;
            view.requestFocus();
            // Returning true on ACTION_DOWN consumes the back press, so it never closes the
            // dialog. ACTION_UP and every other key return false and pass through.
            view.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
                GlobalLogger.log { buildKeyLogMessage(event, keyCode) }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 拦截返回键的按下事件
                    return@setOnKeyListener event.action == KeyEvent.ACTION_DOWN
                }
                false
            }

            return view
        }

        override fun onPause() {
            super.onPause()
            GlobalLogger.log { pauseLogMessage() }
            // 记录暂停时间戳
            pausedAt = System.currentTimeMillis()
        }

        override fun onResume() {
            super.onResume()
            GlobalLogger.log { resumeLogMessage() }
            // Example: a pause at 10000 ms and a resume at 12500 ms give 2500 ms, and integer
            // division subtracts 2 seconds. The spare 500 ms is dropped.
            if (pausedAt != 0L) {
                // 计算暂停时长, 单位为毫秒
                val pausedTime = System.currentTimeMillis() - pausedAt
                // 修正倒计时，减去暂停时长
                remainingSeconds -= pausedTime / 1000
                // 计算完引时后，可以将暂停时间戳清零
                pausedAt = 0L
            }
        }

        override fun onStart() {
            super.onStart()
            // A transparent background and MATCH_PARENT size make the dialog fill the screen, so
            // the layout draws its own backdrop.
            val window: Window? = this.dialog.window;
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        /**
         * Example: 3725 gives 3725/3600 = 1 hour, (3725%3600)/60 = 2 minutes and 3725%60 = 5,
         * shown as "01", "02", "05". A negative input such as -5 gives "00", "00", "-5".
         */
        fun formatCountdown(seconds: Long): Triple<String, String, String> {
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val remainingSeconds = seconds % 60
            return Triple(
                "%02d".format(hours),
                "%02d".format(minutes),
                "%02d".format(remainingSeconds)
            )
        }

        fun startCountdown(
            hTextView: TextView,
            mTextView: TextView,
            sTextView: TextView,
            seconds: Long
        ) {
            // Each tick redraws on the main thread and schedules the next one a second later. The
            // chain stops with a dismiss when the value reaches 0, so the last value shown is
            // 00:00:01; that may come while the activity is stopped with its state saved. It stops
            // at once when the fragment has left its activity, once that is destroyed.
            ExecutorDispatcher.postMainDelayed(1.toDuration(DurationUnit.SECONDS)) {
                if (!isAdded) return@postMainDelayed
                if (seconds <= 0) {
                    dismissAllowingStateLoss()
                } else {
                    val times = formatCountdown(seconds)
                    hTextView.text = times.first
                    mTextView.text = times.second
                    sTextView.text = times.third
                    startCountdown(hTextView, mTextView, sTextView, seconds - 1)
                }
            }
        }

    }

    //解析json并显示开服倒计时弹窗
    fun showFromJson(json: String) {
        // A null result is reported again here with the raw JSON, even when parseOpeningInfo has
        // already reported it.
        val data = parseOpeningInfo(json)
        if (data == null) {
            SdkDiagnostics.reportException(Exception("parseJson err jsonStr=$json"))
        } else {
            // The fragment is built on the calling thread, but it is shown on the main thread, as
            // fragment transactions require.
            val dialog = OpeningFragment(
                data
            )
            ExecutorDispatcher.runOnMainThread {
                showOpeningFragment(dialog, json)
            }
        }
    }

    //将json解析为开服信息
    fun parseOpeningInfo(jsonStr: String): OpeningInfo? {
        // Malformed JSON returns null here without a report, and showFromJson reports that case.
        val json = jsonStr.jsonDecode() ?: return null
        val title = json.getStringOrNull("title")
        val content = json.getStringOrNull("text")
        val leftBtnText = json.getStringOrNull("leftBtn")
        val rightBtnText = json.getStringOrNull("rightBtn")
        val leftBtnUrl = json.getStringOrNull("leftBtnUrl")
        val rightBtnUrl = json.getStringOrNull("rightBtnUrl")
        val timeDiff = json.getLongOrNull("timediff")

        // Any key read as null makes its !! throw inside runCatching. The exception is reported
        // here and the result becomes null, so every field of a returned OpeningInfo is non-null.
        return kotlin.runCatching {
            OpeningInfo(
                title!!,
                content!!,
                leftBtnText!!,
                rightBtnText!!,
                leftBtnUrl!!,
                rightBtnUrl!!,
                timeDiff!!
            )
        }.onFailure {
            SdkDiagnostics.reportException(Exception("jsonStr parse err jsonStr: $jsonStr"))
        }.getOrNull()
    }

    companion object {
        private fun buildTagLogMessage(fragment: OpeningFragment) =
            "OpeningFragment json = ${fragment.tag}"

        private fun pauseLogMessage() =
            "OpeningFragment onPause"

        private fun resumeLogMessage() =
            "OpeningFragment onResume"

        private fun buildKeyLogMessage(event: KeyEvent, keyCode: Int) =
            "OpeningFragment key event=${event.action}, code=${keyCode}"

        /**
         * The JSON string becomes the fragment tag. The platform fragmentManager is used because
         * OpeningFragment extends android.app.DialogFragment.
         */
        private fun showOpeningFragment(fragment: OpeningFragment, jsonStr: String) {
            fragment.show(
                AdContext.activity!!.fragmentManager,
                jsonStr
            )
        }

        /**
         * Logs a fixed debug line and then starts the intent, and a null intent starts nothing. An
         * exception from startActivity reaches the caller's catch block.
         */
        private fun startActivityChecked(
            activity: Activity,
            intent: Intent?
        ): Unit {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            activity.startActivity(intent)
        }
    }
}
