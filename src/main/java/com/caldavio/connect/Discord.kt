/*
 * Builds intents that hand work to an installed Discord app. An authorization link is rewritten to
 * the app's own scheme, and the plain web link is used instead when no activity can handle it. An
 * SDK intent carries activity parameters and is pinned to a matching package found by querying
 * activities.
 */
package com.caldavio.connect

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * A class for interacting with Discord.
 */
object Discord {
  const val ACTION_SDK = "com.caldavio.intent.action.SDK"
  private const val APP_SCHEME = "discord"
  private const val APP_HOST = "action"

  /**
   * Uses an authorization [authUrl] from Discord to return an [Intent] that will open Discord and
   * prompt the user for authorization if the Discord app is installed.
   */
  @JvmStatic
  fun openDiscordAuthorizationUrl(context: Context, authUrl: String): Intent {
    val uri = Uri.parse(authUrl)
    val intent = Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme(APP_SCHEME).authority(APP_HOST).build())
    val availableApps = context.packageManager.queryIntentActivities(intent, 0)
    return if (availableApps.isNotEmpty()) intent else Intent(Intent.ACTION_VIEW, uri)
  }

  internal fun Context.getDiscordPackage(intent: Intent): String? {
    // Of the resolvers whose package name starts with com.caldavio, the one with the highest
    // preferredOrder is chosen.
    return packageManager.queryIntentActivities(intent, 0)
      .filter { resolveInfo ->
        resolveInfo.activityInfo.packageName.startsWith("com.caldavio")
      }
      .maxByOrNull { resolveInfo ->
        resolveInfo.preferredOrder
      }
      ?.activityInfo
      ?.packageName
  }

  /**
   * Creates an [Intent] that modifies Discord's Rich Presence for the provided application ID.
   *
   * @param applicationId the application ID for your application
   * @param type the numeric ID for the Presence type
   * @param partyId a string that uniquely identifies a party (group) of players in your application
   */
  @JvmStatic
  fun createDiscordSdkIntent(context: Context, applicationId: Long, type: Int, partyId: String?): Intent? {
    val uri = Uri.parse("$APP_SCHEME://sdk").buildUpon()
      .path("/send/activity")
      .appendQueryParameter("application_id", "$applicationId")
      .appendQueryParameter("type", "$type")
      .apply { partyId?.let { appendQueryParameter("party_id", it) } }
      .build()

    val intent = Intent(ACTION_SDK, uri)
    // Resolves against the still-unpinned intent, then pins it to that package, or returns null
    // when none is found.
    intent.setPackage(context.getDiscordPackage(intent) ?: return null)
    return intent
  }
}
