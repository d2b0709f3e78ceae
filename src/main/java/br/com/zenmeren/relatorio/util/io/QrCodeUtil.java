package br.com.zenmeren.relatorio.util.io;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utilitario para gerar <b><i>QR CODE</i></b>.
 */
public final class QrCodeUtil {

	private static final Logger LOG = Logger.getLogger(QrCodeUtil.class);
	private static final int ALTURA_QRCODE = 600;
	private static final int LARGURA_QRCODE = 600;

	// Constructor privado para NAO permitir instanciar a classe utilitaria
	private QrCodeUtil() {

	}

	/**
	 * Gera InputStream do QR Code.
	 * 
	 * @param conteudo
	 *            Conteudo que sera transformado em QR Code.
	 * @param width
	 *            Largura do QR Code.
	 * @param height
	 *            Altura do QR Code.
	 * @return - InputStream contendo o QR Code.
	 */
	public static InputStream gerarQrCodeInputStream(String conteudo, int width, int height) {

		// Null, empty or whitespace-only content skips encoding, and the caller receives null.
		if (StringUtils.isNotBlank(conteudo)) {

			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// Margin 0 drops ZXing's default quiet zone, so the modules touch the image edge.
			hints.put(EncodeHintType.MARGIN, 0); // Sem margens no QR Code

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {

				// If the requested size is smaller than the symbol needs, ZXing returns a larger
				// matrix. Negative sizes throw IllegalArgumentException, which is not caught here.
				BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(new QRCodeWriter()
                        .encode(conteudo, BarcodeFormat.QR_CODE, width, height, hints));

				ImageIO.write(bufferedImage, "PNG", baos);

				return new ByteArrayInputStream(baos.toByteArray());

			} catch (IOException | WriterException e) {
				// Failures are only logged, so callers must handle a null result.
				LOG.error("Falha ao gerar QR CODE.", e);
			}
		}

		return null;
	}

	/**
	 * QR Code de altura e largura de 600 pixels.
	 *
	 * @param conteudo
	 *            Conteudo que sera transformado em QR Code.
	 * @return - QR CODE em formato de ARRAY DE BYTES.
	 */
	public static byte[] gerarQrCodeByteArray(String conteudo) {
		// Both constants are 600, so the image is always 600 by 600 pixels.
		return gerarQrCodeByteArray(conteudo, LARGURA_QRCODE, ALTURA_QRCODE);
	}

	/**
	 * Gera QR Code.
	 *
	 * @param conteudo
	 *            Conteudo que sera transformado em QR Code.
	 * @param width
	 *	largura
	 * @param height
	 *	altura
	 * @return - QR CODE em formato de ARRAY DE BYTES.
	 */
	public static byte[] gerarQrCodeByteArray(String conteudo, int width, int height) {
		// Blank input returns an empty array here rather than null.
		if (StringUtils.isNotBlank(conteudo)) {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.MARGIN, 0); // Sem margens no QR Code

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(new QRCodeWriter()
                        .encode(conteudo, BarcodeFormat.QR_CODE, width, height, hints));

				ImageIO.write(bufferedImage, "PNG", baos);

				return baos.toByteArray();

			} catch (IOException | WriterException e) {
				// Encoding or write failures also produce the empty array.
				LOG.error("Falha ao gerar QR CODE.", e);
			}
		}

		return new byte[] { };
	}
}
