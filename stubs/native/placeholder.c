/*
 * STAND-IN: an empty library built as libmbedtls.so, libqycurl.so and libmediacodec.so, the
 * engine's own dependencies, so that NativeMediaPlayer's load order reaches the engine library.
 */
