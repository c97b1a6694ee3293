/*
 * Fires overlapping searches, suggestion queries and refreshes, then checks that only the latest
 * request's results land. Ending the session drops every response still in flight, and signing in
 * again shows loading still works.
 */
package cn.velvofen.lsmusic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Generation checks: a replaced search or query, and a session ending mid-request, drop late results. */
class StaleResultsTest : AppTestBase() {
    @Test fun staleResultsAreDropped() {
        signIn()
        waitForText("为你推荐")
        val m = model()
        m.search("晨光"); idle(100); m.search("Amber")
        waitFor { !m.searching }
        // The second search started 100 ms after the first, yet every artist is Amber Lane, so
        // none of the first search's results survived.
        assertEquals(listOf("Amber Lane"), m.searchResults.map { it.artist }.distinct())
        m.updateQuery("晨光"); idle(100); m.updateQuery("Amber")
        waitFor { m.searchSuggestions.isNotEmpty() }
        assertTrue(m.searchSuggestions.all { "amber" in it.lowercase() })
        waitFor { !m.recommendationsLoading }
        m.refreshRecommendations(shuffle = true); m.refreshSearchHistory(); m.search("晨光")
        m.api.session.clear()
        idle(1000)
        // distinct() folds three empty lists into one, so this single-element list means all three
        // are empty.
        assertEquals(listOf(emptyList<Any>()), listOf(m.recommendations, m.searchHistory, m.searchResults).distinct())
        signIn()
        waitFor { m.recommendations.isNotEmpty() && m.searchHistory.isNotEmpty() }
    }
}
