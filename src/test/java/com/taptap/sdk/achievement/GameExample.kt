/*
 * Drives the SDK under Robolectric against an in-process HTTP server. start() gives each test a
 * fresh server, Koin bindings, client credentials and an activity. Answers come from worker
 * threads through the main looper, which runs posted work only when idled, so resultOf and
 * idleUntil keep idling until a callback records something. page() and getCommonParams() call the
 * web view's bridge just as page script would.
 */
package com.taptap.sdk.achievement

import android.app.Activity
import android.app.DialogFragment
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.unity.internal.BridgeAchievementServiceImpl
import com.taptap.sdk.achievement.web.AchievementWebView
import com.taptap.sdk.initializer.api.service.*
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.api.*
import com.taptap.server.AchievementServer
import com.taptap.server.AchievementServer.Achievement
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The host's part: the game's set-up, then the engine's calls. Run: mvn -B test -Dtest=GameExample */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun run() {
        start()
        val results = mutableListOf<String>()
        val bridge = BridgeAchievementServiceImpl()
        bridge.registerCallback { results += it }
        bridge.setToastEnable(true)
        // Worked sequence on a fresh server: first_win gives code 1 and a toast. The first
        // collector +2 gives code 0 at 2 steps. The second +2 is capped at 3, giving code 1 and a
        // toast. unknown fails with 404.
        for (call in listOf(
            { bridge.unlock("first_win") }, { bridge.increment("collector", 2) },
            { bridge.increment("collector", 2) }, { bridge.unlock("unknown") }
        )) {
            println("result: ${resultOf(results, call)}")
            ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
            // Reset so that each printed line shows only its own call's toast; getLatestToast is
            // null when none was shown.
            ShadowToast.reset()
        }
        bridge.showAchievements()
        println("page: ${shadowOf(page()).lastLoadedUrl}\ngetCommonParams: ${getCommonParams()}")
    }
}

/**
 * Kept at top level so tests can sign out by nulling currentTapAccount; Koin hands out this same
 * instance.
 */
lateinit var login: LoginServiceImpl

/** The game's set-up: the server's stand-in, an activity, Koin, the client id and token. */
fun start() {
    // Binding port 0 picks a free port. A new server on every start() means step counts never
    // carry across tests.
    val server = AchievementServer(listOf(
        Achievement("first_win", "First Win", "NORMAL", 1), Achievement("legend", "Legend", "PLATINUM", 1),
        Achievement("collector", "Collector", "NORMAL", 3)
    ))
    val urls = mapOf("api" to server.url, "webview" to "${server.url}/achievements")
    login = LoginServiceImpl(TapTapAccount(AccessToken("example-kid", "mac", "example-mac-key", "hmac-sha-1")))
    // startKoin fails if Koin is already running, and every test calls start(), so Koin is stopped
    // first.
    stopKoin()
    startKoin {
        modules(module {
            single<LoginService> { login }
            single<InitializerService> { InitializerServiceImpl(urls) }
        })
    }
    TapAchievementInternal.clientId = "example-client-id"
    TapAchievementInternal.clientToken = "example-client-token"
    // setup() brings the activity to resumed, so fragment transactions and toasts have a live
    // host.
    TapTapKit.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(done: () -> Boolean) {
    // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, so the worker thread can
    // finish its HTTP call.
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun resultOf(results: MutableList<String>, call: () -> Unit): String {
    call()
    idleUntil { results.isNotEmpty() }
    // Takes the oldest result, leaving the list empty again; each call is expected to produce
    // exactly one result.
    return results.removeAt(0)
}

internal fun page(): AchievementWebView {
    // Idle first, because showAchievements posts the fragment's show to the main looper.
    idle()
    return TapTapKit.activity.fragmentManager.findFragmentByTag("TapAchievementWeb")!!.view!!
        .findViewById(R.id.achv_web_webview)!!
}

/** Sends getCommonParams as the page does; returns the answer. */
fun getCommonParams(): JSONObject {
    // The registered interface object is the view itself, so calling send matches what page script
    // does.
    val webView = shadowOf(page())
    (webView.getJavascriptInterface("TapAchievementBridge") as AchievementWebView)
        .send("""{"handlerName":"getCommonParams","callbackId":"cb_1"}""")
    idle()
    return JSONObject(webView.lastEvaluatedJavascript.removePrefix("window.TapAchievementBridge_onResponse(").dropLast(1))
}

@RunWith(RobolectricTestRunner::class)
class AchievementTest {
    private val results = mutableListOf<String>()

    @Before
    fun setUp() {
        start()
        TapTapAchievement.registerCallback(object : TapAchievementCallback {
            // Results are flattened to strings: a success as code, id and steps; a failure as id,
            // errorCode and message.
            override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) = record("$code ${result?.achievementId} ${result?.currentSteps}")

            override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) =
                record("$achievementId $errorCode $errorMessage")
        })
    }

    /** Off the main thread, a result is dropped and its call times out. */
    private fun record(result: String) {
        if (Looper.getMainLooper().isCurrentThread) results += result
    }

    @Test
    fun unlockShowsToastUnlessTurnedOff() {
        // first_win has one step, and unlock sets steps to the total on an achievement not yet
        // unlocked, so it gives code 1 and a toast.
        assertEquals("1 first_win 1", resultOf(results) { TapTapAchievement.unlock("first_win") })
        assertEquals("First Win", ShadowToast.getTextOfLatestToast())
        TapTapAchievement.setToastEnable(false)
        // legend also answers code 1, but with toasts off the count stays at 1. start() never
        // resets the flag, so it is restored here.
        resultOf(results) { TapTapAchievement.unlock("legend") }
        TapTapAchievement.setToastEnable(true)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun incrementUnlocksAtTotal() {
        // collector needs 3 steps. 0+2 gives 2 and code 0; then min(3, 4) gives 3, newly reached,
        // so code 1.
        assertEquals("0 collector 2", resultOf(results) { TapTapAchievement.increment("collector", 2) })
        assertEquals("1 collector 3", resultOf(results) { TapTapAchievement.increment("collector", 2) })
    }

    @Test
    fun failures() {
        assertEquals("unknown 404 unknown achievement id: unknown", resultOf(results) { TapTapAchievement.unlock("unknown") })
        // Once signed out, no Authorization header is sent. The server checks that before the id,
        // so the answer is 401.
        login.currentTapAccount = null
        assertEquals("first_win 401 missing access token", resultOf(results) { TapTapAchievement.unlock("first_win") })
    }

    @Test
    fun bridgeAnswersFirstCallbackAsJson() {
        val json = mutableListOf<String>()
        val bridge = BridgeAchievementServiceImpl()
        bridge.registerCallback { json += it }
        // This second instance's callback never hears these answers; only the first registered
        // callback does.
        BridgeAchievementServiceImpl().registerCallback { json += "second callback" }
        bridge.unlock("legend")
        // Waiting between calls keeps the answers in order, since each call runs on its own
        // thread.
        idleUntil { json.size == 1 }
        bridge.unlock("unknown")
        idleUntil { json.size == 2 }
        assertEquals(
            listOf(
                """{"state":"success","code":1,"result":"{\"achievementId\":\"legend\",\"achievementName\":\"Legend\",\"achievementType\":\"PLATINUM\",\"currentSteps\":1}"}""",
                """{"state":"failure","achievementId":"unknown","errorCode":404,"errorMsg":"unknown achievement id: unknown"}"""
            ),
            json
        )
    }

    @Test
    fun pageLoadsRotatesAndCloses() {
        TapTapAchievement.showAchievements()
        assertEquals("achievements?layoutOrientation=portrait", shadowOf(page()).lastLoadedUrl.substringAfterLast("/"))
        val fragment = TapTapKit.activity.fragmentManager.findFragmentByTag("TapAchievementWeb") as DialogFragment
        val close = fragment.view!!.findViewById<View>(R.id.achv_web_close)!!
        fragment.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val margins = close.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(20, 40), listOf(margins.topMargin, margins.rightMargin))
        close.performClick()
        idle()
        assertFalse(fragment.isAdded)
    }

    @Test
    fun getCommonParamsAnswersThePage() {
        TapTapAchievement.showAchievements()
        val answer = getCommonParams()
        // responseData is a JSON string, and accessToken is another JSON string inside it, so each
        // is parsed again.
        val params = JSONObject(answer.getString("responseData"))
        val token = JSONObject(params.getString("accessToken"))
        // The expected text ends in a space because the device id field is empty here.
        assertEquals(
            "cb_1 example-client-id example-client-token example-kid ",
            "${answer["responseId"]} ${params["clientId"]} ${params["clientToken"]} ${token["kid"]} ${params["X-Tap-Device-Id"]}"
        )
        assertFalse(ShadowLog.getLogs().any { "example-" in it.msg })
        login.currentTapAccount = null
        val signedOut = JSONObject(getCommonParams().getString("responseData"))["accessToken"]
        assertEquals("""{"err":"failed","msg":"empty access token"}""", signedOut)
    }
}
