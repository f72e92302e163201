/*
 * Keeps a board name per query type, sends scores and the user's name to the lb endpoints, and
 * answers queries from the server's list. Every request goes through send, which reduces the reply
 * to its content object or null. The user-update and query handlers reply on the event's requestId
 * with 1 and Success or 0 and Fail, while a score posts no reply.
 */
package com.pridavo.sdk.business.leaderboard

import com.pridavo.sdk.Stardust_DataLbQuery
import com.pridavo.sdk.Stardust_LbQueryInitOptions
import com.pridavo.sdk.Stardust_LbUserUpdateOptions
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getArray
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

/**
 * Scores and the user's board name go to the server once logged in; a query answers the board's
 * rows ranked by score, lowest first when up is set.
 */
class LeaderboardBusinessHandler : EventSource {
    /**
     * Board names set by LeaderboardQueryInit, one per type; a later init for the same type
     * replaces the earlier name.
     */
    private val boards = ConcurrentHashMap<Stardust_LbQueryInitOptions.Type, String>()

    /**
     * Falls back to the type's own name, so a type that was never initialized still sends a board;
     * for example, global goes out as "global".
     */
    private fun board(type: Stardust_LbQueryInitOptions.Type) = boards[type] ?: type.name

    // fn gets the reply's content, or null when the request failed.
    private fun send(path: String, params: Map<String, Any?>, fn: (JsonObject?) -> Unit) {
        // A failed request, a reply without a JSON body and a body without content all reach fn as
        // null.
        BusinessApi.request(HttpRequest("POST", ApiUrls.buildUrl(path)), params, 3) { error, result, _ ->
            fn(if (error == null) result!!.jsonBody?.getObject("content") else null)
        }
    }

    private fun onQueryInit(requestId: Int, options: Stardust_LbQueryInitOptions, context: EventHandlerContext) {
        boards[options.type] = options.board
    }

    private fun onScore(requestId: Int, score: Int, context: EventHandlerContext) {
        // Scores always go to the global board, whatever type was initialized or queried, and the
        // reply is ignored.
        send("/sdk/api1/lb/score", mapOf("board" to board(Stardust_LbQueryInitOptions.Type.global), "score" to score)) {}
    }

    private fun callUserUpdate(requestId: Int, options: Stardust_LbUserUpdateOptions, context: EventHandlerContext) {
        send("/sdk/api1/lb/user", mapOf("name" to options.name)) {
            if (it == null) postEvent(requestId, 0, TextKey.Fail.ordinal) else postEvent(requestId, 1, TextKey.Success.ordinal)
        }
    }

    private fun callQuery(requestId: Int, query: Pair<Stardust_LbQueryInitOptions.Type, Boolean>, context: EventHandlerContext) {
        // up is the query's second value; a missing content object or list gives Fail.
        send("/sdk/api1/lb/query", mapOf("board" to board(query.first), "up" to query.second)) { content ->
            val rows = content?.getArray("list")
            if (rows == null) {
                postEvent(requestId, 0, TextKey.Fail.ordinal)
                return@send
            }
            val list = rows.map {
                val row = it as JsonObject
                // A row {"uid":"a","score":120} with no name becomes ("a", "", 120); uid and score
                // are read with !!, and name defaults to empty.
                Stardust_DataLbQuery(row.getStringOrNull("uid")!!, row.getStringOrNull("name") ?: "", row.getLongOrNull("score")!!.toInt())
            }
            postEvent(requestId, 1, TextKey.Success.ordinal, list)
        }
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            ReceiverHandler(EventCode.LeaderboardQueryInit.ordinal, this::onQueryInit),
            ReceiverHandler(EventCode.LeaderboardScore.ordinal, this::onScore).addEvents(EventCode.Login.ordinal),
            EventHandler(EventCode.LeaderboardUserUpdate.ordinal, this::callUserUpdate).addEvents(EventCode.Login.ordinal),
            EventHandler(EventCode.LeaderboardQuery.ordinal, this::callQuery)
        )
}
