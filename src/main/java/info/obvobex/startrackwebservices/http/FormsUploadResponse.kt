package info.obvobex.startrackwebservices.http

import info.obvobex.formslib.models.PictureResponse

/**
 * Response from the server to a submitted report.
 */
class FormsUploadResponse(
        /**
         * Whether the attempt to submit the report was successful.
         */
        val success: Boolean,
        /**
         * Message from the server explaining the success or failure when relevant.
         */
        val errorMsg: String?,
        /**
         * {@link PictureResponse} locators returned by the server, if any.
         */
        val pictureResponseLocators: List<PictureResponse>?)
