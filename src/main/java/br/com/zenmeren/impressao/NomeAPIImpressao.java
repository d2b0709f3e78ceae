/*
 * Maps each printing API option to the display label that toString returns.
 */
package br.com.zenmeren.impressao;

public enum NomeAPIImpressao {
	JAVA_DEFAULT, JAVA_CUSTOM, PDFBOX;

	public String toString() {
		switch (this) {
		case PDFBOX:
			return "PDFBox";
		case JAVA_CUSTOM:
			return "Java Custom";
		default:
			return "Java Default";
		}
	}

}
