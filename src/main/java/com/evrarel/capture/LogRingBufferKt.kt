@file:JvmName("LogRingBufferKt")

package com.evrarel.capture

/** The single shared process-wide log buffer. */
val sharedLogBuffer: LogRingBuffer = LogRingBuffer(100)
