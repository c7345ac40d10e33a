// Stand-in: the builder properties that CapacitorFirebaseDynamicLinks assigns. The plugin is built
// against firebase-dynamic-links 19, whose builders have getters, so Kotlin lets it assign them as
// properties; the served 18.0.0 has only the setters, which these properties call. The plugin never
// reads them back.
package com.pantrist.firebase.dynamiclinks

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters
import com.google.firebase.dynamiclinks.DynamicLink.GoogleAnalyticsParameters
import com.google.firebase.dynamiclinks.DynamicLink.IosParameters
import com.google.firebase.dynamiclinks.DynamicLink.ItunesConnectAnalyticsParameters
import com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters

/**
 * Every getter below ends here and throws, so reading any of these properties fails, whereas the
 * library's own builder getters return the value that was set.
 */
private fun writeOnly(): Nothing = throw UnsupportedOperationException("write-only builder property")

var GoogleAnalyticsParameters.Builder.source: String get() = writeOnly(); set(v) { setSource(v) }
var GoogleAnalyticsParameters.Builder.medium: String get() = writeOnly(); set(v) { setMedium(v) }
var GoogleAnalyticsParameters.Builder.campaign: String get() = writeOnly(); set(v) { setCampaign(v) }
var GoogleAnalyticsParameters.Builder.term: String get() = writeOnly(); set(v) { setTerm(v) }
var GoogleAnalyticsParameters.Builder.content: String get() = writeOnly(); set(v) { setContent(v) }

var IosParameters.Builder.appStoreId: String get() = writeOnly(); set(v) { setAppStoreId(v) }
var IosParameters.Builder.customScheme: String get() = writeOnly(); set(v) { setCustomScheme(v) }
var IosParameters.Builder.ipadFallbackUrl: Uri get() = writeOnly(); set(v) { setIpadFallbackUrl(v) }
var IosParameters.Builder.ipadBundleId: String get() = writeOnly(); set(v) { setIpadBundleId(v) }
var IosParameters.Builder.minimumVersion: String get() = writeOnly(); set(v) { setMinimumVersion(v) }

var AndroidParameters.Builder.minimumVersion: Int get() = writeOnly(); set(v) { setMinimumVersion(v) }
var AndroidParameters.Builder.fallbackUrl: Uri get() = writeOnly(); set(v) { setFallbackUrl(v) }

var ItunesConnectAnalyticsParameters.Builder.providerToken: String get() = writeOnly(); set(v) { setProviderToken(v) }
var ItunesConnectAnalyticsParameters.Builder.affiliateToken: String get() = writeOnly(); set(v) { setAffiliateToken(v) }
var ItunesConnectAnalyticsParameters.Builder.campaignToken: String get() = writeOnly(); set(v) { setCampaignToken(v) }

var SocialMetaTagParameters.Builder.title: String get() = writeOnly(); set(v) { setTitle(v) }
var SocialMetaTagParameters.Builder.description: String get() = writeOnly(); set(v) { setDescription(v) }
var SocialMetaTagParameters.Builder.imageUrl: Uri get() = writeOnly(); set(v) { setImageUrl(v) }
