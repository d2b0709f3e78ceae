/*
 * Turns JasperReports templates plus data into exported documents, held in memory as byte arrays
 * (PDF, XLS, XLSX, CSV, RTF) or, in one case, written to a file on disk. Most formats have a
 * method that goes from a report file, parameters and data source through gerarJasperPrint to a
 * filled JasperPrint, and a method that exports an existing JasperPrint. gerarJasperPrint loads
 * the template through garantirCompatibilidade, which picks between recompiling a .jrxml and
 * reading a compiled report, based on the JasperReports version found at runtime. Fill and export
 * failures in the byte-array methods are logged and become an empty JasperPrint, a shorter list or
 * a zero-length array instead of an exception.
 */
package br.com.zenmeren.relatorio;

import br.com.zenmeren.relatorio.util.io.JasperLegadoInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

import org.apache.log4j.Logger;

public class RRelatorioJasper {

	private static final Logger LOG = Logger.getLogger(RRelatorioJasper.class);

	// CHECKSTYLE:OFF
	public static byte[] geraRelatorioPDF(File arquivoJasper, Map<String, Object> parameters, List listaBean) {
		return geraRelatorioPDF(gerarJasperPrint(arquivoJasper, parameters, listaBean));
	}

	// CHECKSTYLE:OFF
	public static byte[] geraRelatorioPDF(JasperPrint jp) {
		try {
			return JasperExportManager.exportReportToPdf(jp);
		} catch (JRException e) {
			LOG.error("Erro ao exportar JasperPrint para PDF", e);
			// On an export failure the caller gets a zero-length array rather than an exception,
			// so checking the length is the only way to detect the failure.
			return new byte[0];
		}
	}

	// CHECKSTYLE:OFF
	public static JasperPrint gerarJasperPrint(File arquivoJasper, Map<String, Object> parameters, List listaBean) {
		// Wraps the bean list in a JRBeanCollectionDataSource, so each bean becomes one row and
		// its properties feed the report fields.
		return gerarJasperPrint(arquivoJasper, parameters, new JRBeanCollectionDataSource(listaBean));
	}

	// CHECKSTYLE:OFF
	public static JasperPrint gerarJasperPrint(File arquivoJasper, Map<String, Object> parameters, JRDataSource dataSource) {
		try {
			JasperReport report = garantirCompatibilidade(arquivoJasper);
			return JasperFillManager.fillReport(report, parameters, dataSource);
		} catch (JRException | FileNotFoundException e) {
			LOG.error("Erro ao gerar JasperPrint", e);
			// A missing file and a fill error end up in the same catch, and both yield an empty
			// JasperPrint that callers then export as usual.
			return new JasperPrint();
		}
	}
	
	public static JasperReport garantirCompatibilidade(File arquivo) throws JRException, FileNotFoundException {
		// The stream is only needed while compiling or loading, and both finish before
		// try-with-resources closes it.
		try (InputStream entrada = new FileInputStream(arquivo)) {
			// Recompiling happens only when the runtime version starts with "2." and the file ends
			// in .jrxml. For example, version "6.20.0" with "rel.jrxml" skips this branch and
			// reaches carregarJasperReport, where the file is read as a serialized compiled
			// report.
			if (getJasperReportsVersion().startsWith("2.") && isExtensaoJRXml(arquivo)) {
				LOG.debug("Compatibilizando/recompilando JRXml para versao 2");
				return JasperCompileManager.compileReport(new JasperLegadoInputStream(entrada));	
			}
			return carregarJasperReport(entrada);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new JRException(e);
		}
	}

	public static String getJasperReportsVersion() {
		// The version is read from the package's implementation version, which is null when the
		// jar does not provide one.
		String versao = JasperCompileManager.class.getPackage().getImplementationVersion();
		// A null version is treated as 2.0.5, so a missing version turns on the .jrxml recompile
		// path.
		return (versao == null) ? "2.0.5" : versao;
	}

	public static boolean isExtensaoJRXml(File arquivo) {
		// The check ignores case, so "Rel.JRXML" matches, and a null file gives false.
		return arquivo != null && arquivo.getName().toLowerCase().endsWith(".jrxml");
	}

	public static JasperReport carregarJasperReport(InputStream arquivo) throws JRException {
		LOG.trace("Carregando arquivo jasper...");
		// The stream must hold a serialized JasperReport. Any other serialized object makes this
		// cast throw ClassCastException, which is not caught here.
		return (JasperReport) JRLoader.loadObject(arquivo);
	}

	// CHECKSTYLE:OFF
	public static byte[] geraRelatorioPDF(File arquivoJasper, Map<String, Object> parameters, JRDataSource dataSource) {
		return geraRelatorioPDF(gerarJasperPrint(arquivoJasper, parameters, dataSource));
	}

	public static byte[] gerarRelatorioXLS(File arquivoJasper, Map<String, Object> parameters, JRDataSource dataSource) {
		return geraRelatorioXLS(gerarJasperPrint(arquivoJasper, parameters, dataSource));
	}

	public static byte[] geraRelatorioXLS(JasperPrint jp) {
		try {
			ByteArrayOutputStream xlsReport = new ByteArrayOutputStream();
			SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
			JRXlsExporter exporterXLS = new JRXlsExporter();

			exporterXLS.setExporterInput(new SimpleExporterInput(jp));
			exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsReport));

			// Exports all pages onto one sheet, forces a white background and drops empty rows
			// between cells. The same settings are repeated in the other spreadsheet exporters.
			configuration.setOnePagePerSheet(Boolean.FALSE);
			configuration.setWhitePageBackground(Boolean.TRUE);
			configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);

			exporterXLS.setConfiguration(configuration);
			exporterXLS.exportReport();

			byte[] bytes = xlsReport.toByteArray();
			xlsReport.close();
			LOG.debug("XLS gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrint para XLS", e);
			return new byte[0];
		}
	}

	public static byte[] gerarRelatorioXLS(File arquivoJasper, Map<String, Object> parameters, List<JRDataSource> dataSource) {
		// Putting the list before the map selects the List<JRDataSource> overload of
		// gerarJasperPrint instead of the raw-List bean overload.
		return geraRelatorioXLS(gerarJasperPrint(arquivoJasper, dataSource, parameters));
	}

	public static byte[] geraRelatorioXLS(List<JasperPrint> jps) {
		try {
			ByteArrayOutputStream xlsReport = new ByteArrayOutputStream();
			SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
			JRXlsExporter exporterXLS = new JRXlsExporter();

			// SimpleExporterInput.getInstance feeds every print into the same workbook, in list
			// order.
			exporterXLS.setExporterInput(SimpleExporterInput.getInstance(jps));
			exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsReport));

			configuration.setOnePagePerSheet(Boolean.FALSE);
			configuration.setWhitePageBackground(Boolean.TRUE);
			configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);

			exporterXLS.setConfiguration(configuration);
			exporterXLS.exportReport();

			byte[] bytes = xlsReport.toByteArray();
			xlsReport.close();
			LOG.debug("XLS gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrints para XLS", e);
			return new byte[0];
		}
	}

	public static List<JasperPrint> gerarJasperPrint(File arquivoJasper, List<JRDataSource> dataSources, Map<String, Object> parameters) {
		List<JasperPrint> prints = new ArrayList<>();
		try {
			// The template is loaded again for each data source, so under a 2.x runtime a .jrxml
			// is recompiled once per source.
			for (JRDataSource jrds : dataSources) {
				JasperReport report = garantirCompatibilidade(arquivoJasper);
				prints.add(JasperFillManager.fillReport(report, parameters, jrds));
			}
		} catch (JRException | FileNotFoundException e) {
			// The first failure ends the loop, but prints filled before it are kept. For example,
			// 3 sources with a failure on the second return a list of 1.
			LOG.error("Erro ao gerar lista de JasperPrints", e);
		}
		return prints;
	}

	public static byte[] gerarRelatorioXLSX(File arquivoJasper, Map<String, Object> parameters, JRDataSource dataSource) {
		return geraRelatorioXLSX(gerarJasperPrint(arquivoJasper, parameters, dataSource));
	}

	public static byte[] geraRelatorioXLSX(JasperPrint jp) {
		try {
			ByteArrayOutputStream xlsxReport = new ByteArrayOutputStream();
			SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
			JRXlsxExporter exporterXLSX = new JRXlsxExporter();

			exporterXLSX.setExporterInput(new SimpleExporterInput(jp));
			exporterXLSX.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsxReport));

			configuration.setOnePagePerSheet(Boolean.FALSE);
			configuration.setWhitePageBackground(Boolean.TRUE);
			configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);

			exporterXLSX.setConfiguration(configuration);
			exporterXLSX.exportReport();

			byte[] bytes = xlsxReport.toByteArray();
			xlsxReport.close();
			LOG.debug("XLSX gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrint para XLSX", e);
			return new byte[0];
		}
	}

	public static byte[] gerarRelatorioXLSX(File arquivoJasper, Map<String, Object> parameters, List<JRDataSource> dataSource) {
		// Like the XLS variant, the argument order selects the overload that fills one JasperPrint
		// per data source.
		return geraRelatorioXLSX(gerarJasperPrint(arquivoJasper, dataSource, parameters));
	}

	public static byte[] geraRelatorioXLSX(List<JasperPrint> jps) {
		try {
			ByteArrayOutputStream xlsxReport = new ByteArrayOutputStream();
			JRXlsxExporter exporterXLSX = new JRXlsxExporter();
			SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();

			exporterXLSX.setExporterInput(SimpleExporterInput.getInstance(jps));
			exporterXLSX.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsxReport));

			configuration.setOnePagePerSheet(Boolean.FALSE);
			configuration.setWhitePageBackground(Boolean.TRUE);
			configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);

			exporterXLSX.setConfiguration(configuration);
			exporterXLSX.exportReport();

			byte[] bytes = xlsxReport.toByteArray();
			xlsxReport.close();
			LOG.debug("XLSX gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrints para XLSX", e);
			return new byte[0];
		}
	}

	public static byte[] gerarRelatorioCSV(File arquivoJasper, Map<String, Object> parameters, JRDataSource dataSource) {
		return geraRelatorioCSV(gerarJasperPrint(arquivoJasper, parameters, dataSource));
	}

	public static byte[] geraRelatorioCSV(JasperPrint jp) {
		try {
			ByteArrayOutputStream csvReport = new ByteArrayOutputStream();
			JRCsvExporter exporterCSV = new JRCsvExporter();

			// Uses the older setParameter exporter API, with ";" as the field separator instead of
			// the default comma.
			exporterCSV.setParameter(JRExporterParameter.JASPER_PRINT, jp);
			exporterCSV.setParameter(JRExporterParameter.OUTPUT_STREAM, csvReport);
			exporterCSV.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ";");
			exporterCSV.exportReport();

			byte[] bytes = csvReport.toByteArray();
			csvReport.close();
			LOG.debug("CSV gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrint para CSV", e);
			return new byte[0];
		}
	}

	// CHECKSTYLE:ON
	public static byte[] geraRelatorioRTF(File arquivoJasper, Map<String, Object> parameters, List listaBean) {
		return geraRelatorioRTF(gerarJasperPrint(arquivoJasper, parameters, listaBean));
	}

	public static byte[] geraRelatorioRTF(JasperPrint jp) {
		try {
			ByteArrayOutputStream rtfReport = new ByteArrayOutputStream();
			JRRtfExporter exporter = new JRRtfExporter();

			// Sets UTF-8 as the character encoding for the RTF output.
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, rtfReport);
			exporter.exportReport();

			byte[] bytes = rtfReport.toByteArray();
			rtfReport.close();
			LOG.debug("RTF gerado com sucesso!");
			return bytes;

		} catch (JRException | IOException e) {
			LOG.error("Erro ao exportar JasperPrint para RTF", e);
			return new byte[0];
		}
	}

	public static JasperPrint gerarJasperPrint(InputStream isJasper, Map<String, Object> parameters, List listaBean) {
		LOG.debug("Criando relatorio");
		try {
			// The stream must already hold a compiled report, because this path skips
			// garantirCompatibilidade and never recompiles a .jrxml.
			return JasperFillManager.fillReport(isJasper, parameters, new JRBeanCollectionDataSource(listaBean));
		} catch (JRException e) {
			LOG.error("Erro ao gerar JasperPrint", e);
			return new JasperPrint();
		}
	}

	public static byte[] geraRelatorioPDFCompactado(JasperPrint jp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JRPdfExporter exporter = new JRPdfExporter();

		exporter.setExporterInput(new SimpleExporterInput(jp));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(baos));

		SimplePdfExporterConfiguration config = new SimplePdfExporterConfiguration();
		// Turns on compression of the PDF content streams, giving smaller files.
		config.setCompressed(true);
		exporter.setConfiguration(config);

		try {
			exporter.exportReport();
			return baos.toByteArray();
		} catch (JRException e) {
			LOG.error("Erro ao exportar JasperPrint para PDF", e);
			return new byte[0];
		}
	}

	/**
	 * Unlike the in-memory exporters, this method lets JRException propagate to the caller.
	 */
	public static File gerarRelatorioPDFEmDisco(List<JasperPrint> jasperPrints, String fileName) throws JRException {
		JRPdfExporter exporter = new JRPdfExporter();

		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, fileName);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
		// Batch-mode bookmarks add a PDF bookmark for each JasperPrint in the list, so a reader
		// can jump to each report.
		exporter.setParameter(JRPdfExporterParameter.IS_CREATING_BATCH_MODE_BOOKMARKS, Boolean.TRUE);
		exporter.exportReport();

		// The returned File is built from the same path the exporter wrote to, and its existence
		// is not checked.
		return new File(fileName);
	}

	public static boolean isExtensaoJasper(File arquivo) {
		// The check ignores case and looks for compiled templates, and a null file gives false.
		return arquivo != null && arquivo.getName().toLowerCase().endsWith(".jasper");
	}

}
