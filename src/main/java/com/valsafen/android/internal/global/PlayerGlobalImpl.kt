/*
 * Holds the process-wide player state: SSL settings, a content protection integration registry, a
 * lazily built cache, the logger and the cast object. getSharedInstance builds one instance from
 * the caller's application context on its first call and returns that same instance afterwards.
 * Construction first casts the context to Application to create the Environment2 instance, then
 * passes this object to the register methods of eight vendor integrations. Later calls to
 * registerContentProtectionIntegration feed the same registry.
 */
package com.valsafen.android.internal.global

import android.app.Application
import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cast.GlobalCast
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.api.util.Logger
import com.valsafen.android.internal.cache.ContextCache
import com.valsafen.android.internal.cast.GlobalCastImpl
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.contentprotection.vendor.AxinomIntegration
import com.valsafen.android.internal.contentprotection.vendor.AzureIntegration
import com.valsafen.android.internal.contentprotection.vendor.DrmTodayIntegration
import com.valsafen.android.internal.contentprotection.vendor.IrdetoIntegration
import com.valsafen.android.internal.contentprotection.vendor.KeyOsIntegration
import com.valsafen.android.internal.contentprotection.vendor.TitaniumIntegration
import com.valsafen.android.internal.contentprotection.vendor.VudrmIntegration
import com.valsafen.android.internal.contentprotection.vendor.XstreamIntegration
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.settings.SslSettingsImpl
import com.valsafen.android.internal.util.Logger2

internal class PlayerGlobalImpl private constructor(
  private val applicationContext: Context
) : ValsaFenGlobal {

  // actual implementation of ValsaFenGlobal interface

  override val ssl: SslSettings = SslSettingsImpl(applicationContext)

  /**
   * Every integration, built-in or added by the caller, is registered into this one registry.
   */
  val contentProtectionIntegrationInitProvider = ContentProtectionIntegrationRegistry()

  /**
   * Built on first access rather than at construction, from the stored application context.
   */
  override val cache: Cache by lazy {
    createCache(this)
  }

  override val logger: Logger = Logger2

  override val cast: GlobalCast = GlobalCastImpl.instance

  override fun registerContentProtectionIntegration(
    integrationId: String,
    keySystem: KeySystemId,
    integrationFactory: ContentProtectionIntegrationFactory
  ) {
    contentProtectionIntegrationInitProvider.registerContentProtectionIntegration(integrationId, keySystem, integrationFactory)
  }

  /**
   * Until this is called, getApplication returns null.
   */
  override fun setApplicationInstance(application: Application) {
    this.application = application
  }

  // other public methods

  /**
   * Implementation specific. Internally used.
   */
  fun getApplication(): Application? {
    return application
  }

  // internal implementation

  private var application: Application? = null

  /**
   * Runs after the property initializers above, so the registry already exists when the
   * integrations register. The cast throws ClassCastException if the context is not an
   * Application.
   */
  init {
    // The application context is expected to be the Application itself
    Environment2.createInstance(applicationContext as Application)
    registerKnownContentProtectionIntegrations(applicationContext)
  }

  private fun createCache(global: PlayerGlobalImpl): ContextCache {
    return ContextCache(global.applicationContext)
  }

  private fun registerKnownContentProtectionIntegrations(context: Context) {
    AzureIntegration.register(this)
    AxinomIntegration.register(this)
    DrmTodayIntegration.register(this)
    IrdetoIntegration.register(this)
    KeyOsIntegration.register(this)
    // Only this integration also receives the context.
    TitaniumIntegration.register(this, context)
    VudrmIntegration.register(this)
    XstreamIntegration.register(this)
  }

  companion object {
    /**
     * Null until the first getSharedInstance call, then kept for the life of the process.
     */
    private var instance: PlayerGlobalImpl? = null

    @JvmStatic
    fun getSharedInstance(context: Context): PlayerGlobalImpl {
      // Once an instance exists, the context passed in later calls is ignored.
      if (instance != null) {
        return instance!!
      }
      // Using the application context keeps the singleton from holding on to an Activity.
      val applicationContext = context.applicationContext
      instance = PlayerGlobalImpl(applicationContext)
      return instance!!
    }
  }
}
