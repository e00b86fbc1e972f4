/*
 * Checks that ImageData picks its format from the leading bytes of its data, and that Attachment
 * keeps a bitmap's size when it is below the limit. Native graphics mode lets real bitmaps be
 * created and measured.
 */
package app.chat.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import app.image.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentImageTest {

    @Test
    public void theFormatIsSniffedFromTheFirstByte() {
        // Two bytes are enough here, because the expected format follows from the leading byte and
        // not from a full file signature.
        assertEquals(ImageData.ImageFormat.png, new ImageData(null, new byte[]{(byte) 0x89, 'P'}).format);
        assertEquals(ImageData.ImageFormat.gif, new ImageData(null, "GIF89a".getBytes()).format);
        assertEquals(ImageData.ImageFormat.jpeg, new ImageData(null, new byte[]{(byte) 0xFF, (byte) 0xD8}).format);
        // Unknown bytes count as JPEG only when there is a bitmap.
        assertEquals(ImageData.ImageFormat.unknown, new ImageData(null, new byte[]{1}).format);
        // Empty data gives no MIME type at all, not a default one.
        assertNull(new ImageData(null, new byte[0]).mimeType());
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Only the 2x2 bitmap differs from the unknown case above, so the bitmap alone turns the
        // answer into JPEG.
        assertEquals("image/jpeg", new ImageData(bitmap, new byte[]{1}).mimeType());
    }

    @Test
    public void aPictureUnderTheLimitKeepsItsSize() {
        // The data is null, so the size can only come from the bitmap, and 2500 by 1400 is
        // expected back unscaled.
        Attachment attachment = new Attachment(new ImageData(Bitmap.createBitmap(2500, 1400, Bitmap.Config.ARGB_8888), null), "/p.jpg");
        assertArrayEquals(new int[]{2500, 1400}, attachment.imageSize);
    }
}
