/*
 * Builds the cloud fixtures the integration tests share. Each account signs up through a fresh
 * AuthRepository with a unique e-mail once TestStub has been started. A manager then creates a
 * company, and a team account joins it by invite code through the joinCompany cloud function.
 * project() builds an in-memory import result whose ids come from the nanosecond clock. An account
 * must stay signed in for uid and token() to work.
 */
package de.norvivio.bauleiter

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firestore.CompanyInfo
import de.norvivio.bauleiter.firestore.createCompany
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Signed-in accounts and a small project for the tests that reach the stand-in. */
object TestCloud {
    class Account(val repository: AuthRepository, val email: String) {
        /**
         * The !! throws once the repository is signed out, because currentUser is then null.
         */
        val uid get() = repository.currentUser.value!!.uid
        /**
         * Asks for a fresh ID token on each call, so every request gets a current one; a null
         * result after sign-out fails on !!.
         */
        suspend fun token() = repository.refreshIdToken()!!
    }

    /**
     * Starts TestStub before anything is sent, then signs up with a prefix-plus-nanotime e-mail so
     * repeated runs do not reuse an account.
     */
    suspend fun signUp(prefix: String): Account {
        TestStub.start()
        val email = TestStub.uniqueEmail(prefix)
        val repository = AuthRepository(createHttpClient(), System.getenv("FIREBASE_API_KEY"))
        // getOrThrow turns a refused sign-up into a test failure at this point, before any caller
        // uses the account.
        repository.signUp(email, "secret1").getOrThrow()
        return Account(repository, email)
    }

    /** A manager who has just created a company. */
    suspend fun manager(): Pair<Account, CompanyInfo> {
        val account = signUp("manager")
        // The manager's fresh token authorizes the creation, and the returned CompanyInfo carries
        // the invite code the team accounts join with.
        val company = createCompany(account.token(), "Fenster GmbH", account.email).getOrThrow()
        return account to company
    }

    /** A team account that joined the company the way the teams' phone app does. */
    suspend fun team(inviteCode: String, displayName: String): Account {
        val account = signUp("team")
        // A client of its own is opened for this one call and closed by use; the reply is not
        // read.
        createHttpClient().use { client ->
            client.post("https://us-central1-${System.getenv("FIREBASE_PROJECT_ID")}.cloudfunctions.net/joinCompany") {
                header("Authorization", "Bearer ${account.token()}")
                contentType(ContentType.Application.Json)
                // The values are inserted into the JSON text as they are, so the code, e-mail and
                // name must hold no quote or backslash.
                setBody("""{"code":"$inviteCode","role":"team","email":"${account.email}","displayName":"$displayName"}""")
            }
        }
        return account
    }

    /** One project with two Wohnungen, the first with two windows, the second with one. */
    fun project(name: String = "Musterstr 12, 12345 Musterstadt #${System.nanoTime()}"): ExcelReadResult {
        // Child ids derive from this one: Wohnungen are id*10+n and Positionen id*100+n, so id 42
        // gives Wohnungen 421 and 422 and Positionen 4201 to 4203.
        val id = System.nanoTime() % 1_000_000_000_000L
        val project = Project(id, name)
        val wohnungen = listOf(
            Wohnung(id * 10 + 1, id, "WE 1", "05:  EG", "Links Muster", "Herr", "Max", "Muster", "0171"),
            Wohnung(id * 10 + 2, id, "WE 2", "05:  1.OG", "Rechts Beispiel", null, "Erika", "Beispiel", null),
        )
        // The third Position has no sizes, and the second Wohnung lacks salutation and phone, so
        // nullable fields get a case too.
        val positionen = listOf(
            Position(id * 100 + 1, id, wohnungen[0].id, 1.0, 1.0, "Küche", "Fenster 2-flg", "DIN L", "Dreh", 626.0, 747.0, null, null, null, null, null),
            Position(id * 100 + 2, id, wohnungen[0].id, 2.0, 1.0, "Bad", "Fenster 1-flg", "DIN R", "Kipp", 500.0, 600.0, null, null, null, null, null),
            Position(id * 100 + 3, id, wohnungen[1].id, 1.0, 1.0, "Wohnen", "Tür", "DIN L", "Dreh", null, null, null, null, null, null, null),
        )
        return ExcelReadResult(project, wohnungen, positionen, "test")
    }
}
