/*
 * Holds an image as a decoded Bitmap, its raw bytes, or both, together with a format guessed from
 * the first byte of the bytes. The enum and mimeType map each format to a name, a
 * Bitmap.CompressFormat and a MIME type. Each returns null for formats it has no mapping for, so
 * callers must handle null for unknown, and for gif in toCompressFormat.
 */
package app.image;

import android.graphics.Bitmap;

public class ImageData {

    public enum ImageFormat {
        png, jpeg, gif, unknown;

        public String toString() {
            switch (this) {
                case png  : return "png";
                case jpeg : return "jpeg";
                case gif  : return "gif";
            }

            // Reached only for unknown.
            return null;
        }

        public Bitmap.CompressFormat toCompressFormat() {
            switch (this) {
                case png  : return Bitmap.CompressFormat.PNG;
                case jpeg : return Bitmap.CompressFormat.JPEG;
            }

            return null;
        }
    }

    public Bitmap bitmap;
    public byte[] bytes;
    public ImageFormat format;

    public ImageData(Bitmap bitmap, byte[] bytes) {
        this.bitmap = bitmap;
        this.bytes = bytes;

        if (bytes != null) {
            this.format = detectFormat(bytes);
        }

        // When detection is skipped or fails, a present bitmap is taken to be JPEG; for example,
        // bytes starting with 0x00 plus a non-null bitmap give jpeg, and no bytes and no bitmap
        // give unknown.
        if (this.format == null || this.format == ImageFormat.unknown) {
            this.format = bitmap != null ? ImageFormat.jpeg : ImageFormat.unknown;
        }
    }

    public boolean hasImage() {
        return bitmap != null || bytes != null;
    }

    public boolean isGif() {
        return format == ImageFormat.gif;
    }

    public boolean isUnknown() {
        return format == ImageFormat.unknown;
    }

    public String mimeType() {
        switch (this.format) {
            case png  : return "image/png";
            case jpeg : return "image/jpeg";
            case gif  : return "image/gif";
        }

        return null;
    }

    // Guesses the format from the first byte of the PNG, JPEG and GIF signatures
    public static ImageFormat detectFormat(byte[] bytes) {
        // The array must be non-null; the constructor checks for null before calling.
        if (bytes.length == 0) {
            return ImageFormat.unknown;
        }

        switch (bytes[0]) {
            case (byte) 0x89: return ImageFormat.png;
            case (byte) 0xFF: return ImageFormat.jpeg;
            case (byte) 0x47: return ImageFormat.gif;
            default: return ImageFormat.unknown;
        }
    }
}
