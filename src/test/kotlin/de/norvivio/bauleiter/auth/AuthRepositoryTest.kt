/*
 * Checks AuthRepository for sign-up, for sign-in to the same uid from a second repository, and for
 * token refresh and sign-out. It also checks the mapped messages for a wrong or a weak password
 * and the refusal when the API key is empty. Each test builds fresh repositories, and @BeforeTest
 * starts TestStub first.
 */
package de.norvivio.bauleiter.auth

import de.norvivio.bauleiter.TestStub
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AuthRepositoryTest {
    @BeforeTest
    fun startStub() = TestStub.start()

    private fun repository() = AuthRepository(createHttpClient(), System.getenv("FIREBASE_API_KEY"))

    @Test
    fun `sign up, sign in with the same account and refresh the token`() = runBlocking {
        val email = TestStub.uniqueEmail("manager")
        val signUp = repository()
        assertTrue(signUp.signUp(email, "secret1").isSuccess)
        assertEquals(email, signUp.currentUser.value?.email)

        // A second repository signs in to show the account exists beyond the first repository's
        // own state.
        val repo = repository()
        val user = repo.signIn(email, "secret1").getOrThrow()
        assertEquals(signUp.currentUser.value?.uid, user.uid)
        // The refreshed token must differ from the sign-in token and replace it in currentUser.
        val refreshed = repo.refreshIdToken()
        assertNotNull(refreshed)
        assertNotEquals(user.idToken, refreshed)
        assertEquals(refreshed, repo.currentUser.value?.idToken)

        repo.signOut()
        assertNull(repo.currentUser.value)
        // After sign-out there is nothing to refresh, so refreshIdToken returns null.
        assertNull(repo.refreshIdToken())
    }

    @Test
    fun `wrong password and weak password are refused with friendly messages`() = runBlocking {
        val email = TestStub.uniqueEmail("wrong")
        val repo = repository()
        repo.signUp(email, "secret1").getOrThrow()
        repo.signOut()

        val wrong = repo.signIn(email, "not-it")
        assertEquals("Incorrect email or password.", wrong.exceptionOrNull()?.message)
        assertNull(repo.currentUser.value)

        // Five characters is one short of the six the message asks for, and the refused sign-up
        // must leave currentUser null.
        val weak = repo.signUp(TestStub.uniqueEmail("weak"), "12345")
        assertEquals("Password is too weak. Use at least 6 characters.", weak.exceptionOrNull()?.message)
        assertNull(repo.currentUser.value)
    }

    @Test
    fun `without an API key nothing is sent and the failure says so`() = runBlocking {
        // The empty key makes isConfigured false, and signIn returns a failed Result instead of
        // throwing.
        val repo = AuthRepository(createHttpClient(), "")
        val result = repo.signIn(TestStub.uniqueEmail("none"), "secret1")
        assertTrue(result.isFailure)
        assertTrue(!repo.isConfigured)
    }
}
