/*
 * Exercises the rules the bridge's messages rest on, with no WebView involved: MessageType name
 * and alias lookup, SelratorMessage envelope parsing, SurveyAnswerBridgeMapper key precedence and
 * value conversion, RendererValidator's content check, and WebViewPaywallStartHandoff's token
 * store. The tests do not depend on each other; only the handoff test depends on the order of
 * calls inside it, since take consumes a token and later puts push earlier ones out.
 */
package io.selrator.webview

import io.selrator.survey.SurveyAnswer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the page messages rest on: type names, envelope parsing, survey answers, renderer check, handoff. */
@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {
    @Test
    fun typeNamesAndAliasesResolveAndUnknownOnesGiveNull() {
        // Case and the hyphenated form are accepted ("open-url", "Purchase", "Track_Event"),
        // dismiss, native_share, funnel_* and state_change resolve as aliases, and an unknown name
        // gives null.
        mapOf(
            "open-url" to MessageType.OPEN_URL, "Purchase" to MessageType.PURCHASE, "dismiss" to MessageType.CLOSE,
            "native_share" to MessageType.SHARE, "copy_to_clipboard" to MessageType.COPY_CLIPBOARD,
            "funnel_next" to MessageType.JOURNEY_NEXT, "funnel_previous" to MessageType.JOURNEY_PREVIOUS,
            "state_change" to MessageType.STATE_CHANGED, "Track_Event" to MessageType.TRACK, "fly" to null,
        ).forEach { (name, type) -> assertEquals(name, type, MessageType.fromString(name)) }
    }

    @Test
    fun envelopeParsingKeepsNestedValuesAndReadsTheMeta() {
        val m = SelratorMessage.fromJson(
            """{"type":"track","payload":{"properties":{"a":1},"list":[1],"none":null},
               "meta":{"componentId":"","timestamp":5,"hapticFeedback":true,"hapticType":"light","nonce":"n"}}"""
        )
        // With no version field the message defaults to version 1.
        assertEquals(1, m.version)
        assertEquals(MessageType.TRACK, m.type)
        // Nested objects and arrays stay as org.json values, and a JSON null stays
        // JSONObject.NULL.
        assertTrue(m.payload["properties"] is JSONObject)
        assertTrue(m.payload["list"] is JSONArray)
        assertEquals(JSONObject.NULL, m.payload["none"])
        // The expected meta leaves componentId at its default, so the empty string in the envelope
        // must read the same as no value.
        assertEquals(MessageMeta(timestamp = 5, hapticFeedback = true, hapticType = "light", nonce = "n"), m.meta)
        val bare = SelratorMessage.fromJson("""{"version":2,"type":"close"}""")
        // Missing payload and meta give an empty map and the default meta.
        assertEquals(SelratorMessage(2, MessageType.CLOSE, emptyMap()), bare)
        // A missing type throws JSONException, while an unknown type throws
        // IllegalArgumentException, unlike fromString, which returns null.
        assertThrows(JSONException::class.java) { SelratorMessage.fromJson("""{"payload":{}}""") }
        assertThrows(IllegalArgumentException::class.java) { SelratorMessage.fromJson("""{"type":"fly"}""") }
    }

    @Test
    fun surveyAnswersTakeCamelKeysBeforeSnakeKeys() {
        val map = SurveyAnswerBridgeMapper::fromBridgeMap
        // questionId beats question_id, so q1 wins over q2; the number string "3.5" is parsed and
        // the answer_json string becomes a JSON object.
        assertEquals(
            SurveyAnswer("q1", "c1", "hi", 3.5, mapOf("a" to JsonPrimitive(1))),
            map(mapOf("questionId" to "q1", "question_id" to "q2", "choice_id" to "c1", "answer_text" to "hi",
                "answerNumber" to "3.5", "answer_json" to """{"a":1}"""))
        )
        // A non-string question_id of 7 gives an empty id, while a numeric answer_number of 2
        // becomes 2.0.
        assertEquals(SurveyAnswer("", answerNumber = 2.0), map(mapOf("question_id" to 7, "answer_number" to 2)))
        // An unparseable number and an array-valued answerJson both fall back to the defaults.
        assertEquals(SurveyAnswer("q"), map(mapOf("questionId" to "q", "answerNumber" to "abc", "answerJson" to "[1]")))
        // An org.json JSONObject given as answerJson is converted to the kotlinx JsonObject as
        // well.
        assertEquals(JsonObject(mapOf("b" to JsonPrimitive(true))), map(mapOf("answerJson" to JSONObject("""{"b":true}"""))).answerJson)
    }

    @Test
    fun rendererCheckNeedsBothSignaturesAndOneBridgeGlobal() {
        // Accepted only with paywall-root, packagesCount and paywallBridge; the next two lines
        // each lack paywallBridge, and the first of them lacks packagesCount too.
        assertTrue(RendererValidator.isUnifiedRenderer("<div id='paywall-root'></div> packagesCount paywallBridge"))
        assertFalse(RendererValidator.isUnifiedRenderer("paywall-root loadPaywallData"))
        assertFalse(RendererValidator.isUnifiedRenderer("paywall-root packagesCount"))
        // An empty file is rejected.
        assertFalse(RendererValidator.isUnifiedRenderer(File.createTempFile("renderer", ".html")))
        // The build marker is read from the content of the bd-renderer-build meta tag.
        assertEquals("abc", RendererValidator.extractBuildMarker("""<meta name="bd-renderer-build" content="abc">"""))
    }

    @Test
    fun handoffTokensWorkOnceAndOnlyTheLatestEightArePending() {
        val payload = WebViewPaywallStartHandoff.Payload("{}", enableLogging = false)
        val token = WebViewPaywallStartHandoff.put(payload)
        // A token works once; a second take returns null.
        assertEquals(payload, WebViewPaywallStartHandoff.take(token))
        assertNull(WebViewPaywallStartHandoff.take(token))
        // Nine puts push the first token out while the second is still pending, so only the latest
        // eight are kept.
        val tokens = (1..9).map { WebViewPaywallStartHandoff.put(payload.copy(configJson = "$it")) }
        assertNull(WebViewPaywallStartHandoff.take(tokens[0]))
        assertEquals("2", WebViewPaywallStartHandoff.take(tokens[1])?.configJson)
    }
}
