/*
 * Solves the inverse geodesic problem. computeDistanceAndBearing converts the degree inputs to
 * reduced latitudes and repeatedly refines the longitude difference lambda, stopping when it
 * settles or after 20 passes. It then applies the series terms A, B and deltaSigma to get the
 * ellipsoid distance, and takes both end azimuths from the last lambda. Each call fills a new
 * LocationBearingDistance and shares no state with other calls.
 */
package info.obvobex.locationrepository

/**
 * Computes distance and bearings between two points (inverse geodesic problem)
 * using Vincenty's formulae on the WGS-84 ellipsoid.
 */
object LocationUtils {
    /**
     * Class to store result of location calculation
     */
    class LocationBearingDistance {
        /**
         * The four coordinates are stored in radians, not the degrees passed in.
         */
        var lat1 = 0.0
        var lng1 = 0.0
        var lat2 = 0.0
        var lng2 = 0.0
        /**
         * Distance is in meters, narrowed to Float; the two bearings below are in degrees, in
         * -180..180 from atan2.
         */
        var distance = 0f
        var initialBearing = 0f
        var finalBearing = 0f
    }

    fun computeDistanceAndBearing(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): LocationBearingDistance {
        val a = 6378137.0
        val b = 6356752.3142
        val f = 1 / 298.257223563 // WGS-84 ellipsoid
        // L is the longitude difference in radians and is not wrapped, so inputs of 179 and -179
        // give a span of -358 degrees.
        val L = lon2 * (Math.PI / 180) - lon1 * (Math.PI / 180)
        // U1 and U2 are the reduced latitudes, the latitudes scaled by (1 - f) through the
        // tangent.
        val U1 = Math.atan((1 - f) * Math.tan(lat1 * (Math.PI / 180)))
        val U2 = Math.atan((1 - f) * Math.tan(lat2 * (Math.PI / 180)))
        val sinU1 = Math.sin(U1)
        val cosU1 = Math.cos(U1)
        val sinU2 = Math.sin(U2)
        val cosU2 = Math.cos(U2)
        var A: Double
        var C: Double
        var lambda = L
        var lambdaP: Double
        // The loop caps at 20 passes. If it never converges, the last lambda is used as is and no
        // error is raised.
        var iterLimit = 20
        var cosSqAlpha: Double
        var sinSigma: Double
        var cos2SigmaM: Double
        var cosSigma: Double
        var sigma: Double
        var sinLambda: Double
        var cosLambda: Double
        var B: Double
        var sinAlpha: Double
        do {
            sinLambda = Math.sin(lambda)
            cosLambda = Math.cos(lambda)
            sinSigma = Math.sqrt(
                (cosU2 * sinLambda) * (cosU2 * sinLambda) +
                        (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) *
                        (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
            )
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
            sigma = Math.atan2(sinSigma, cosSigma)
            // Coincident points give sinSigma 0, so sinAlpha is forced to 0 to avoid dividing by
            // zero.
            sinAlpha = if(sinSigma == 0.0) 0.0 else cosU1 * cosU2 * sinLambda / sinSigma
            cosSqAlpha = 1 - sinAlpha * sinAlpha
            // A path along the equator has cosSqAlpha 0, so cos2SigmaM is set to 0 rather than
            // divided by zero.
            cos2SigmaM = if(cosSqAlpha == 0.0) 0.0 else cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha
            C = f / 16.0 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha))
            lambdaP = lambda
            lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))
        } while (!(Math.abs((lambda - lambdaP) / lambda) < 1e-12) && --iterLimit > 0)
        // uSq scales cos²alpha by the second eccentricity squared, (a² − b²)/b².
        val uSq = cosSqAlpha * (a * a - b * b) / (b * b)
        A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
        B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
        val deltaSigma =
            B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                    (B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM))))
        // The distance is the semi-minor axis times A times the corrected arc sigma − deltaSigma.
        val distance = (b * A * (sigma - deltaSigma)).toFloat()

        // This is fwd azimuth
        val fwdAz = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
        // This is final azimuth
        val revAz = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)
        val result = LocationBearingDistance()
        result.distance = distance
        // Radians to degrees
        result.initialBearing = fwdAz.toFloat() * 57.29578f
        result.finalBearing = revAz.toFloat() * 57.29578f
        result.lat1 = lat1 * (Math.PI / 180.0)
        result.lat2 = lat2 * (Math.PI / 180.0)
        result.lng1 = lon1 * (Math.PI / 180.0)
        result.lng2 = lon2 * (Math.PI / 180.0)
        return result
    }
}
