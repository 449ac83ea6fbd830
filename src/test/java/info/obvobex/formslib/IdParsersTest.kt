/*
 * Checks the ID document readers against written sample texts. IdParser.parseResult picks the
 * document type from scanned text, and each type's parse reads its own format. Each test feeds one
 * sample and compares the parsed fields, with dates compared as yyyy-MM-dd text.
 */
package info.obvobex.formslib

import info.obvobex.formslib.models.ids.CRID
import info.obvobex.formslib.models.ids.DriverLicenseGT
import info.obvobex.formslib.models.ids.GTID
import info.obvobex.formslib.models.ids.SVID
import info.obvobex.formslib.utils.IdParser
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The readers of the ID documents that the scan page accepts. */
class IdParsersTest {

    /**
     * A null date fails the test with a NullPointerException instead of comparing.
     */
    private fun day(date: java.util.Date?) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date!!)

    @Test
    fun guatemalanIdIsReadFromItsMachineReadableZone() {
        val text = "REPUBLICA DE GUATEMALA\nIDGTM12345678901234S<<<<<<<\n9002151M3001012GTM<<<<<<<<\nPEREZ<JUAN<<<<<<"
        val id = IdParser.parseResult(text) as GTID
        assertEquals("1234567891234", id.id)
        assertEquals('S', id.maritalStatus)
        assertEquals("1990-02-15", day(id.birthDate))
        assertEquals('M', id.gender)
        assertEquals("2030-01-01", day(id.expirationDate))
        assertEquals("PEREZ", id.lastName)
        assertEquals("JUAN", id.firstName)
        // findCodeGT must return the code lines without the country heading.
        assertEquals("IDGTM12345678901234S<<<<<<<\n9002151M3001012GTM<<<<<<<<\nPEREZ<JUAN<<<<<", IdParser.findCodeGT(text))
    }

    @Test
    fun salvadoranIdGetsItsPaddedNumberAndFullName() {
        val id = IdParser.parseResult("IDSLV01234567<<8<<<<\n8507304F2812315SLV<<<\nLOPEZ<MARTINEZ<<ANA<SOFIA") as SVID
        assertEquals("012345678", id.id)
        assertEquals("1985-07-30", day(id.birthDate))
        assertEquals('F', id.gender)
        assertEquals("2028-12-31", day(id.expirationDate))
        assertEquals("LOPEZ MARTINEZ, ANA SOFIA", id.names)
    }

    @Test
    fun textOfNoKnownDocumentIsNotAnId() {
        assertNull(IdParser.parseResult("IDHND1234<<\n900215"))
        assertNull(IdParser.parseResult(null))
    }

    @Test
    fun costaRicanIdIsReadFromItsFixedWidthFieldsAndAShortOneIsRefused() {
        // The field widths 9, 26, 26, 30, 1, 8 and 8 add up to 108; ISO-8859-1 keeps one byte per
        // character.
        val payload = "109870654" + "MORA".padEnd(26) + "SOLIS".padEnd(26) + "LUIS ANDRES".padEnd(30) + "M" + "19880412" + "20310412"
        val id = CRID.parse(payload.toByteArray(Charsets.ISO_8859_1))!!
        assertEquals("109870654: MORA, SOLIS, LUIS ANDRES", id.shortString())
        assertEquals("1988-04-12", id.birthday)
        assertEquals("2031-04-12", id.expirationDate)
        // The first 100 bytes end just before the expiration date, and such a short payload must
        // give null.
        assertNull(CRID.parse(payload.take(100).toByteArray(Charsets.ISO_8859_1)))
    }

    @Test
    fun guatemalanLicenceKeepsTheLastElevenCharactersOfItsFirstField() {
        // Only the last 11 characters of the first field are kept, dropping the leading letters.
        assertEquals("12345678901", DriverLicenseGT.parse("LIC12345678901|C|ANA|MARIA")!!.documentNumber)
        // A first field of ten characters is refused.
        assertNull(DriverLicenseGT.parse("1234567890|C|ANA"))
        // A single 11-character field with no separators still parses.
        assertTrue(DriverLicenseGT.parse("12345678901") != null)
    }
}
