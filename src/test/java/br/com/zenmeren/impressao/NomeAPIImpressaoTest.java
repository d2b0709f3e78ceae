/*
 * Checks that each printing API constant of NomeAPIImpressao renders its fixed display label
 * through toString.
 */
package br.com.zenmeren.impressao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NomeAPIImpressaoTest {

	@Test
	void rotulosDasApis() {
		assertEquals("Java Default", NomeAPIImpressao.JAVA_DEFAULT.toString());
		assertEquals("Java Custom", NomeAPIImpressao.JAVA_CUSTOM.toString());
		assertEquals("PDFBox", NomeAPIImpressao.PDFBOX.toString());
	}
}
