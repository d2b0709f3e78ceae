package br.com.zenmeren.relatorio.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * InputStream de um <b><i>JRXml</i></b> legivel pelo JasperReports 2.x: os atributos
 * <i>uuid</i> gravados pelos editores mais novos, que a gramatica da versao 2 nao conhece, sao
 * retirados, e os demais bytes passam como estao.
 */
public class JasperLegadoInputStream extends InputStream {

	private static final Pattern ATRIBUTO_UUID = Pattern.compile("\\s+uuid\\s*=\\s*(\"[^\"]*\"|'[^']*')");

	private final InputStream origem;
	private InputStream compatibilizado;

	/**
	 * @param origem
	 *            InputStream do JRXml original, lido somente na primeira leitura.
	 */
	public JasperLegadoInputStream(InputStream origem) {
		this.origem = origem;
	}

	@Override
	public int read() throws IOException {
		if (compatibilizado == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int lidos; (lidos = origem.read(buffer)) != -1;) {
				baos.write(buffer, 0, lidos);
			}
			// ISO-8859-1 mapeia cada byte a um caractere, entao qualquer codificacao passa intacta.
			String jrxml = new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
			compatibilizado = new ByteArrayInputStream(ATRIBUTO_UUID.matcher(jrxml).replaceAll("")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		return compatibilizado.read();
	}

	@Override
	public void close() throws IOException {
		origem.close();
	}
}
