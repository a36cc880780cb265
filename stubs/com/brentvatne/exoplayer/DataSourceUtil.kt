// Stand-in for react-native-video's DataSourceUtil (npm only): HTTP data sources over React Native's
// OkHttp client, by media3-datasource-okhttp.
package com.brentvatne.exoplayer

import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.OkHttpClientProvider

@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
object DataSourceUtil {
    @JvmStatic
    fun getDefaultHttpDataSourceFactory(
        context: ReactContext,
        bandwidthMeter: DefaultBandwidthMeter?,
        requestHeaders: Map<String, String>?,
    ): HttpDataSource.Factory {
        // Unlike react-native-video, no user agent is set when the headers lack one.
        val factory = OkHttpDataSource.Factory(OkHttpClientProvider.getOkHttpClient()).setTransferListener(bandwidthMeter)
        if (requestHeaders != null) factory.setDefaultRequestProperties(requestHeaders)
        return factory
    }
}
