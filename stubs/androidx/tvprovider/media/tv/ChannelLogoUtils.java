// Stand-in for androidx.tvprovider's ChannelLogoUtils (not served): a channel's logo is written
// as a PNG to the TV provider's logo URI of that channel.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelLogoUtils {
    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {}

    /** Reads the image at logoUri (content:, file:, android.resource: or http(s):) and stores it. */
    public static boolean storeChannelLogo(Context context, long channelId, Uri logoUri) {
        Bitmap logo;
        try (InputStream in = "http".equals(logoUri.getScheme()) || "https".equals(logoUri.getScheme())
                ? new java.net.URL(logoUri.toString()).openStream()
                : context.getContentResolver().openInputStream(logoUri)) {
            logo = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the logo " + logoUri, e);
            return false;
        }
        return logo != null && storeChannelLogo(context, channelId, logo);
    }

    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        Uri logoUri = TvContract.buildChannelLogoUri(channelId);
        try (OutputStream out = context.getContentResolver().openOutputStream(logoUri)) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "Failed to store the logo of channel " + channelId, e);
            return false;
        }
    }
}
