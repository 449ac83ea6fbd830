/*
 * Turns picture locators read from JSON and a form's answers into the list of picture uploads to
 * post, and searches a form's question tree for a gps question. A JSON array of locators is parsed
 * into PictureResponse objects and grouped by question id. mapPhotoInfoToPictureResponse then
 * keeps only picture-type answers and hands them to fillPictureResponseLocators. That method pairs
 * each answer's parsed image uri and path with the locator whose question id, repetition and, for
 * multi-photo answers, index match, producing a ComposedPictureResponse. Answers or photos with no
 * matching locator are left out, and image JSON is parsed through ImageProps with one lazily
 * created Gson kept in the companion.
 */
package info.obvobex.formslib.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.data.ComposedPictureResponse
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.PhotoQuestionInfo
import info.obvobex.formslib.models.PictureResponse
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponseItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Static util class for FormDef **/
class FormUtils {

    companion object {
        /**
         * Created on first use and then shared by fillPictureResponseLocators and
         * parseImagePropsList, so repeated calls do not build a new Gson each time.
         */
        private val gson by lazy {
            Gson()
        }

        /**
         * Parses every object of the array into a locator and groups the locators by question_id,
         * so a question with several photos or repetitions maps to several locators. A null array
         * yields an empty map. An element that is not an object, or one without a numeric id or
         * question_id, throws JSONException. Example: locators with question ids 5, 5 and 7 give
         * {5: [first, second], 7: [third]}.
         */
        @Throws(JSONException::class)
        fun mapOfPictureRespondLocators(json: JSONArray?): Map<Long, List<PictureResponse>> {
            val pictureRespondLocators = mutableListOf<PictureResponse>()

            json?.let {
                for (i in 0 until json.length()) {
                    val pictureResponseObj = parseSinglePictureResponse(json.getJSONObject(i))
                    pictureResponseObj?.let {
                        pictureRespondLocators.add(it)
                    }
                }
            }

            // groupBy keeps array order inside each list, so when two locators share a repetition
            // and index, the later find calls pick the one that came first in the array.
            return pictureRespondLocators.groupBy { it.question_id }
        }

        /**
         * id and question_id are required and throw JSONException when absent, while repetition
         * and index fall back to 0 through optInt when missing or not numeric; the result is null
         * only for a null object.
         */
        @Throws(JSONException::class)
        fun parseSinglePictureResponse(json: JSONObject?) =
            json?.let {
                PictureResponse(
                    id = json.getLong("id"),
                    question_id = json.getLong("question_id"),
                    repetition = json.optInt("repetition"),
                    index = json.optInt("index")
                )
            }

        /** Find out whether has a gps question **/
        fun hasGpsQuestion(form: FormDef): Boolean {
            // Stops at the first top-level question whose tree contains a gps question; an empty
            // question list gives false.
            form.questions.forEach {
                if (isGpsQuestion(it)) {
                    return true
                }
            }
            return false
        }

        /** recursive function checking whether is a gps question **/
        private fun isGpsQuestion(questionDef: QuestionDef): Boolean {
            // Depth-first search: a question matches by its own type, otherwise each sub-question
            // of each option is searched recursively, and the first match ends the whole search
            // through the non-local return.
            if (questionDef.type == "gps") return true
            questionDef.apply {
                // Options are walked only when getSubQuestionCount reports at least one
                // sub-question; null questionOptions or subQuestions lists are passed over by the
                // safe calls.
                if (getSubQuestionCount() > 0) {
                    questionDef.questionOptions?.forEach {
                        it.subQuestions?.forEach {
                            if (isGpsQuestion(it))
                                return true
                        }
                    }
                }
            }
            return false
        }

        /** Get all the uris from response **/
        private fun retrievePhotoInfoOfResponses(formResponse: FormResponse): MutableList<PhotoQuestionInfo> {
            // Collects one PhotoQuestionInfo per image, in answer order. Takepicture and signature
            // answers hold a single image object in response, while vehicle_damage answers hold an
            // array in photosInfo. An answer whose response is null or does not parse to
            // ImageProps adds nothing.
            val gson = Gson()
            val photosInfo = mutableListOf<PhotoQuestionInfo>()
            formResponse.responseStack.forEach {
                if (it.type == "takepicture"
                    || it.type == "signature"
                ) {
                    it.response?.let { photoQuestionResponse ->
                        ImageProps.parse(
                            gson,
                            photoQuestionResponse
                        )?.let { singleImageProps ->
                            photosInfo.add(
                                PhotoQuestionInfo(
                                    it.id,
                                    singleImageProps.uri,
                                    singleImageProps.path,
                                    type = it.type,
                                    repetition = it.repetition
                                )
                            )
                        }
                    }
                } else if (it.type == "vehicle_damage") {
                    // Every image in the vehicle_damage array becomes its own entry, all carrying
                    // the same question id and repetition.
                    photosInfo.addAll(ImageProps.parseArray(gson, it.photosInfo).map { photosInfo ->
                        PhotoQuestionInfo(it.id, photosInfo.uri, photosInfo.path, type = it.type, it.repetition)
                    })
                }
            }
            return photosInfo
        }

        /** Get all the uris from response **/
        private fun retrievePhotoInfoOfResponses(responseStack: List<QuestionResponseItem>): MutableList<PhotoQuestionInfo> {
            // Same rules as the overload above, applied to a plain answer list instead of a
            // FormResponse's responseStack.
            val gson = Gson()
            val photosInfo = mutableListOf<PhotoQuestionInfo>()
            responseStack.forEach {
                if (it.type == "takepicture"
                    || it.type == "signature"
                ) {
                    it.response?.let { photoQuestionResponse ->
                        ImageProps.parse(
                            gson,
                            photoQuestionResponse
                        )?.let { singleImageProps ->
                            photosInfo.add(
                                PhotoQuestionInfo(
                                    it.id,
                                    singleImageProps.uri,
                                    singleImageProps.path,
                                    type = it.type,
                                    repetition = it.repetition
                                )
                            )
                        }
                    }
                } else if (it.type == "vehicle_damage") {
                    photosInfo.addAll(ImageProps.parseArray(gson, it.photosInfo).map { photosInfo ->
                        PhotoQuestionInfo(it.id, photosInfo.uri, photosInfo.path, type = it.type, it.repetition)
                    })
                }
            }
            return photosInfo
        }

        /** Fill all the picture response locators to post **/
        private fun fillLocators(uriItems: List<PhotoQuestionInfo>, pictureResponses: List<PictureResponse>): List<ComposedPictureResponse> {
            // Keys locators by the pair (question_id, repetition); associateBy keeps the last
            // locator for a duplicate key, so several indexed locators of one question and
            // repetition collapse to a single one.
            val indexToPictureResponseMap = pictureResponses.associateBy { Pair(it.question_id, it.repetition) }
            // Photos with no locator for their question id and repetition are dropped. Example: a
            // photo for question 12, repetition 1 uses the locator keyed (12, 1), while a photo
            // for question 12, repetition 2 with no such locator yields nothing.
            return uriItems.mapNotNull { photoInfo ->
                indexToPictureResponseMap[Pair(photoInfo.id.toLong(), photoInfo.repetition)]?.let {
                    ComposedPictureResponse(it.id, it.question_id, photoInfo.uriStr, photoInfo.path, it.repetition)
                }
            }
        }

        /**
         * Keeps only takepicture, signature and vehicle_damage answers and passes them on with a
         * locator map of the shape built by mapOfPictureRespondLocators.
         */
        fun mapPhotoInfoToPictureResponse(
            responseStack: List<QuestionResponseItem>,
            pictureResponse:  Map<Long, List<PictureResponse>>
        ): List<ComposedPictureResponse> {
            val questionResponses = responseStack.filter {
                it.type == "takepicture" || it.type == "signature" || it.type == "vehicle_damage"
            }

            return fillPictureResponseLocators(
                questionResponses,
                pictureResponse
            )
        }

        /** Fill the picture locator needed to post **/
        fun fillPictureResponseLocators(
            uriItems: List<QuestionResponseItem>,
            pictureResponseLocatorMap: Map<Long, List<PictureResponse>>
        ): List<ComposedPictureResponse> {
            // Builds the result in one mutable list. Each answer adds at most one entry, except in
            // the multi-locator branch, which adds one entry per keyed photo. Answers with no
            // locators for their question id contribute nothing.
            return mutableListOf<ComposedPictureResponse>().apply {
                uriItems.forEach { questionResponse ->
                    val pictureResponses = pictureResponseLocatorMap[questionResponse.id.toLong()] ?: listOf()
                    if(pictureResponses.isNotEmpty()) {
                        // For vehicle_damage only the first image of photosInfo is used. It is
                        // matched to the first locator with the answer's repetition, and a null or
                        // empty photosInfo adds nothing.
                        if (questionResponse.type == "vehicle_damage") {
                            questionResponse.photosInfo?.let { photosInfo ->
                                if (photosInfo.isNotEmpty()) {
                                    parseImagePropsList(photosInfo).firstOrNull()?.let { singleImageProps ->
                                        pictureResponses.find { it.repetition == questionResponse.repetition }?.let { pictureResponse ->
                                            add(
                                                ComposedPictureResponse(
                                                    pictureResponse.id,
                                                    pictureResponse.question_id,
                                                    singleImageProps.uri,
                                                    singleImageProps.path,
                                                    pictureResponse.repetition
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            // Other picture answers read their images from responseDisplay; a null
                            // or empty display adds nothing.
                            questionResponse.responseDisplay?.let { responseDisplay ->
                                if (responseDisplay.isNotEmpty()) {
                                    // Several locators mean several photos in one answer. In that
                                    // case response holds a JSON object keyed by index strings,
                                    // and each key picks both the image at that position in
                                    // responseDisplay and the locator with that index and the
                                    // answer's repetition. Example: key "1" with repetition 0 uses
                                    // the second parsed image and the locator with index 1,
                                    // repetition 0. A key that is not an integer makes toInt throw
                                    // NumberFormatException, which is not caught here.
                                    if (pictureResponses.size > 1) {
                                        val photoInfos = parsePhotoInfoMap(gson, questionResponse.response)
                                        val imageProps = parseImagePropsList(responseDisplay)
                                        photoInfos.forEach { response ->
                                            val index = response.key.toInt()
                                            // Keys past the end of the parsed list, or with no
                                            // locator of that index and repetition, are skipped silently.
                                            imageProps.getOrNull(index)?.let { imageProp ->
                                                pictureResponses.find { it.index == index && it.repetition == questionResponse.repetition }?.let { pictureResponse ->
                                                    add(
                                                        ComposedPictureResponse(
                                                            pictureResponse.id,
                                                            pictureResponse.question_id,
                                                            imageProp.uri,
                                                            imageProp.path,
                                                            pictureResponse.repetition
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    } else {
                                        // Single locator: use the first parsed image, or the raw display value if it can't be parsed
                                        val singlePhotoLocator =
                                            pictureResponses.first()
                                        // The fallback runs only when parsing throws
                                        // JsonParseException; a parse that returns an empty list
                                        // adds nothing.
                                        try {
                                            parseImagePropsList(responseDisplay)
                                                .firstOrNull()
                                                ?.let { singleImageProps ->
                                                    add(
                                                        ComposedPictureResponse(
                                                            singlePhotoLocator.id,
                                                            singlePhotoLocator.question_id,
                                                            singleImageProps.uri,
                                                            singleImageProps.path,
                                                            singlePhotoLocator.repetition
                                                        )
                                                    )
                                                }
                                        } catch (e: JsonParseException) {
                                            e.printStackTrace()
                                            // The raw display string becomes the uri and the path
                                            // is null, still bound to the single locator's ids and
                                            // repetition.
                                            add(
                                                ComposedPictureResponse(
                                                    singlePhotoLocator.id,
                                                    singlePhotoLocator.question_id,
                                                    responseDisplay,
                                                    null,
                                                    singlePhotoLocator.repetition
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * A null string gives an empty list without touching Gson; otherwise parsing is left to
         * ImageProps.parseArray with the shared instance.
         */
        private fun parseImagePropsList(response: String?): List<ImageProps> {
            if (response == null) return listOf()
            return ImageProps.parseArray(
                gson,
                response
            )
        }

        /**
         * The anonymous TypeToken subclass keeps the generic Map<String, PhotoInfo> type at
         * runtime so Gson can build a map with String keys; the caller reads only the keys. A null
         * string gives an empty map.
         */
        private fun parsePhotoInfoMap(gson: Gson, response: String?): Map<String, PhotoInfo> {
            if (response == null) return mapOf()
            return gson.fromJson(
                response,
                object : TypeToken<Map<String, PhotoInfo>>() {}.type
            )
        }
    }
}
