/*
 * Manages the view that video is drawn into and keeps the content player supplied with a matching
 * Surface. It builds one of three holders (a texture view, a surface view, or a state-only holder
 * for a caller-supplied surface), places its view at index 0 of the container under a transparent
 * overlay layer, and listens to the surface lifecycle callbacks to keep `surface` and the player's
 * surface in step. Switching target removes the old holder's listeners, copies content size and
 * aspect ratio across, then swaps the views. On Android Q and later a SURFACE_CONTROL target
 * renders into a standalone SurfaceControl that is reparented under the surface view whenever that
 * view has a surface.
 */
package com.valsafen.android.internal.view

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.MainThreadChecker

internal class RenderingTargetController(
    private val context: Context,
    network: NetworkManager,
    private val contentPlayerContainer: FrameLayout,
    private val playerId: Int? = null,
) :
    TextureView.SurfaceTextureListener,
    SurfaceHolder.Callback {
    /**
     * Loads poster images into the shutter view; released only by destroy().
     */
    private val imageLoader: PosterLoader = PosterLoader(network)

    /**
     * Player that receives the current surface; setContentPlayer clears the previous player's
     * surface before replacing it.
     */
    private var contentPlayer: ContentPlayer? = null
    /**
     * Current render target; set by the surface callbacks, by switching to SURFACE_CONTROL and by
     * setCustomSurface, and null while no surface exists.
     */
    var surface: Surface? = null
        private set
    /**
     * Non-null only after switching to SURFACE_CONTROL on Q and later; while set, surface-view
     * callbacks reparent this control instead of taking the holder's surface.
     */
    private var surfaceControl: SurfaceControl? = null

    /**
     * Must be declared before aspectRatioView, whose initializer reads it during construction.
     */
    private var renderingTarget: RenderingTarget = RenderingTarget.SURFACE_VIEW
    /**
     * Added to the container before the overlay, so the rendering view is drawn beneath it.
     */
    private var aspectRatioView: AspectRatioView = createAspectRatioView(context, renderingTarget, playerId).apply {
        contentPlayerContainer.addView(
            this.view
        )
    }

    /**
     * Added after the rendering view and kept transparent, so overlay content draws on top of the
     * video.
     */
    private val overlayLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setBackgroundColor(Color.TRANSPARENT)
        contentPlayerContainer.addView(this)
    }

    /**
     * Not attached until addShutter; the black background shows until a poster image loads.
     */
    private var shutterView: ImageView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private val _overlay = DrawableOverlay(overlayLayout)
    /**
     * Each read refreshes the overlay with the current rendering view, which changes when the
     * target is switched.
     */
    val overlay: DrawableOverlay
        get() {
            _overlay.update(renderingView)
            return _overlay
        }

    val renderingView: View?
        get() = aspectRatioView.view

    fun getRenderingTarget() = renderingTarget

    val height: Int
        get() = aspectRatioView.viewHeight

    val width: Int
        get() = aspectRatioView.viewWidth

    val aspectRatio: AspectRatio
        get() = aspectRatioView.aspectRatio

    /**
     * Views that already have any parent are skipped, so calling addShutter twice does not make
     * ViewGroup.addView throw.
     */
    fun addView(view: View) {
        if (view.parent as? ViewGroup == null) {
            contentPlayerContainer.addView(view)
        }
    }

    /**
     * Clears any earlier poster so the shutter shows plain black until addPoster loads one.
     */
    fun addShutter() {
        shutterView.setImageDrawable(null)
        addView(shutterView)
    }

    /**
     * A null poster cancels a pending load and clears the image; otherwise the loader fills the
     * shutter view.
     */
    fun addPoster(poster: String?) {
        val cancel = fun() = cancelPosterLoad(this)

        poster?.let {
            imageLoader.loadIntoImageView(it, shutterView)
        } ?: cancel()
    }

    /**
     * Detaches the holder's listeners so later callbacks no longer touch surface, drops the
     * surface and player references, and puts a black view where the rendering view was.
     */
    fun invalidate() {
        when (aspectRatioView) {
            is AspectRatioTextureView -> {
                (aspectRatioView as AspectRatioTextureView).surfaceTextureListener = null
            }
            is AspectRatioSurfaceView -> {
                (aspectRatioView as AspectRatioSurfaceView).holder.removeCallback(this)
            }
            else -> {}
        }
        surface = null
        contentPlayer = null

        val hideView = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }
        aspectRatioView.view?.let { contentPlayerContainer.removeView(it) }
        // Index 0 keeps the black view beneath the overlay and any shutter.
        contentPlayerContainer.addView(hideView, 0)

        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()
    }

    /**
     * Any target other than TEXTURE_VIEW and CUSTOM, SURFACE_CONTROL included, gets a surface
     * view, which then serves as the parent the surface control is reparented under.
     */
    fun createAspectRatioView(
        context: Context,
        renderingTarget: RenderingTarget,
        playerId: Int?
    ): AspectRatioView {
        return when (renderingTarget) {
            RenderingTarget.TEXTURE_VIEW -> {
                AspectRatioTextureView(context).also { textureView ->
                    playerId?.let { textureView.id = it }
                    textureView.surfaceTextureListener = this
                }
            }
            RenderingTarget.CUSTOM -> {
                AspectRatioState()
            }
            else -> {
                AspectRatioSurfaceView(context).also { surfaceView ->
                    playerId?.let { surfaceView.id = it }
                    surfaceView.holder.addCallback(this)
                }
            }
        }
    }

    /**
     * The old player loses its surface first so two players never share one; the new player then
     * gets the current surface and aspect ratio.
     */
    fun setContentPlayer(player: ContentPlayer?) {
        contentPlayer?.surface = null
        contentPlayer = player
        contentPlayer?.surface = surface
        contentPlayer?.aspectRatio = aspectRatioView.aspectRatio

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When the holder is not a surface view the cast yields null, which detaches and hides
            // the surface control.
            updateSurfaceControl(aspectRatioView as? AspectRatioSurfaceView)
        }
    }

    /**
     * Work is scheduled only when the content size actually differs, and the update goes through
     * runOrPost.
     */
    fun setSize(width: Int, height: Int) {
        if (aspectRatioView.contentWidth != width || aspectRatioView.contentHeight != height) {
            MainThreadChecker.createMainThreadUtil()
                .runOrPost { setContentSizeOnMainThread(this, width, height) }
        }
    }

    fun setAspectRatio(aspectRatio: AspectRatio) {
        if (aspectRatioView.aspectRatio != aspectRatio) {
            MainThreadChecker.createMainThreadUtil()
                .runOrPost { setAspectRatioOnMainThread(this, aspectRatio) }
        }
    }

    /**
     * An unchanged target returns early, and CUSTOM is refused here because only setCustomSurface
     * can supply its surface.
     */
    fun setRenderingTarget(renderingTarget: RenderingTarget) {
        if (this.renderingTarget == renderingTarget) {
            return
        }
        if (renderingTarget == RenderingTarget.CUSTOM) {
            Log.w(
                RenderingTargetLogTags.TAG,
                "IGNORE: Setting RenderingTarget to CUSTOM can only be done by calling `Player#setCustomSurface(Surface surface, int width, int height)`."
            )
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (renderingTarget == RenderingTarget.SURFACE_CONTROL) {
                // Created with a 0x0 buffer; updateSurfaceControl later sizes it to the surface
                // view. Its surface is pushed to the player before the new view exists.
                val newSurfaceControl = SurfaceControl.Builder()
                    .setName("THEO_SurfaceControl")
                    .setBufferSize(0, 0).build()
                surface = Surface(newSurfaceControl)
                contentPlayer?.surface = surface
                surfaceControl = newSurfaceControl
            } else {
                // Leaving SURFACE_CONTROL releases the control; surface keeps whatever it held
                // until the next callback replaces it.
                surfaceControl?.release()
                surfaceControl = null
            }
        }

        val newAspectRatioView = createAspectRatioView(context, renderingTarget, playerId)

        // Listeners are removed before the old view leaves the container, so callbacks it fires on
        // removal, such as its surface being destroyed, cannot clear the surface just set.
        when (aspectRatioView) {
            is AspectRatioTextureView -> {
                (aspectRatioView as AspectRatioTextureView).surfaceTextureListener = null
            }
            is AspectRatioSurfaceView -> {
                (aspectRatioView as AspectRatioSurfaceView).holder.removeCallback(this)
            }
            else -> {}
        }

        // Carry content size and aspect ratio over so the new view lays out the video like the old
        // one.
        newAspectRatioView.setContentSize(aspectRatioView.contentWidth, aspectRatioView.contentHeight)
        newAspectRatioView.aspectRatio = aspectRatioView.aspectRatio

        val oldView = aspectRatioView.view
        val newView = newAspectRatioView.view
        oldView?.let { contentPlayerContainer.removeView(it) }
        // Index 0 keeps the new view under the overlay and shutter.
        newView?.let { contentPlayerContainer.addView(it, 0) }
        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()

        // Fields change only after the view swap, so renderingTarget always names the holder in
        // aspectRatioView.
        this.renderingTarget = renderingTarget
        aspectRatioView = newAspectRatioView
        _overlay.update(newAspectRatioView.view)
    }

    /**
     * Always builds a fresh CUSTOM holder, even when the target is already CUSTOM, and sizes it to
     * the given width and height; a null surface clears the player's surface.
     */
    fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        val renderingTarget = RenderingTarget.CUSTOM
        val newAspectRatioView = createAspectRatioView(context, renderingTarget, playerId)

        when (aspectRatioView) {
            is AspectRatioTextureView -> {
                (aspectRatioView as AspectRatioTextureView).surfaceTextureListener = null
            }
            is AspectRatioSurfaceView -> {
                (aspectRatioView as AspectRatioSurfaceView).holder.removeCallback(this)
            }
            else -> {}
        }

        newAspectRatioView.setContentSize(aspectRatioView.contentWidth, aspectRatioView.contentHeight)
        newAspectRatioView.aspectRatio = aspectRatioView.aspectRatio

        val oldView = aspectRatioView.view
        val newView = newAspectRatioView.view
        oldView?.let { contentPlayerContainer.removeView(it) }
        newView?.let { contentPlayerContainer.addView(it, 0) }
        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()

        this.renderingTarget = renderingTarget
        aspectRatioView = newAspectRatioView
        _overlay.update(newAspectRatioView.view)
        (newAspectRatioView as AspectRatioState).setViewSize(width, height)

        // renderingTarget here is always CUSTOM, so on Q and later any surface control is always
        // released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && renderingTarget != RenderingTarget.SURFACE_CONTROL) {
            surfaceControl?.release()
            surfaceControl = null
        }
        this.surface = surface
        contentPlayer?.surface = surface
    }

    /**
     * Hands the current surface to SurfaceCleaner; with no surface nothing happens.
     */
    fun clearSurface() {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "Clear surface: ${surface}"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        surface?.let { SurfaceCleaner().clean(it) }
    }

    /**
     * Only the poster loader is released here.
     */
    fun destroy() {
        imageLoader.destroy()
    }

    fun removeShutter() {
        removeView(shutterView)
    }

    fun removeView(view: View) {
        contentPlayerContainer.removeView(view)
    }

    /**
     * With a surface control, the holder's own surface is ignored and the control is attached
     * under this view; otherwise the holder's surface becomes the render target.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "SurfaceView - surfaceCreated"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && surfaceControl != null) {
            updateSurfaceControl(aspectRatioView as? AspectRatioSurfaceView)
        } else {
            surface = holder.surface
            contentPlayer?.surface = surface
        }
    }

    /**
     * Only the surface-control path reacts, resizing the control's buffer to the view's current
     * size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "SurfaceView - surfaceChanged: $width x $height"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && surfaceControl != null) {
            updateSurfaceControl(aspectRatioView as? AspectRatioSurfaceView)
        }
    }

    /**
     * With a surface control, the control is detached and hidden but surface stays, because it
     * belongs to the control rather than the view.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "SurfaceView - surfaceDestroyed"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && surfaceControl != null) {
            updateSurfaceControl(null)
        } else {
            surface = null;
            contentPlayer?.surface = surface
        }
    }

    // Attaches the surface control to the given surface view, or detaches and hides it when there is none.
    fun updateSurfaceControl(aspectRatioSurfaceView: AspectRatioSurfaceView?) {
        // Example: a 1920x1080 surface view gives a visible 1920x1080 buffer under that view; null
        // gives no parent, a 0x0 buffer, hidden.
        surfaceControl?.let { sc ->
            val parentSc = aspectRatioSurfaceView?.surfaceControl
            val width = aspectRatioSurfaceView?.viewWidth ?: 0
            val height = aspectRatioSurfaceView?.viewHeight ?: 0

            SurfaceControl.Transaction()
                .reparent(sc, parentSc)
                .setBufferSize(sc, width, height)
                .setVisibility(sc, aspectRatioSurfaceView != null)
                .apply()
        }
    }

    /**
     * Wraps the texture in a new Surface and hands it straight to the player.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "TextureView - onSurfaceTextureAvailable"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        this.surface = Surface(surfaceTexture)
        contentPlayer?.surface = this.surface
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "TextureView - onSurfaceTextureSizeChanged"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        if (Logger2.isTagEnabled(RenderingTargetLogTags.TAG)) {
            val msg = "TextureView - onSurfaceTextureDestroyed"
            Log.d(RenderingTargetLogTags.TAG, msg)
            Logger2.dispatchLog(Log.DEBUG, RenderingTargetLogTags.TAG, msg)
        }
        this.surface = null;
        contentPlayer?.surface = this.surface
        return true
    }

    /**
     * Individual frames are not tracked.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    companion object {
        /**
         * Static helpers take the controller explicitly; cancelPosterLoad is the null-poster
         * branch of addPoster.
         */
        private fun cancelPosterLoad(self: RenderingTargetController) {
            self.imageLoader.cancel()
            self.shutterView.setImageDrawable(null)
        }

        /**
         * Runs from setSize through runOrPost.
         */
        private fun setContentSizeOnMainThread(self: RenderingTargetController, width: Int, height: Int) {
            self.aspectRatioView.setContentSize(width, height)
        }

        /**
         * Runs from setAspectRatio through runOrPost.
         */
        private fun setAspectRatioOnMainThread(self: RenderingTargetController, aspectRatio: AspectRatio) {
            self.aspectRatioView.aspectRatio = aspectRatio
        }
    }
}
