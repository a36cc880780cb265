/*
 * Implements the public Player API as a facade over an IntegrationPlayer that wraps a
 * DelegatingPlayer, forwarding most getters and setters after a main-thread assertion. The
 * constructor wires network, ads, cast, rendering views, license selection, CMCD reporting and two
 * integrations, and re-dispatches every event of the wrapped player from this object. Source
 * changes are asynchronous: setSource clears sourceSetCompleted, and until the wrapped player
 * calls onSourceSetCompleted, getSource returns null while play, pause and seeks are queued in
 * pendingActions and replayed afterwards. Autoplay and the poster fallback are tracked here, not
 * in the wrapped player.
 */
package com.valsafen.android.internal.player;

import android.content.Context;
import android.view.Surface;
import android.widget.FrameLayout;

import com.valsafen.android.R;
import com.valsafen.android.api.Integration;
import com.valsafen.android.api.IntegrationType;
import com.valsafen.android.api.ValsaFenConfig;
import com.valsafen.android.api.abr.Abr;
import com.valsafen.android.api.ads.Ads;
import com.valsafen.android.api.cast.Cast;
import com.valsafen.android.api.error.ValsaFenException;
import com.valsafen.android.api.event.player.PlayerEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.hesp.HespApi;
import com.valsafen.android.api.latency.LatencyManager;
import com.valsafen.android.api.metrics.Metrics;
import com.valsafen.android.api.network.Network;
import com.valsafen.android.api.player.AspectRatio;
import com.valsafen.android.api.player.Player;
import com.valsafen.android.api.player.PreloadType;
import com.valsafen.android.api.player.ReadyState;
import com.valsafen.android.api.player.RenderingTarget;
import com.valsafen.android.api.player.theolive.TheoLive;
import com.valsafen.android.api.player.track.mediatrack.MediaTrackList;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.api.player.track.texttrack.TextTrackList;
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle;
import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.api.source.TypedSource;
import com.valsafen.android.api.timerange.TimeRanges;
import com.valsafen.android.internal.ads.AdsManager;
import com.valsafen.android.internal.cast.CastImpl;
import com.valsafen.android.internal.cast.chromecast.ChromecastImpl;
import com.valsafen.android.internal.cmcd.CmcdConfigResolver;
import com.valsafen.android.internal.cmcd.CmcdProvider;
import com.valsafen.android.internal.event.DefaultEventDispatcher;
import com.valsafen.android.internal.event.player.DestroyEventImpl;
import com.valsafen.android.internal.integration.IntegrationPlayer;
import com.valsafen.android.internal.license.PlayerLicenseHandler;
import com.valsafen.android.internal.network.ContextNetworkFactory;
import com.valsafen.android.internal.network.NetworkManager;
import com.valsafen.android.internal.player.media3.MediaPlayerImpl;
import com.valsafen.android.internal.player.track.texttrack.TextTrackStyleImpl;
import com.valsafen.android.internal.theolive.player.TheoLiveImpl;
import com.valsafen.android.internal.util.MainThreadChecker;
import com.valsafen.android.internal.util.SourceTypeGuesser;
import com.valsafen.android.internal.util.lifecycle.LifecycleManager;
import com.valsafen.android.internal.view.RenderingTargetController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PlayerImpl extends DefaultEventDispatcher<PlayerEvent<?>> implements Player {
    /**
     * Kept alongside player because setCustomSurface goes straight to the base player, past the
     * integration layer.
     */
    private final DelegatingPlayer basePlayer;
    private final ContentPlayer player;
    private final RenderingTargetController viewsHolder;
    private final ContentPlayerFactoryRegistry contentPlayerRegistry;
    private final CastImpl cast;
    private final NetworkManager network;
    private final AdsManager ads;
    private final TextTrackStyleImpl textTrackStyle;
    /**
     * Calls made before the current source finished loading; cleared by each setSource and by
     * destroy, run once then cleared in onSourceSetCompleted.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private boolean autoPlay = false;
    /**
     * False until the first onSourceSetCompleted and again after each setSource; it hides
     * getSource and makes play, pause and setCurrentTime queue instead of forwarding.
     */
    private boolean sourceSetCompleted = false;
    /**
     * Held as fixed instances so pendingActions.remove can find them; a fresh method reference on
     * each call is not guaranteed to equal the queued one.
     */
    private final Runnable playAction = this::play;
    private final Runnable pauseAction = this::pause;
    /**
     * Poster from setPoster, used only when the current source has no poster of its own.
     */
    private String posterUrl= null;
    private final ValsaFenConfig config;
    private final LifecycleManager lifecycleManager;
    private final PlayerLicenseHandler licenseHandler;
    private final TheoLiveImpl theoLive;
    private final CmcdProvider cmcdProvider;

    public PlayerImpl(Context context, FrameLayout container, ValsaFenConfig config, LifecycleManager lifecycleManager, TextTrackStyleImpl textTrackStyle) {
        this.config = config;
        this.lifecycleManager = lifecycleManager;
        this.textTrackStyle = textTrackStyle;
        this.network = new NetworkManager(config.getNetwork(), new ContextNetworkFactory(context));
        this.ads = new AdsManager();

        final ChromecastImpl chromecast = new ChromecastImpl();
        this.cast = new CastImpl(chromecast);

        contentPlayerRegistry = new ContentPlayerFactoryRegistry();
        // The factory is registered before the registry is handed to the view controller, base
        // player and DVR integration below.
        contentPlayerRegistry.register(MediaPlayerImpl.MediaPlayerFactory.INSTANCE);
        this.viewsHolder = new RenderingTargetController(context, network, container, R.id.theo_content_player_view);

        basePlayer = new DelegatingPlayer(context, viewsHolder, config, lifecycleManager, network, contentPlayerRegistry);
        // Every later call through player passes this layer, which also receives ads, the
        // chromecast object and the integrations.
        player = new IntegrationPlayer(basePlayer, lifecycleManager, ads, chromecast, contentPlayerRegistry);
        // Listeners registered on this object therefore receive all events the wrapped player
        // emits.
        player.addAllEventListener(this::dispatchEvent);
        // The view controller gets the wrapped player only here, after both exist.
        viewsHolder.setContentPlayer(player);

        this.licenseHandler = new PlayerLicenseHandler(this, config);
        // Runs while the constructor is still executing, so the handler receives this object
        // before theoLive and cmcdProvider are assigned.
        licenseHandler.selectLicense();

        TheoLiveIntegration theoLiveIntegration = new TheoLiveIntegration(this, network, context);
        theoLive = new TheoLiveImpl(theoLiveIntegration);
        addIntegration(theoLiveIntegration);
        addIntegration(new DvrIntegration(viewsHolder, network, lifecycleManager, context, contentPlayerRegistry));

        // CMCD settings are resolved once from the general and TheoLive config; per-source
        // settings are applied later in setSource.
        cmcdProvider = new CmcdProvider(player, network, lifecycleManager, ads,
                CmcdConfigResolver.resolveEffectiveCMCDConfiguration(config.getCmcd(), config.getTheoLive()));
        // Injected afterwards because the TheoLive integration is created before the provider
        // exists.
        theoLiveIntegration.setCmcdProvider(cmcdProvider);
    }

    @Override
    public void addIntegration(Integration integration) {
        MainThreadChecker.assertMethodOnMainThread("addIntegration");
        // Null integrations are ignored without error; removeIntegration does the same.
        if(integration == null){
            return;
        }
        player.addIntegration(integration);
    }

    public void destroy() {
        // Added before dispatch so it fires on this DESTROY event, after which no listener on this
        // player or on ads remains.
        addEventListener(PlayerEventTypes.DESTROY, event -> {
            removeAllEventListeners();
            ads.removeAllEventListeners();
        });
        dispatchEvent(new DestroyEventImpl(PlayerEventTypes.DESTROY, new Date()));

        // Teardown runs after the DESTROY event, so listeners still see a live player when
        // notified.
        viewsHolder.destroy();
        pendingActions.clear();
        textTrackStyle.destroy();
        cmcdProvider.destroy();
        lifecycleManager.removeAllListeners();
        player.destroy(null);
    }

    /**
     * Completion callback passed to the wrapped setSource; the Void parameter only fits the
     * callback's shape. Autoplay runs before queued actions, so with autoplay on and a pause
     * queued while loading, playback starts and is then paused.
     */
    public final void onSourceSetCompleted(Void unuse) {
        sourceSetCompleted = true;
        // The flag is already set here, so getSource returns the real source and play forwards
        // instead of queuing.
        if (getSource() != null && isPaused() && autoPlay && !isEnded()) {
            play();
        }
        for (Runnable action : pendingActions) {
            action.run();
        }
        // Each action ran with the flag set, so none re-queued itself; clearing after the loop
        // avoids changing the list while iterating.
        pendingActions.clear();
    }

    @Override
    public Abr getAbr() {
        return player.getAbr();
    }

    @Override
    public Ads getAds() {
        return ads;
    }

    @Override
    public MediaTrackList<com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality> getAudioTracks() {
        return player.getAudioTracks();
    }

    @Override
    public TimeRanges getBuffered() {
        MainThreadChecker.assertMethodOnMainThread("getBuffered");
        return player.getBuffered();
    }

    public Cast getCast() {
        return cast;
    }

    public CmcdProvider getCmcdProvider() {
        return cmcdProvider;
    }

    public ValsaFenConfig getConfig() {
        return config;
    }

    public ContentPlayerFactoryRegistry getContentPlayerRegistry() {
        return contentPlayerRegistry;
    }

    @Override
    public Date getCurrentProgramDateTime() {
        MainThreadChecker.assertMethodOnMainThread("getCurrentProgramDateTime");
        return player.getCurrentProgramDateTime();
    }

    @Override
    public double getCurrentTime() {
        MainThreadChecker.assertMethodOnMainThread("getCurrentTime");
        return player.getCurrentTime();
    }

    @Override
    public double getDuration() {
        MainThreadChecker.assertMethodOnMainThread("getDuration");
        return player.getDuration();
    }

    @Override
    public String getError() {
        MainThreadChecker.assertMethodOnMainThread("getError");
        return player.getError();
    }

    @Override
    public HespApi getHespApi() {
        return player.getHespApi();
    }

    public Integration getIntegration(IntegrationType type) {
        return  player.getIntegration(type);
    }
    @Override
    public LatencyManager getLatencyManager() {
        return player.getLatencyManager();
    }

    public PlayerLicenseHandler getLicenseHandler() {
        return licenseHandler;
    }

    @Override
    public Metrics getMetrics() {
        MainThreadChecker.assertMethodOnMainThread("getMetrics");
        return player.getMetrics();
    }

    @Override
    public Network getNetwork() {
        return this.network;
    }

    @Override
    public double getPlaybackRate() {
        MainThreadChecker.assertMethodOnMainThread("getPlaybackRate");
        return player.getPlaybackRate();
    }

    @Override
    public TimeRanges getPlayed() {
        MainThreadChecker.assertMethodOnMainThread("getPlayed");
        return player.getPlayed();
    }

    @Override
    public String getPoster() {
        // The source's poster wins; posterUrl is the fallback, and it is also what is returned
        // while a source is loading because getSource is null then.
        SourceDescription source = getSource();
        if (source != null && source.getPoster() != null) {
            return source.getPoster();
        }
        return posterUrl;
    }

    @Override
    public PreloadType getPreload() {
        return player.getPreload();
    }

    @Override
    public ReadyState getReadyState() {
        MainThreadChecker.assertMethodOnMainThread("getReadyState");
        return player.getReadyState();
    }

    @Override
    public TimeRanges getSeekable() {
        MainThreadChecker.assertMethodOnMainThread("getSeekable");
        return player.getSeekable();
    }

    @Override
    public SourceDescription getSource() {
        MainThreadChecker.assertMethodOnMainThread("getSource");
        // During a pending setSource this returns null, so autoplay checks wait for
        // onSourceSetCompleted and getSrc returns an empty string.
        return sourceSetCompleted ? player.getSource() : null;
    }

    @Override
    public String getSrc() {
        // A null anywhere along the chain, such as while a source is still loading, yields an
        // empty string instead of null.
        try {
            return getSource().getSources().get(0).getSrc();
        } catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public TextTrackStyle getTextTrackStyle() {
        return textTrackStyle;
    }

    @Override
    public TextTrackList getTextTracks() {
        return player.getTextTracks();
    }

    @Override
    public TheoLive getTheoLive() {
        return this.theoLive;
    }

    @Override
    public int getVideoHeight() {
        MainThreadChecker.assertMethodOnMainThread("getVideoHeight");
        return player.getVideoHeight();
    }

    @Override
    public MediaTrackList<VideoQuality> getVideoTracks() {
        return player.getVideoTracks();
    }

    @Override
    public int getVideoWidth() {
        MainThreadChecker.assertMethodOnMainThread("getVideoWidth");
        return player.getVideoWidth();
    }

    public RenderingTargetController getViewsHolder() {
        return viewsHolder;
    }

    @Override
    public double getVolume() {
        MainThreadChecker.assertMethodOnMainThread("getVolume");
        return player.getVolume();
    }

    public void invalidatePlayer(ValsaFenException exception) {
        // Later setSource calls do nothing while player.isInvalid reports true.
        player.invalidatePlayer(exception);
    }

    @Override
    public boolean isAutoplay() {
        return autoPlay;
    }

    @Override
    public boolean isEnded() {
        MainThreadChecker.assertMethodOnMainThread("isEnded");
        return player.isEnded();
    }

    @Override
    public boolean isMuted() {
        MainThreadChecker.assertMethodOnMainThread("isMuted");
        return player.isMuted();
    }

    @Override
    public boolean isPaused() {
        MainThreadChecker.assertMethodOnMainThread("isPaused");
        return player.isPaused();
    }

    @Override
    public boolean isSeeking() {
        MainThreadChecker.assertMethodOnMainThread("isSeeking");
        return player.isSeeking();
    }

    @Override
    public void pause() {
        MainThreadChecker.assertMethodOnMainThread("pause");
        // While loading, at most one play or pause intent is kept and the latest wins: play,
        // pause, play queues a single play.
        if (!sourceSetCompleted) {
            pendingActions.remove(playAction);
            pendingActions.remove(pauseAction);
            pendingActions.add(pauseAction);
        } else {
            player.pause();
        }
    }

    @Override
    public void play() {
        MainThreadChecker.assertMethodOnMainThread("play");
        // Mirror of pause, so a later play replaces any queued pause.
        if (!sourceSetCompleted) {
            pendingActions.remove(pauseAction);
            pendingActions.remove(playAction);
            pendingActions.add(playAction);
        } else {
            player.play();
        }
    }

    @Override
    public void removeIntegration(Integration integration) {
        MainThreadChecker.assertMethodOnMainThread("removeIntegration");
        if(integration == null){
            return;
        }
        player.removeIntegration(integration);
    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {
        MainThreadChecker.assertMethodOnMainThread("setAspectRatio");
        player.setAspectRatio(aspectRatio);
    }

    @Override
    public void setAutoplay(boolean autoPlay) {
        MainThreadChecker.assertMethodOnMainThread("setAutoplay");
        this.autoPlay = autoPlay;
        // Turning autoplay on while a loaded source sits paused and not ended starts it now;
        // during loading getSource is null, so onSourceSetCompleted applies it instead.
        if (getSource() != null && isPaused() && this.autoPlay && !isEnded()) {
            play();
        }
    }

    @Override
    public void setCurrentProgramDateTime(Date currentProgramDateTime) {
        MainThreadChecker.assertMethodOnMainThread("setCurrentProgramDateTime");
        player.setCurrentProgramDateTime(currentProgramDateTime);
    }

    @Override
    public void setCurrentTime(double time) {
        MainThreadChecker.assertMethodOnMainThread("setCurrentTime");
        if (!sourceSetCompleted) {
            // Seeks are not deduplicated; each one is replayed in order, so the last call sets the
            // final position, and the replayed call forwards because the flag is set by then.
            pendingActions.add(() -> setCurrentTime(time));
        } else {
            player.setCurrentTime(time);
        }
    }

    @Override
    public void setCustomSurface(Surface surface, int width, int height) {
        MainThreadChecker.assertMethodOnMainThread("setCustomSurface");
        this.basePlayer.setCustomSurface(surface, width, height);
    }

    @Override
    public void setMuted(boolean muted) {
        MainThreadChecker.assertMethodOnMainThread("setMuted");
        this.player.setMuted(muted);
    }

    @Override
    public void setPlaybackRate(double playbackRate) {
        MainThreadChecker.assertMethodOnMainThread("setPlaybackRate");
        this.player.setPlaybackRate(playbackRate);
    }

    @Override
    public void setPoster(String poster) {
        MainThreadChecker.assertMethodOnMainThread("setPoster");
        // Effective posters are compared before and after, so with a source poster A, setPoster(B)
        // changes nothing on screen; B shows only once a source without a poster is set.
        String oldPoster = getPoster();
        this.posterUrl = poster;
        String newPoster = getPoster();
        if (!Objects.equals(oldPoster, newPoster)) {
            viewsHolder.addPoster(newPoster);
        }
    }

    @Override
    public void setPreload(PreloadType preload) {
        MainThreadChecker.assertMethodOnMainThread("setPreload");
        this.player.setPreload(preload);
    }

    @Override
    public void setRenderingTarget(RenderingTarget renderingTarget) {
        MainThreadChecker.assertMethodOnMainThread("setRenderingTarget");
        this.player.setRenderingTarget(renderingTarget);
    }

    @Override
    public void setSource(SourceDescription source) {
        MainThreadChecker.assertMethodOnMainThread("setSource");
        // An invalidated player ignores the whole call, including the poster update.
        if (!player.isInvalid()) {
            cmcdProvider.updateCmcdSourceConfiguration(source != null ? source.getCmcd() : null);
            licenseHandler.selectSourceLicense(source);
            // Reset before the wrapped setSource so a completion callback fired during that call
            // is not undone, and actions queued for the previous source are dropped.
            sourceSetCompleted = false;
            pendingActions.clear();
            player.setSource(source, config, this::onSourceSetCompleted);
            // With neither a source poster nor posterUrl, no poster is added.
            if (source != null && source.getPoster() != null) {
                viewsHolder.addPoster(source.getPoster());
            } else if (posterUrl != null) {
                viewsHolder.addPoster(posterUrl);
            }
        }
    }

    @Override
    public void setSrc(String src) {
        MainThreadChecker.assertMethodOnMainThread("setSrc");
        if (src == null) {
            setSource(null);
        } else {
            // The source type is guessed from the URL, since a bare string carries none.
            setSource(new SourceDescription.Builder(new TypedSource.Builder(src).type(SourceTypeGuesser.INSTANCE.guessSourceTypeFromUrl(src)).build()).build());
        }
    }

    @Override
    public void setVolume(double volume) {
        MainThreadChecker.assertMethodOnMainThread("setVolume");
        player.setVolume(volume);
    }

    @Override
    public void stop() {
        MainThreadChecker.assertMethodOnMainThread("stop");
        // Goes through setSource(null), so it also drops queued actions and updates CMCD and
        // license selection.
        setSource(null);
    }
}
