/*
 * Generates QR code PNGs through QrCodeUtil and reads them back with ZXing to check both size and
 * content, and checks that blank or null content gives no image.
 */
package br.com.zenmeren.relatorio.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class QrCodeUtilTest {

	static void conferir(InputStream png, int largura, int altura) throws Exception {
		BufferedImage imagem = ImageIO.read(png);
		assertEquals(largura, imagem.getWidth());
		assertEquals(altura, imagem.getHeight());
		// HybridBinarizer turns the image luminance into black and white modules, and QRCodeReader
		// must recover the exact encoded URL.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(imagem)));
		assertEquals("https://zenmeren.com.br", new QRCodeReader().decode(bitmap).getText());
	}

	@Test
	void geraPngQueVoltaAoConteudo() throws Exception {
		// Without explicit dimensions the image is 600 by 600; width and height are honoured
		// separately, as in 250 by 300.
		conferir(new ByteArrayInputStream(QrCodeUtil.gerarQrCodeByteArray("https://zenmeren.com.br")), 600, 600);
		conferir(new ByteArrayInputStream(QrCodeUtil.gerarQrCodeByteArray("https://zenmeren.com.br", 250, 300)), 250, 300);
		conferir(QrCodeUtil.gerarQrCodeInputStream("https://zenmeren.com.br", 300, 300), 300, 300);
	}

	@Test
	void conteudoEmBrancoNaoGeraQrCode() {
		// A single space counts as blank: the byte array form returns an empty array and the
		// stream form returns null.
		assertEquals(0, QrCodeUtil.gerarQrCodeByteArray(" ").length);
		assertEquals(0, QrCodeUtil.gerarQrCodeByteArray(null).length);
		assertNull(QrCodeUtil.gerarQrCodeInputStream("", 300, 300));
	}
}
