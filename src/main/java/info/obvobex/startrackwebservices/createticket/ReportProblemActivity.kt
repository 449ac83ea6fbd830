package info.obvobex.startrackwebservices.createticket

import android.content.Context
import android.net.Uri

import info.obvobex.startrackwebservices.util.EncodingTools

/**
 * Encodes the image at this URI, passing the URI as its string form.
 */
fun Uri.encode(context: Context) = EncodingTools.getEncodedBitmap(
        context,
        toString()
)
