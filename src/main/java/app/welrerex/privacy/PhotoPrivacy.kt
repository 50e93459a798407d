/*
 * Clears location, device, time, author and serial EXIF tags from an image file in place: TAGS is
 * built once, and strip blanks each tag and then rewrites the file.
 */
package app.welrerex.privacy

import androidx.exifinterface.media.ExifInterface

object PhotoPrivacy {

    /**
     * Every TAG_GPS_ value is gathered by reflection over the static constants.
     */
    val TAGS: List<String> =
        ExifInterface::class.java.fields
            .filter { it.name.startsWith("TAG_GPS_") }
            .map { it.get(null) as String } +
        listOf(
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT,
            ExifInterface.TAG_CAMERA_OWNER_NAME, ExifInterface.TAG_BODY_SERIAL_NUMBER,
            ExifInterface.TAG_LENS_SERIAL_NUMBER, ExifInterface.TAG_IMAGE_UNIQUE_ID,
        )

    /**
     * Any failure to open, clear or save returns false instead of throwing.
     */
    fun strip(path: String): Boolean = runCatching {
        val exif = ExifInterface(path)
        for (tag in TAGS) exif.setAttribute(tag, null)
        exif.saveAttributes()
    }.isSuccess
}
