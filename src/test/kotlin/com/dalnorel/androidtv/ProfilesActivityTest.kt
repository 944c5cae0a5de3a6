/*
 * Drives ProfilesActivity in setup mode through the Compose semantics helpers type and click, then
 * checks ProfilesStore and the launch that follows. Creating one profile must store exactly one
 * profile, make it the active one, start NativeHomeActivity on a cleared new task and finish the
 * profiles screen.
 */
package com.dalnorel.androidtv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilesActivityTest {
    @Test
    fun creatingAProfileInSetupModeOpensTheHome() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ProfilesActivity::class.java).putExtra("setupMode", true)
        val screen = Robolectric.buildActivity(ProfilesActivity::class.java, intent).setup().get()
        screen.type(0, "Léa")
        screen.click("Avatar 3")
        screen.click("Profil adulte (18+) : non")
        screen.click("Créer le profil")
        val created = ProfilesStore.list(app).single()
        // "Avatar 3" is expected to map to index 2 of ProfileAvatars.all, and the third argument
        // must be true after the click on the label ending in ": non"; the id is taken from the
        // stored profile because the test cannot know it in advance.
        assertEquals(Profile(created.id, "Léa", true, ProfileAvatars.all[2]), created)
        assertEquals(created.id, ProfilesStore.activeId(app))
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(NativeHomeActivity::class.java.name, next.component?.className)
        // The flags are compared with equals, so both flags must be set and no other.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(screen.isFinishing)
    }
}
