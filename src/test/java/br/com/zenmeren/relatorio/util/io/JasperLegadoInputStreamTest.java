/*
 * Checks that JasperLegadoInputStream strips uuid attributes, so the sample template still
 * compiles, and that it leaves every other byte unchanged.
 */
package br.com.zenmeren.relatorio.util.io;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Scanner;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.jupiter.api.Test;

class JasperLegadoInputStreamTest {

	static String ler(InputStream is) {
		try (Scanner scanner = new Scanner(is, "ISO-8859-1")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one ISO-8859-1 string.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	void jrxmlSemUuidCompila() throws Exception {
		assertFalse(ler(new JasperLegadoInputStream(getClass().getResourceAsStream("/relatorio.jrxml"))).contains("uuid"));
		try (InputStream is = new JasperLegadoInputStream(getClass().getResourceAsStream("/relatorio.jrxml"))) {
			assertNotNull(JasperCompileManager.compileReport(is));
		}
	}

	@Test
	void demaisBytesPassamComoEstao() {
		// Both quote styles, and spaces around the equals sign, are removed along with the leading
		// whitespace, while b='x', the accented byte and a bare uuid word in the text remain.
		String jrxml = "<a uuid=\"1-2\" b='x' uuid = 'y'>\u00e9 uuid</a>";
		String lido = ler(new JasperLegadoInputStream(new ByteArrayInputStream(jrxml.getBytes(ISO_8859_1))));
		assertEquals("<a b='x'>\u00e9 uuid</a>", lido);
	}
}
