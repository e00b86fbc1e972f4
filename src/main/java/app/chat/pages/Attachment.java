/*
 * Models one chat attachment and moves it between an in-memory form and JSON. One constructor
 * builds it from a freshly picked image: it shrinks oversized bitmaps, compresses them to JPEG
 * bytes, records the pixel size and then recycles the bitmap. The other constructor rebuilds it
 * from JSON written by toJson, with matching keys. The content-type predicates choose the display
 * icon while parsing, and they drive getEmoji. loadBitmap later rebuilds a displayable bitmap from
 * the stored thumbnail or the local path.
 */
package app.chat.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obbera.dsi.orangemobile.R;
import app.utils.ImageLoader;
import app.utils.SdkLog;
import app.image.ImageCompressor;
import app.image.ImageData;

public class Attachment {

    public String previewUrl;
    public String dataUrl;
    public String fileName;
    public String contentType;
    public String uuid;
    public long length;
    public int[] imageSize;
    public String localPath;
    public boolean synced;

    public byte[] thumbnail;
    public byte[] data;
    public ImageData.ImageFormat kind;
    public int icon;

    /**
     * After construction the bitmap held by imageData has been recycled, so callers must not draw
     * or reuse it.
     */
    public Attachment(ImageData imageData, String localPath) {
        this.contentType = imageData.mimeType();
        this.uuid = UUID.randomUUID().toString();
        this.previewUrl = "";
        this.fileName = "";
        this.dataUrl = "";
        this.kind = imageData.format;
        this.icon = R.drawable.unknown_icon;

        // A GIF keeps its raw bytes for both data and thumbnail, so the animation survives. Any
        // other image is shrunk first and then compressed twice at JPEG quality 70, giving two
        // equal but separate arrays.
        if (imageData.isGif()) {
            this.data = imageData.bytes;
            this.thumbnail = imageData.bytes;
        } else {
            // The result is written back into imageData because scale recycles the source bitmap
            // when it makes a new one, and later steps read imageData.bitmap.
            imageData.bitmap = shrinkIfTooLarge(imageData.bitmap);
            this.data = ImageCompressor.compressToBytes(imageData.bitmap, Bitmap.CompressFormat.JPEG, 70);
            this.thumbnail = ImageCompressor.compressToBytes(imageData.bitmap, Bitmap.CompressFormat.JPEG, 70);
        }

        this.localPath = localPath.contains("file:") ? localPath.replace("file:", "") : localPath;
        // On the GIF path no bitmap may exist yet, so one is decoded from the raw bytes only to
        // measure width and height.
        if (imageData.bitmap == null) {
            imageData.bitmap = ImageLoader.decodeBytes(imageData.bytes);
        }
        this.imageSize = new int[2];
        this.imageSize[0] = imageData.bitmap.getWidth();
        this.imageSize[1] = imageData.bitmap.getHeight();

        // Recycled here because the compressed bytes and the size already hold everything needed
        // from the bitmap.
        imageData.bitmap.recycle();
        this.synced = false;
    }

    public Attachment(JSONObject json) {
        fromJson(json);
    }

    /**
     * Fits the bitmap so its longer side equals maxSide and keeps the aspect ratio. For example,
     * 4000x3000 gives a ratio of 1.333 and a result of 1920x1440, and 3000x4000 gives 1440x1920. A
     * square image (ratio 1) takes the else branch and becomes maxSide x maxSide.
     */
    private Bitmap scale(Bitmap srcBitmap, int maxSide) {
        int dstX, dstY;
        int srcX = srcBitmap.getWidth();
        int srcY = srcBitmap.getHeight();
        float ratio = (float) srcX / srcY;
        if (ratio > 1) {
            dstX = maxSide;
            dstY = (int) (maxSide / ratio);
        } else {
            dstX = (int) (maxSide * ratio);
            dstY = maxSide;
        }
        Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, dstX, dstY, true);
        if (dstBitmap != srcBitmap) {
            // Release the source bitmap
            srcBitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * Parsing stops at the first key that throws JSONException. Fields set before that point are
     * kept, and later ones keep their previous values.
     */
    private void fromJson(JSONObject json) {
        try {
            if (json.has("uuid")) {
                this.uuid = json.getString("uuid");
            }
            if (json.has("contentType")) {
                this.contentType = json.getString("contentType");
            }
            if (json.has("previewURL") && !json.isNull("previewURL")) {
                this.previewUrl = json.getString("previewURL");
            } else {
                this.previewUrl = null;
            }
            if (json.has("filename")) {
                this.fileName = json.getString("filename");
            } else {
                this.fileName = "";
            }
            // Depends on contentType having been read just above, because every predicate calls
            // methods on it. The order of the checks sets precedence, and any type that matches
            // none gets the unknown icon.
            if (isPdf()) {
                this.icon = R.drawable.pdf_icon;
            } else if (this.isVideo()) {
                this.icon = R.drawable.mp4_icon;
            } else if (isDocument() || isText()) {
                this.icon = R.drawable.docx_icon;
            } else if (isAudio()) {
                this.icon = R.drawable.mp3_icon;
            } else if (isSpreadsheet()) {
                this.icon = R.drawable.xls_icon;
            } else if (isPresentation()) {
                this.icon = R.drawable.ppt_icon;
            } else {
                this.icon = R.drawable.unknown_icon;
            }
            if (json.has("dataURL")) {
                this.dataUrl = json.getString("dataURL");
            } else {
                this.dataUrl = "";
            }

            if (json.has("length")) {
                this.length = json.getLong("length");
            }
            if (json.has("imageSize")) {
                JSONArray imageSizeArray = json.getJSONArray("imageSize");
                if (imageSize == null) {
                    imageSize = new int[2];
                }
                // If both entries are JSON null the size becomes 0x0. If only one is null, getInt
                // throws, and localPath, data, thumbnail and synced are then never read.
                if (imageSizeArray.get(0) == null && imageSizeArray.get(1) == null) {
                    this.imageSize[0] = 0;
                    this.imageSize[1] = 0;
                } else {
                    if (imageSizeArray.isNull(0) && imageSizeArray.isNull(1)) {
                        this.imageSize[0] = 0;
                        this.imageSize[1] = 0;
                    } else {
                        this.imageSize[0] = imageSizeArray.getInt(0);
                        this.imageSize[1] = imageSizeArray.getInt(1);
                    }
                }
            }
            if (json.has("localImagePath")) {
                this.localPath = json.getString("localImagePath");
            } else {
                this.localPath = "";
            }
            if (json.has("data")) {
                // data and thumbnail are stored as Base64 text, the same encoding toJson writes.
                this.data = Base64.decode(json.getString("data"), Base64.DEFAULT);
            }
            if (json.has("thumbnail")) {
                this.thumbnail = Base64.decode(json.getString("thumbnail"), Base64.DEFAULT);
            }
            if (json.has("syncedWithServer")) {
                this.synced = json.getBoolean("syncedWithServer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The limit is a pixel count, not a side length: 2500x1500 = 3,750,000 is over 3,686,400 and
     * becomes 1920x1152, while 3000x1000 = 3,000,000 is left unscaled.
     */
    private Bitmap shrinkIfTooLarge(Bitmap bitmap) {
        int maxSize = 1920 * 1920;
        if (bitmap.getHeight() * bitmap.getWidth() > maxSize) {
            SdkLog.debug("Attachment Size too high " + bitmap.getHeight() * bitmap.getWidth() + " => Reducing it to " + maxSize);
            bitmap = scale(bitmap, 1920);
        }
        return bitmap;
    }

    /**
     * Needs a non-null localPath that is non-empty, or is empty with a thumbnail present. The
     * stored thumbnail wins over the path. A content: URI is decoded through the Context, and any
     * other path is read as a file and downscaled like new attachments. It returns null when the
     * path is missing, or when the URI file is not found.
     */
    public Bitmap loadBitmap(Context ctx) {
        if (localPath != null && (!localPath.isEmpty() || (localPath.isEmpty() && this.thumbnail != null))) {
            if (this.thumbnail != null) {
                return BitmapFactory.decodeByteArray(this.thumbnail, 0, this.thumbnail.length);
            } else if (this.localPath.startsWith("content:")) {
                try {
                    return ImageLoader.decodeUri(ctx, Uri.parse(localPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Bitmap thumb = ImageLoader.decodeFile(this.localPath);
                if (thumb != null) {
                    if (thumb.getHeight() * thumb.getWidth() > 1920 * 1920) {
                        thumb = scale(thumb, 1920);
                    }
                }
                return thumb;
            }
        }
        return null;
    }

    /**
     * Picks one of four fixed strings. Audio is checked before video, video before image, and the
     * last string is the fallback.
     */
    public String getEmoji(){
        if(isAudio()) return "\uD83C\uDFB5";
        if(isVideo()) return "\uD83D\uDCF9";
        if(isImage()) return "\uD83D\uDCF7";
        return "\uD83D\uDCC4";
    }

    /**
     * Unlike the constructor this uses JPEG quality 100. The passed bitmap may be recycled if it
     * had to be scaled.
     */
    public void setThumbnail(Bitmap thumbnail) {
        thumbnail = shrinkIfTooLarge(thumbnail);
        this.thumbnail = ImageCompressor.compressToBytes(thumbnail, Bitmap.CompressFormat.JPEG, 100);
    }

    public boolean isAudio() {
        return this.contentType.equals("audio/x-aac") || this.contentType.equals("audio/mpeg");
    }

    public boolean isDocument() {
        return this.contentType.equals("application/msword")
                || this.contentType.equals("application/vnd.ms-word.document.macroEnabled.12")
                || this.contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || this.contentType.equals("application/vnd.ms-word.template.macroEnabled.12")
                || this.contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template")
                || this.contentType.equals("application/x-iwork-pages")
                || this.contentType.equals("application/vnd.oasis.opendocument.text")
                || this.contentType.equals("application/vnd.oasis.opendocument.text-template");
    }

    public boolean isGif() {
        return this.contentType.equals("image/gif");
    }

    /**
     * Requires imageSize to be set. A square image counts as not landscape.
     */
    public boolean isLandscape() {
        return this.imageSize[0] > this.imageSize[1];
    }

    public boolean isImage() {
        // Matches by substring, so any content type containing image/ counts, GIF included.
        return this.contentType.contains("image/");
    }

    public boolean isPdf() {
        return this.contentType.equals("application/pdf");
    }

    public boolean isPresentation() {
        return this.contentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || this.contentType.equals("application/powerpoint")
                || this.contentType.equals("application/x-iwork-keynote");
    }

    public boolean isSpreadsheet() {
        // The contains check accepts every content type that carries that spreadsheetml prefix,
        // whatever its suffix.
        return this.contentType.equals("application/excel")
                || this.contentType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml")
                || this.contentType.equals("application/vnd.ms-excel.template.macroEnabled.12");
    }

    public boolean isText() {
        return this.contentType.equals("text/plain")
                || this.contentType.equals("text/comma-separated-values");
    }

    public boolean isVideo() {
        return this.contentType.equals("video/mp4")
                || this.contentType.equals("video/x-flv")
                || this.contentType.equals("video/x-m4v")
                || this.contentType.equals("video/x-matroska")
                || this.contentType.equals("video/quicktime")
                || this.contentType.equals("video/mpeg")
                || this.contentType.equals("audio/x-ms-wmv");
    }

    /**
     * Writes the same keys fromJson reads, plus icon. fromJson ignores icon and derives it again
     * from contentType. imageSize, data and thumbnail are written only when non-null, and data and
     * thumbnail are Base64 encoded.
     */
    public JSONObject toJson() {
        JSONObject attachmentObject = new JSONObject();
        try {
            attachmentObject.put("uuid", this.uuid);
            attachmentObject.put("contentType", this.contentType);
            attachmentObject.put("previewURL", this.previewUrl);
            attachmentObject.put("filename", this.fileName);
            attachmentObject.put("icon", this.icon);
            attachmentObject.put("dataURL", this.dataUrl);
            attachmentObject.put("length", this.length);
            if (imageSize != null) {
                JSONArray imageArray = new JSONArray();
                imageArray.put(this.imageSize[0]);
                imageArray.put(this.imageSize[1]);
                attachmentObject.put("imageSize", imageArray);
            }
            attachmentObject.put("localImagePath", this.localPath);
            if (data != null)
                attachmentObject.put("data", Base64.encodeToString(data, Base64.DEFAULT));
            if (thumbnail != null)
                attachmentObject.put("thumbnail", Base64.encodeToString(thumbnail, Base64.DEFAULT));
            attachmentObject.put("syncedWithServer", synced);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return attachmentObject;
    }

    /**
     * Carries only the identifier, for places that need to reference the attachment without its
     * payload.
     */
    public JSONObject toUuidJson() {
        JSONObject uuidObject = new JSONObject();
        try {
            uuidObject.put("uuid", this.uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uuidObject;
    }
}
