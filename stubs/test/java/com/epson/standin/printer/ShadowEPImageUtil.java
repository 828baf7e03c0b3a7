package com.epson.standin.printer;

import com.epson.mobilephone.common.util.epimage.EPImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native image library behind EPImageUtil (libepimage), for Robolectric only:
 * jpg2bmp, the one native print jobs reach; any other native throws UnsatisfiedLinkError.
 */
@Implements(value = EPImageUtil.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowEPImageUtil {

    /** Decodes the JPEG and writes it as a 24-bit BMP; quality means nothing for BMP. */
    @Implementation
    protected static int jpg2bmp(String inimage, String outimage, int quality) {
        try {
            BufferedImage jpg = ImageIO.read(new File(inimage));
            if (jpg == null) return -1;
            BufferedImage bmp = new BufferedImage(jpg.getWidth(), jpg.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            bmp.createGraphics().drawImage(jpg, 0, 0, null);
            return ImageIO.write(bmp, "bmp", new File(outimage)) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
