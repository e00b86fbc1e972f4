/*
 * Re-encodes images through Bitmap.compress at a chosen format and quality, either updating an
 * ImageData in place or returning only the encoded bytes.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    public static ImageData compress(ImageData data, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = data.bitmap;

        // The bitmap is replaced by a decode of the re-encoded bytes, so it carries the quality
        // loss; for a GIF the bytes field keeps the original data, so bytes and bitmap can then
        // differ.
        bitmap.compress(format, quality, stream);
        byte[] bytes = stream.toByteArray();
        if (!data.isGif()) {
            data.bytes = stream.toByteArray();
        }
        data.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return data;
    }

    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);

        return stream.toByteArray();
    }
}
