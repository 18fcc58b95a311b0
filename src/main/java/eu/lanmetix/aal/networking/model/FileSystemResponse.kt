/*
 * Holds the server's JSON reply to an upload; every top-level field is nullable, so a missing key
 * gives null, and data carries the stored file's id.
 */
package eu.lanmetix.aal.networking.model

import com.google.gson.annotations.SerializedName

data class FileSystemResponse(
    @SerializedName("timestamp") val timestamp: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("path") val path: String?,
    @SerializedName("data") val data: Data?
) {
    data class Data(
        @SerializedName("file_id") val file_id: String
    )
}
