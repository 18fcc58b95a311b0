/*
 * Declares the multipart POST to the sftpupload/ path; the three parts are sent in the given
 * order, and the JSON reply becomes a FileSystemResponse.
 */
package eu.lanmetix.aal.networking.interfaces

import eu.lanmetix.aal.networking.model.FileSystemResponse
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileSystemAPI {

        @Multipart
        @POST("sftpupload/")
        suspend fun uploadFile(@Part fileName: MultipartBody.Part,
                               @Part environment: MultipartBody.Part,
                               @Part file: MultipartBody.Part): FileSystemResponse
}
