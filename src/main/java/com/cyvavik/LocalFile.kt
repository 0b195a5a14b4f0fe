/*
 * Describes one copied file: its path, display name, MIME type and byte size.
 */
package com.cyvavik

data class LocalFile(val path: String, val name: String, val mimeType: String, val size: Long)
