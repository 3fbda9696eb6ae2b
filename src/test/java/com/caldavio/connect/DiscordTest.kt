/*
 * Robolectric tests check how Discord builds intents by registering resolvers in the shadow
 * package manager between assertions, so each assertion sees only the apps installed before it.
 */
package com.caldavio.connect

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscordTest {
  private val context = RuntimeEnvironment.getApplication()
  private val sdkUri = "discord://sdk/send/activity?application_id=7&type=1"
  /**
   * Mirrors the intent createDiscordSdkIntent(context, 7, 1, "p") is expected to query, so
   * resolvers added for it match those calls.
   */
  private val sdkIntent = Intent(Discord.ACTION_SDK, Uri.parse("$sdkUri&party_id=p"))

  /**
   * Registers a resolver returned for this exact intent; order sets preferredOrder, which ranks
   * competing packages.
   */
  private fun install(intent: Intent, packageName: String, order: Int = 0) =
    shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
      activityInfo = ActivityInfo().also { it.packageName = packageName }
      preferredOrder = order
    })

  @Test
  fun authorizationUrlOpensTheAppWhenItHandlesTheSchemeElseTheWebLink() {
    val url = "https://example.com/oauth2/authorize?client_id=1"
    val appUrl = "discord://action/oauth2/authorize?client_id=1"
    assertEquals(Uri.parse(url), Discord.openDiscordAuthorizationUrl(context, url).data)
    install(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)), "com.caldavio.app")
    assertEquals(appUrl, Discord.openDiscordAuthorizationUrl(context, url).dataString)
  }

  @Test
  fun sdkIntentIsPinnedToTheHighestOrderedAppPackageOrNull() {
    assertNull(Discord.createDiscordSdkIntent(context, 7, 1, "p"))
    install(sdkIntent, "org.other.app", 9)
    // The org.other.app resolver is not chosen despite its order of 9.
    assertNull(Discord.createDiscordSdkIntent(context, 7, 1, "p"))
    install(sdkIntent, "com.caldavio.low", 1)
    install(sdkIntent, "com.caldavio.high", 2)
    assertEquals("com.caldavio.high", Discord.createDiscordSdkIntent(context, 7, 1, "p")?.`package`)
    // A null party id omits party_id, so a resolver for the shorter URI is required.
    install(Intent(Discord.ACTION_SDK, Uri.parse(sdkUri)), "com.caldavio.app")
    assertEquals("com.caldavio.app", Discord.createDiscordSdkIntent(context, 7, 1, null)?.`package`)
  }
}
