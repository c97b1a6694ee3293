package cn.velvofen.lsmusic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Generation checks: a replaced search, a replaced page, stale suggestions and a logout drop late results. */
class StaleResultsTest : AppTestBase() {
    @Test fun staleResultsAreDropped() {
        signIn()
        val m = model()
        m.search("晨光"); idle(100); m.search("Amber")
        waitFor { !m.searching }
        assertEquals(listOf("Amber Lane"), m.searchResults.map { it.artist }.distinct())
        m.search("晨光"); waitFor { !m.searching }
        m.loadMoreSearch(); idle(20); m.search("Amber")
        waitFor { !m.searching && !m.loadingMore }
        idle(500)
        assertEquals(listOf("Amber Lane"), m.searchResults.map { it.artist }.distinct())
        m.updateQuery("晨光"); idle(100); m.updateQuery("Amber")
        waitFor { m.searchSuggestions.isNotEmpty() }
        idle(500)
        assertTrue(m.searchSuggestions.all { "amber" in it.lowercase() })
        m.search("晨光"); idle(100); m.logout()
        waitFor { !m.api.session.loggedIn.value }
        idle(800)
        assertEquals(emptyList<Song>(), m.searchResults)
    }
}
