package info.obvobex.startrackwebservices.settings

/**
 * A problem the user reported, sent to crash reporting with the user's comment as its message.
 */
class ProblemError(comment: String) : Exception(comment)
