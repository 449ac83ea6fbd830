package info.obvobex.formslib.models.ids

/**
 * An identity read from the machine readable zone of an ID card; id is the document number.
 */
abstract class OcrID(val id: String) : FormPair
