/*
 * Encodes text as a QR bit matrix with ZXing, renders it and returns it as a Base64 PNG data URL.
 * The plain variant uses medium error correction. The logo variant uses high correction and draws
 * the code onto an RGB canvas with a scaled logo in the centre. Encoding and PNG writing failures
 * both surface as KKGeneralException.
 */
package org.prirovel.kriptakey.keycloak.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * Makes QR codes as PNG data URLs ("data:image/png;base64,...").
 */
public class QRGenerator {
    public static final Integer DEFAULT_SIZE = 300;

    /* The logo covers at most a fifth of the code's width, which high error correction recovers */
    private static final Integer LOGO_SCALE = 5;

    public static String generateBase64PNG(String content, Integer width, Integer height) throws KKGeneralException {
        return toDataUrl(MatrixToImageWriter.toBufferedImage(encode(content, width, height, ErrorCorrectionLevel.M)));
    }

    public static String generateBase64PNGWithLogo(String content, Integer size, BufferedImage logo) throws KKGeneralException {
        BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(encode(content, size, size, ErrorCorrectionLevel.H));
        BufferedImage combined = new BufferedImage(qrImage.getWidth(), qrImage.getHeight(), BufferedImage.TYPE_INT_RGB);

        // If the code renders 300 pixels wide, the logo is 60 wide. A 200x100 logo then becomes
        // 60x30, keeping its aspect ratio, drawn at (120, 135).
        int logoWidth = qrImage.getWidth() / LOGO_SCALE;
        // Multiplying before dividing keeps integer precision; a logo of zero width would divide
        // by zero.
        int logoHeight = logo.getHeight() * logoWidth / logo.getWidth();
        Graphics2D graphics = combined.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The code is drawn first so that the logo covers its centre.
        graphics.drawImage(qrImage, 0, 0, null);
        graphics.drawImage(logo, (qrImage.getWidth() - logoWidth) / 2, (qrImage.getHeight() - logoHeight) / 2, logoWidth, logoHeight, null);
        // Releases the graphics context before the image is encoded.
        graphics.dispose();
        return toDataUrl(combined);
    }

    private static BitMatrix encode(String content, Integer width, Integer height, ErrorCorrectionLevel errorCorrection) throws KKGeneralException {
        try {
            // A margin of 1 leaves a one-module quiet zone, and UTF-8 lets non-ASCII content
            // encode.
            return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                    Map.of(EncodeHintType.ERROR_CORRECTION, errorCorrection, EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        } catch (WriterException | IllegalArgumentException e) {
            // ZXing also throws IllegalArgumentException for input such as empty content or a
            // negative size, so that case is wrapped as well.
            throw new KKGeneralException("Failed to encode QR code", e);
        }
    }

    private static String toDataUrl(BufferedImage image) throws KKGeneralException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", png);
        } catch (IOException e) {
            throw new KKGeneralException("Failed to write QR code image", e);
        }
        // The basic Base64 encoder adds no line breaks, so the result works directly as an image
        // source.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
