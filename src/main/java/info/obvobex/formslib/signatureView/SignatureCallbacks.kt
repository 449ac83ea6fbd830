/*
 * Two hooks a drawing view calls as each signature stroke begins and ends.
 */
package info.obvobex.formslib.signatureView

/**
 * Told when the user starts and ends drawing a signature, so the host can stop paging meanwhile.
 */
interface SignatureCallbacks {
    fun onSignatureStarted()
    fun onSignatureFinished()
}
