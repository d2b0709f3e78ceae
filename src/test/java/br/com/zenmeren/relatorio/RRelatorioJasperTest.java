/*
 * Exercises RRelatorioJasper end to end against one report template, compiled once into a
 * temporary folder. Each test fills the template with a TITULO parameter and one-row bean lists or
 * bean data sources, then checks the exported bytes as text: CSV cells, PDF markers, XLS and XLSX
 * contents, and the RTF header. Other tests check one print per data source in input order, an
 * empty result for a missing template, release of the template file after filling, and
 * case-insensitive extension checks.
 */
package br.com.zenmeren.relatorio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RRelatorioJasperTest {

	@TempDir
	static Path pasta;
	static File jasper;

	@BeforeAll
	static void compilarModelo() throws Exception {
		jasper = pasta.resolve("relatorio.jasper").toFile();
		// The source template comes from the test classpath root and is compiled to the .jasper
		// file that all tests read.
		String jrxml = new File(RRelatorioJasperTest.class.getResource("/relatorio.jrxml").toURI()).getPath();
		JasperCompileManager.compileReportToFile(jrxml, jasper.getPath());
	}

	/**
	 * Public static with public getters so the bean data source can read each row's nome and valor
	 * as JavaBean properties.
	 */
	public static class Item {
		private final String nome;
		private final Integer valor;

		Item(String nome, Integer valor) {
			this.nome = nome;
			this.valor = valor;
		}

		public String getNome() {
			return nome;
		}

		public Integer getValor() {
			return valor;
		}
	}

	static Map<String, Object> parametros() {
		Map<String, Object> parametros = new HashMap<>();
		parametros.put("TITULO", "Vendas do mes");
		return parametros;
	}

	static List<Item> itens(String nome, int valor) {
		return Collections.singletonList(new Item(nome, valor));
	}

	static JRDataSource fonte(String nome, int valor) {
		return new JRBeanCollectionDataSource(itens(nome, valor));
	}

	/**
	 * Decodes the CSV export as UTF-8; the tests expect cells separated by semicolons, as in
	 * "Ana;10".
	 */
	static String csv(JasperPrint jp) {
		return new String(RRelatorioJasper.geraRelatorioCSV(jp), UTF_8);
	}

	/**
	 * Counts occurrences of a literal marker by splitting on it; limit -1 keeps trailing empty
	 * pieces, so "a/Xb/X" split on "/X" gives three pieces and a count of 2, where the default
	 * limit would drop the last piece and give 1. The markers passed here contain no regex
	 * metacharacters.
	 */
	static int contar(byte[] bytes, String trecho) {
		return new String(bytes, ISO_8859_1).split(trecho, -1).length - 1;
	}

	@Test
	void preencheModeloComBeansDataSourceEStream() throws Exception {
		// The same data goes through the File overload, the InputStream overload and the data
		// source CSV path, and all three must give one page with the title and the row.
		JasperPrint porBeans = RRelatorioJasper.gerarJasperPrint(jasper, parametros(), itens("Ana", 10));
		JasperPrint porStream;
		try (InputStream is = new FileInputStream(jasper)) {
			porStream = RRelatorioJasper.gerarJasperPrint(is, parametros(), itens("Ana", 10));
		}
		String porDataSource = new String(RRelatorioJasper.gerarRelatorioCSV(jasper, parametros(), fonte("Ana", 10)), UTF_8);
		assertEquals(1, porBeans.getPages().size());
		assertEquals(1, porStream.getPages().size());
		for (String texto : Arrays.asList(csv(porBeans), csv(porStream), porDataSource)) {
			assertTrue(texto.contains("Vendas do mes"), texto);
			assertTrue(texto.contains("Ana;10"), texto);
		}
	}

	@Test
	void pdfCompactadoTemMaisStreamsComprimidos() {
		byte[] pdf = RRelatorioJasper.geraRelatorioPDF(jasper, parametros(), itens("Ana", 10));
		byte[] compactado = RRelatorioJasper.geraRelatorioPDFCompactado(RRelatorioJasper.gerarJasperPrint(jasper, parametros(), itens("Ana", 10)));
		assertTrue(new String(pdf, ISO_8859_1).startsWith("%PDF"));
		assertTrue(new String(compactado, ISO_8859_1).startsWith("%PDF"));
		// From the same data, the compressed export must use Flate compression on more streams
		// than the plain one.
		assertTrue(contar(compactado, "/FlateDecode") > contar(pdf, "/FlateDecode"));
	}

	@Test
	void pdfEmDiscoJuntaImpressoesComMarcadores() throws Exception {
		List<JasperPrint> impressoes = Arrays.asList(RRelatorioJasper.gerarJasperPrint(jasper, parametros(), itens("Ana", 10)),
				RRelatorioJasper.gerarJasperPrint(jasper, parametros(), itens("Bia", 20)));
		String nome = pasta.resolve("lote.pdf").toString();
		// Two prints are merged into one file at the given path; an /Outlines entry shows that the
		// PDF carries bookmarks.
		File arquivo = RRelatorioJasper.gerarRelatorioPDFEmDisco(impressoes, nome);
		assertEquals(nome, arquivo.getPath());
		byte[] pdf = Files.readAllBytes(arquivo.toPath());
		assertTrue(new String(pdf, ISO_8859_1).startsWith("%PDF"));
		assertTrue(contar(pdf, "/Outlines") > 0);
	}

	@Test
	void xlsEXlsxTrazemOsValoresDeCadaFonte() throws Exception {
		String xls = textoXls(RRelatorioJasper.gerarRelatorioXLS(jasper, parametros(), fonte("Ana", 10)));
		// The list overloads take one data source per entry, so their output must also hold the
		// second source's row.
		String xlsLista = textoXls(RRelatorioJasper.gerarRelatorioXLS(jasper, parametros(), Arrays.asList(fonte("Ana", 10), fonte("Bia", 20))));
		String xlsx = textoXlsx(RRelatorioJasper.gerarRelatorioXLSX(jasper, parametros(), fonte("Ana", 10)));
		String xlsxLista = textoXlsx(RRelatorioJasper.gerarRelatorioXLSX(jasper, parametros(), Arrays.asList(fonte("Ana", 10), fonte("Bia", 20))));
		for (String texto : Arrays.asList(xls, xlsLista, xlsx, xlsxLista)) {
			assertTrue(texto.contains("Vendas do mes"), texto);
			assertTrue(texto.contains("Ana"), texto);
		}
		assertTrue(xlsLista.contains("Bia"), xlsLista);
		assertTrue(xlsxLista.contains("Bia"), xlsxLista);
	}

	static String textoXls(byte[] xls) throws Exception {
		try (HSSFWorkbook planilha = new HSSFWorkbook(new ByteArrayInputStream(xls)); ExcelExtractor extrator = new ExcelExtractor(planilha)) {
			return extrator.getText();
		}
	}

	static String textoXlsx(byte[] xlsx) throws Exception {
		StringBuilder texto = new StringBuilder();
		// An XLSX is a zip of XML parts, so joining every entry as text is enough to find the cell
		// strings.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
			byte[] buffer = new byte[8192];
			while (zip.getNextEntry() != null) {
				for (int lidos; (lidos = zip.read(buffer)) != -1;) {
					texto.append(new String(buffer, 0, lidos, UTF_8));
				}
			}
		}
		return texto.toString();
	}

	@Test
	void rtfEmUtf8TrazOsCampos() {
		String rtf = new String(RRelatorioJasper.geraRelatorioRTF(jasper, parametros(), itens("Ana", 10)), UTF_8);
		assertTrue(rtf.startsWith("{\\rtf"), rtf);
		assertTrue(rtf.contains("Ana"), rtf);
	}

	@Test
	void umaImpressaoPorFonteNaOrdem() {
		// This overload takes the data sources before the parameters and returns one print per
		// source, in input order.
		List<JasperPrint> impressoes = RRelatorioJasper.gerarJasperPrint(jasper, Arrays.asList(fonte("Ana", 10), fonte("Bia", 20)), parametros());
		assertEquals(2, impressoes.size());
		assertTrue(csv(impressoes.get(0)).contains("Ana;10"));
		assertTrue(csv(impressoes.get(1)).contains("Bia;20"));
	}

	@Test
	void modeloInexistenteDaImpressaoVazia() {
		File inexistente = pasta.resolve("nao-existe.jasper").toFile();
		// A missing template gives a print with no pages and an empty list, not an exception.
		assertTrue(RRelatorioJasper.gerarJasperPrint(inexistente, parametros(), itens("Ana", 10)).getPages().isEmpty());
		assertTrue(RRelatorioJasper.gerarJasperPrint(inexistente, Arrays.asList(fonte("Ana", 10)), parametros()).isEmpty());
	}

	@Test
	void geracaoFechaOModelo() throws Exception {
		RRelatorioJasper.gerarJasperPrint(jasper, parametros(), itens("Ana", 10));
		// On Linux each entry in /proc/self/fd links to a file this process holds open, so none
		// may resolve to the template after filling.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalFile().equals(jasper.getCanonicalFile()));
		}
	}

	@Test
	void extensoesIgnoramCaixaEAceitamNulo() {
		assertTrue(RRelatorioJasper.isExtensaoJRXml(new File("Relatorio.JRXML")));
		assertFalse(RRelatorioJasper.isExtensaoJRXml(new File("relatorio.jasper")));
		// A null file gives false rather than an exception.
		assertFalse(RRelatorioJasper.isExtensaoJRXml(null));
		assertTrue(RRelatorioJasper.isExtensaoJasper(new File("Relatorio.Jasper")));
		assertFalse(RRelatorioJasper.isExtensaoJasper(new File("relatorio.jrxml")));
		assertFalse(RRelatorioJasper.isExtensaoJasper(null));
	}
}
