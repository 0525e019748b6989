package com.elrevia.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.WebStandIn

/**
 * Starts the app under Robolectric, its host here, with the stand-ins from stubs/ serving the
 * sample catalogue, and prints the text the screen shows. `-Dpress=Home` (labels, comma
 * separated) clicks through first. Kept out of the default test run: `mvn -q test -Dtest=Start`.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    private val web = WebStandIn().also { Fixtures.catalog(it); Fixtures.adPlan(it) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            rule.onNodeWithText(it, useUnmergedTree = true).performClick()
            rule.mainClock.advanceTimeBy(2_000)
            Thread.sleep(1_000)
            rule.mainClock.advanceTimeBy(2_000)
        }
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }.flatten().map { it.text }
        }
        println(texts.joinToString("\n", "---- screen ----\n", "\n----------------"))
        web.close()
    }
}
