// Stand-in for the game's achievement server: HTTP on 127.0.0.1, achievements and steps in memory.
// POST /unlock?id=ID or /increment?id=ID&steps=N, signed; code 1: unlocked by this call.
package com.taptap.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class AchievementServer(achievements: List<Achievement>) {
    class Achievement(val id: String, val name: String, val type: String, val totalSteps: Int) {
        var steps = 0
    }

    private val achievements = achievements.associateBy { it.id }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val achievement = achievements[query["id"]]
        val (status, body) = when {
            exchange.requestHeaders.getFirst("Authorization").isNullOrEmpty() -> 401 to "missing access token"
            achievement == null -> 404 to "unknown achievement id: ${query["id"]}"
            else -> achievement.run {
                val unlocked = steps == totalSteps
                steps = if (exchange.requestURI.path == "/unlock") totalSteps else minOf(totalSteps, steps + query["steps"]!!.toInt())
                val code = if (!unlocked && steps == totalSteps) 1 else 0
                200 to JSONObject(
                    mapOf("code" to code, "achievementId" to id, "achievementName" to name, "achievementType" to type, "currentSteps" to steps)
                ).toString()
            }
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
