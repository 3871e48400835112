/*
 * Maps file extensions and MIME type strings to a small integer category (audio, video, image,
 * playlist, DRM, other), using one in-memory table that the init block fills once. getFileType
 * looks up the extension of a path and returns the first row with that extension. The is*MimeType
 * predicates go through findContentType, which returns the category of the first row with that
 * exact MIME string. Both lookups scan the list in insertion order and stop at the first hit, so
 * the order of the addFileType calls decides which row wins when an extension or MIME type appears
 * more than once.
 */
package com.rennerix.framework.media

import java.util.Locale

object MediaType {

    /**
     * Only the init block below fills this list. It must stay declared above init, because Kotlin
     * runs object initializers in source order, and the block would otherwise add to a list that
     * does not exist yet.
     */
    private val fileTypeList: ArrayList<MediaFileType> = ArrayList()

    /**
     * One table row. The extension is kept in upper case without the dot, which is the form
     * getFileType compares against.
     */
    class MediaFileType(val extension: String, val mimeType: String, val contentType: Int)

    /**
     * Matching is exact and case-sensitive, so "Audio/MPEG" gives TYPE_UNKNOWN and false from all
     * three predicates. Playlist, DRM and other rows also give false from each.
     */
    fun isAudioMimeType(mimeType: String) = findContentType(mimeType) == TYPE_AUDIO

    fun isVideoMimeType(mimeType: String) = findContentType(mimeType) == TYPE_VIDEO

    fun isImageMimeType(mimeType: String) = findContentType(mimeType) == TYPE_IMAGE

    private fun addFileType(extension: String, mimeType: String, contentType: Int) {
        fileTypeList.add(
            MediaFileType(extension, mimeType, contentType)
        )
    }

    /**
     * Returns the category of the first row whose MIME string equals the argument. For example,
     * "audio/x-mpegurl" is listed only as a playlist, so the answer is TYPE_PLAYLIST. An unlisted
     * string gives TYPE_UNKNOWN.
     */
    private fun findContentType(mimeType: String): Int {
        for (fileType in fileTypeList) {
            if (fileType.mimeType == mimeType) {
                return fileType.contentType
            }
        }
        return TYPE_UNKNOWN
    }

    fun getFileType(path: String): MediaFileType? {
        val dot = path.lastIndexOf('.')
        // Takes the text after the last dot anywhere in the path and upper-cases it with
        // Locale.ROOT, so the result does not depend on the device language. "song.mp3" gives
        // "MP3", while "/dir.v2/readme" gives "V2/README", which matches no row.
        val extName = if (dot < 0) null else path.substring(dot + 1).toUpperCase(Locale.ROOT)
        // A path with no dot, or with a dot at the very end as in "file.", leaves nothing to
        // compare, so null is returned.
        if (extName.isNullOrEmpty()) {
            return null
        }
        // The first match wins: "clip.mpg" returns the video/mpeg row, not the later video/mp2p
        // row with the same extension.
        for (type in fileTypeList) {
            if (extName == type.extension) {
                return type
            }
        }
        return null
    }

    /**
     * 99 lies outside the 1 to 6 range of the real categories, so it never equals one of them.
     */
    private const val TYPE_UNKNOWN = 99

    private const val TYPE_AUDIO = 1

    private const val TYPE_VIDEO = 2

    private const val TYPE_IMAGE = 3

    private const val TYPE_PLAYLIST = 4

    private const val TYPE_DRM = 5

    private const val TYPE_OTHER = 6

    // --- Audio ----------------------------------------
    init {
        addFileType("MP3", "audio/mpeg", TYPE_AUDIO)
        addFileType("MPGA", "audio/mpeg", TYPE_AUDIO)
        addFileType("M4A", "audio/mp4", TYPE_AUDIO)
        addFileType("WAV", "audio/x-wav", TYPE_AUDIO)
        addFileType("AMR", "audio/amr", TYPE_AUDIO)
        addFileType("AWB", "audio/amr-wb", TYPE_AUDIO)
        addFileType("WMA", "audio/x-ms-wma", TYPE_AUDIO)
        addFileType("OGG", "audio/ogg", TYPE_AUDIO)
        // getFileType never reaches this second OGG row, but findContentType still uses it to
        // classify "application/ogg" as audio.
        addFileType("OGG", "application/ogg", TYPE_AUDIO)
        addFileType("OGA", "application/ogg", TYPE_AUDIO)
        addFileType("AAC", "audio/aac", TYPE_AUDIO)
        addFileType("AAC", "audio/aac-adts", TYPE_AUDIO)
        addFileType("MKA", "audio/x-matroska", TYPE_AUDIO)
        addFileType("MID", "audio/midi", TYPE_AUDIO)
        addFileType("MIDI", "audio/midi", TYPE_AUDIO)
        addFileType("XMF", "audio/midi", TYPE_AUDIO)
        addFileType("RTTTL", "audio/midi", TYPE_AUDIO)
        addFileType("SMF", "audio/sp-midi", TYPE_AUDIO)
        addFileType("IMY", "audio/imelody", TYPE_AUDIO)
        addFileType("RTX", "audio/midi", TYPE_AUDIO)
        addFileType("OTA", "audio/midi", TYPE_AUDIO)
        addFileType("MXMF", "audio/midi", TYPE_AUDIO)
        addFileType("FLAC", "audio/flac", TYPE_AUDIO)

        // --- Video ----------------------------------------
        addFileType("MPEG", "video/mpeg", TYPE_VIDEO)
        addFileType("MPG", "video/mpeg", TYPE_VIDEO)
        addFileType("MP4", "video/mp4", TYPE_VIDEO)
        addFileType("M4V", "video/mp4", TYPE_VIDEO)
        addFileType("3GP", "video/3gpp", TYPE_VIDEO)
        addFileType("3GPP", "video/3gpp", TYPE_VIDEO)
        addFileType("3G2", "video/3gpp2", TYPE_VIDEO)
        addFileType("3GPP2", "video/3gpp2", TYPE_VIDEO)
        addFileType("MKV", "video/x-matroska", TYPE_VIDEO)
        addFileType("FLV", "video/x-flv", TYPE_VIDEO)
        addFileType("WEBM", "video/webm", TYPE_VIDEO)
        addFileType("TS", "video/mp2ts", TYPE_VIDEO)
        addFileType("AVI", "video/avi", TYPE_VIDEO)
        addFileType("WMV", "video/x-ms-wmv", TYPE_VIDEO)
        addFileType("ASF", "video/x-ms-asf", TYPE_VIDEO)
        // These rows repeat the MPG and MPEG extensions, so only MIME lookups ever reach them.
        addFileType("MPG", "video/mp2p", TYPE_VIDEO)
        addFileType("MPEG", "video/mp2p", TYPE_VIDEO)
        addFileType("MOV", "video/quicktime", TYPE_VIDEO)
        addFileType("MTS", "video/mp2t", TYPE_VIDEO)

        // --- Image ----------------------------------------
        addFileType("JPG", "image/jpeg", TYPE_IMAGE)
        addFileType("JPEG", "image/jpeg", TYPE_IMAGE)
        addFileType("GIF", "image/gif", TYPE_IMAGE)
        addFileType("PNG", "image/png", TYPE_IMAGE)
        addFileType("BMP", "image/x-ms-bmp", TYPE_IMAGE)
        addFileType("TIFF", "image/tiff", TYPE_IMAGE)
        addFileType("WBMP", "image/vnd.wap.wbmp", TYPE_IMAGE)
        addFileType("WEBP", "image/webp", TYPE_IMAGE)
        addFileType("HEIC", "image/heif", TYPE_IMAGE)

        // --- Playlist ----------------------------------------
        addFileType("M3U", "audio/x-mpegurl", TYPE_PLAYLIST)
        addFileType("M3U", "application/x-mpegurl", TYPE_PLAYLIST)
        addFileType("PLS", "audio/x-scpls", TYPE_PLAYLIST)
        addFileType("WPL", "application/vnd.ms-wpl", TYPE_PLAYLIST)
        addFileType("M3U8", "application/vnd.apple.mpegurl", TYPE_PLAYLIST)
        addFileType("M3U8", "audio/mpegurl", TYPE_PLAYLIST)
        addFileType("M3U8", "audio/x-mpegurl", TYPE_PLAYLIST)

        // --- FL(.fl) ----------------------------------------
        addFileType("FL", "application/x-android-drm-fl", TYPE_DRM)

        // --- Other types ------------------------------------
        addFileType("TXT", "text/plain", TYPE_OTHER)
        addFileType("HTM", "text/html", TYPE_OTHER)
        addFileType("HTML", "text/html", TYPE_OTHER)
        addFileType("PDF", "application/pdf", TYPE_OTHER)
        addFileType("DOC", "application/msword", TYPE_OTHER)
        addFileType("XLS", "application/vnd.ms-excel", TYPE_OTHER)
        addFileType("PPT", "application/mspowerpoint", TYPE_OTHER)
        addFileType("ZIP", "application/zip", TYPE_OTHER)
    }
}
