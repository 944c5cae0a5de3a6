/*
 * Checks under Robolectric where NativeHomeActivity sends the user at launch. With no saved login
 * it starts LoginActivity. With a server, user and password in the "dalnorel-native" preferences
 * it starts ProfilesActivity in setup mode. In both cases it finishes itself.
 */
package com.dalnorel.androidtv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeHomeActivityTest {
    @Test
    fun withoutCredentialsTheHomeRoutesToLogin() {
        // setup() runs the activity from create through resume, so the routing has already
        // happened when get() returns.
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // Robolectric records the started intent instead of launching it; if nothing was started,
        // reading component on the result throws and fails the test.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun withCredentialsButNoOwnProfileTheHomeOpensProfileSetup() {
        // commit() writes synchronously, so the login is stored before the activity built below
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
            .putString("xtream_server", "http://127.0.0.1:1").putString("xtream_user", "u").putString("xtream_pass", "p").commit()
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ProfilesActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("setupMode", false))
        assertTrue(home.isFinishing)
    }
}
