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
  private val sdkIntent = Intent(Discord.ACTION_SDK, Uri.parse("discord://sdk/send/activity?application_id=7&type=1&party_id=p"))

  private fun install(intent: Intent, packageName: String, order: Int = 0) =
    shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
      activityInfo = ActivityInfo().also { it.packageName = packageName }
      preferredOrder = order
    })

  @Test
  fun authorizationUrlOpensTheAppWhenItHandlesTheSchemeElseTheWebLink() {
    val url = "https://example.com/oauth2/authorize?client_id=1"
    assertEquals(Uri.parse(url), Discord.openDiscordAuthorizationUrl(context, url).data)
    install(Intent(Intent.ACTION_VIEW, Uri.parse("discord://action/oauth2/authorize?client_id=1")), "com.caldavio.app")
    val intent = Discord.openDiscordAuthorizationUrl(context, url)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("discord://action/oauth2/authorize?client_id=1", intent.dataString)
  }

  @Test
  fun sdkIntentIsPinnedToTheHighestOrderedAppPackageOrNull() {
    assertNull(Discord.createDiscordSdkIntent(context, 7, 1, "p"))
    install(sdkIntent, "org.other.app", 9)
    assertNull(Discord.createDiscordSdkIntent(context, 7, 1, "p"))
    install(sdkIntent, "com.caldavio.low", 1)
    install(sdkIntent, "com.caldavio.high", 2)
    val intent = Discord.createDiscordSdkIntent(context, 7, 1, "p")!!
    assertEquals(Discord.ACTION_SDK, intent.action)
    assertEquals(sdkIntent.data, intent.data)
    assertEquals("com.caldavio.high", intent.`package`)
  }
}
