/*
 * Builds the three-part multipart form that the file server's upload endpoint expects and sends it
 * through a Retrofit-generated FileSystemAPI. The API object is created once per controller from
 * RetrofitService's shared Retrofit instance. uploadFile suspends until the server's JSON reply
 * has been parsed into a FileSystemResponse.
 */
package eu.lanmetix.aal.networking

import eu.lanmetix.aal.networking.interfaces.FileSystemAPI
import eu.lanmetix.aal.networking.model.FileSystemResponse
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class FileSystemController {

    // --------------------------------------------------------------------------------------------
    // -------------------------------------  Properties  ----------------------------------------
    // --------------------------------------------------------------------------------------------

    private val fileSystemAPI = RetrofitService.createService(FileSystemAPI::class.java)

    // --------------------------------------------------------------------------------------------
    // --------------------------------  Public service methods  ----------------------------------
    // --------------------------------------------------------------------------------------------

    suspend fun uploadFile(filePath: String, environment: String, file: File) : FileSystemResponse {

        // The file part carries the local file's own name and is labelled with the image wildcard
        // media type, whatever the file actually contains.
        val body = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        val fileNamePart = MultipartBody.Part.createFormData("file_name", filePath)
        val envPart = MultipartBody.Part.createFormData("environment", environment)

        return fileSystemAPI.uploadFile(fileNamePart, envPart, body)
    }

}
