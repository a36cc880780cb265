// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider is not served): the
// URIs, columns and calls this app uses, handed on to the platform's android.media.tv.TvContract.
// Where the system has no TV input service (as under Robolectric), a browsable request goes to
// the TV provider, whose stand-in reviews it as the system would.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TvContractCompat {
    private TvContractCompat() {}

    public static Uri buildChannelUri(long channelId) { return TvContract.buildChannelUri(channelId); }
    public static Uri buildPreviewProgramUri(long previewProgramId) { return TvContract.buildPreviewProgramUri(previewProgramId); }
    public static Uri buildWatchNextProgramUri(long watchNextProgramId) { return TvContract.buildWatchNextProgramUri(watchNextProgramId); }

    public static void requestChannelBrowsable(Context context, long channelId) {
        if (context.getSystemService(Context.TV_INPUT_SERVICE) != null) {
            TvContract.requestChannelBrowsable(context, channelId);
        } else {
            // With no TV input service, the platform's TvContract.requestChannelBrowsable does
            // nothing. This stub instead hands the id to the provider's call method.
            context.getContentResolver().call(TvContract.Channels.CONTENT_URI, "requestChannelBrowsable", String.valueOf(channelId), null);
        }
    }

    public static final class Channels implements BaseColumns {
        private Channels() {}
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String COLUMN_TYPE = TvContract.Channels.COLUMN_TYPE;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
        public static final String COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME;
    }

    public static final class PreviewPrograms implements BaseColumns {
        private PreviewPrograms() {}
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID;
    }

    public static final class WatchNextPrograms implements BaseColumns {
        private WatchNextPrograms() {}
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    }
}
