/*
 * Reads image dimensions and byte sizes through the content resolver, decodes a downsampled copy
 * of an image, scales it to fit a bounding box, and writes it as a JPEG into the public pictures
 * directory. resizeImageOnDisk drives the chain: decodeSampledImage reads the bounds first, picks
 * an integer sample size and decodes again; resize then applies a uniform matrix scale, and
 * writeJpeg stores the result under a name derived from the source URI. ImageMetadata carries
 * width, height, URI, MIME type and byte size between these steps.
 */
package com.meltelio.android.onavoid.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.common.base.Objects;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.net.MediaType;
import com.meltelio.android.common.utils.FileUtils;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class ImageUtils {

    public static class ImageDimensions {
        public final int width;
        public final int height;

        public ImageDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class ImageMetadata {
        public final int width, height;
        public final long fileSizeInBytes;
        public final Uri uri;
        public final String type;

        public ImageMetadata(int width, int height, Uri uri, String type, long fileSizeInBytes) {
            this.width = width;
            this.height = height;
            this.uri = uri;
            this.type = type;
            this.fileSizeInBytes = fileSizeInBytes;
        }

        /**
         * Opens the URI twice, once to decode bounds for width and height and once through an
         * asset file descriptor for the byte length.
         */
        public static ImageMetadata createFromUriAndType(Context context, Uri uri, String type)
                throws IOException {
            ImageDimensions dim = getImageDimensions(context, uri);
            long sizeInBytes = getImageSizeFromUri(context, uri);
            return new ImageMetadata(
                    dim.width,
                    dim.height,
                    uri,
                    type,
                    sizeInBytes);
        }

        /**
         * Takes the dimensions from the in-memory bitmap and the size from disk, so the file must
         * already be written, because File.length returns 0 for a file that does not exist.
         */
        public static ImageMetadata createFromBitmapAndFileAndType(
                Bitmap bitmap, File file, String type) {
            return new ImageMetadata(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    Uri.fromFile(file),
                    type,
                    file.length());
        }
    }

    private final static LogInterface log = Logger.NORMAL_LOG;

    /**
     * Uses the smaller of the two axis ratios so the whole image fits inside maxWidth by maxHeight
     * and keeps its aspect ratio. For example, 1000x666 into 800x600 gives min(0.8, 0.9) = 0.8, or
     * about 800x533. The factor can exceed 1, which enlarges small inputs.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        int origWidth = image.getWidth();
        int origHeight = image.getHeight();
        float scaleFactor = Math.min(
                ((float) maxWidth) / origWidth,
                ((float) maxHeight) / origHeight);
        Matrix scale = new Matrix();
        scale.postScale(scaleFactor, scaleFactor);
        return Bitmap.createBitmap(image, 0, 0, origWidth, origHeight, scale, false);
    }

    private static Bitmap resizeFromMetadata(Context context, ImageMetadata inputMetadata,
            int targetWidth, int targetHeight) throws IOException {
        // Sampling first keeps the decoded bitmap close to the target size, so the exact matrix
        // scale works on far fewer pixels.
        Bitmap sampledInput = decodeSampledImage(
                context, inputMetadata.uri, targetWidth, targetHeight);
        try {
            return resize(sampledInput, targetWidth, targetHeight);
        } finally {
            // The sampled bitmap is released in finally whether or not resizing threw.
            sampledInput.recycle();
        }
    }

    private static void writeJpeg(Bitmap bitmap, File outputFile) throws IOException {
        OutputStream outputStream = new FileOutputStream(outputFile);
        try {
            // Quality 80 on the 0 to 100 JPEG scale; the stream is closed in finally even if
            // compression throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } finally {
            outputStream.close();
        }
    }

    public static ImageMetadata resizeImageOnDisk(Context context, ImageMetadata metadata,
            int targetWidth, int targetHeight)
            throws IOException {
        Bitmap result = resizeFromMetadata(context, metadata, targetWidth, targetHeight);
        try {
            // The same source name always maps to the same target file, and FileOutputStream
            // truncates an existing file, so resizing the same image again overwrites the earlier
            // output.
            File target = getFileForResizedImage(context, metadata.uri);
            Files.createParentDirs(target);
            writeJpeg(result, target);
            // The metadata is built before the finally block recycles the bitmap, because it reads
            // the bitmap's width and height.
            return ImageMetadata.createFromBitmapAndFileAndType(
                    result, target, MediaType.JPEG.toString());
        } finally {
            result.recycle();
        }
    }

    private static Bitmap decodeImageUri(Context context, Uri imageUri, BitmapFactory.Options opts)
            throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, opts);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }

    public static ImageDimensions getImageDimensions(Context context, Uri imageUri)
            throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and allocates
        // no pixels, so the return value is ignored.
        opts.inJustDecodeBounds = true;
        decodeImageUri(context, imageUri, opts);
        return new ImageDimensions(opts.outWidth, opts.outHeight);
    }

    private static int sampleSizeForImage(
            int originalWidth,
            int originalHeight,
            int targetWidth,
            int targetHeight) {
        // Float division is truncated to int, so 3000x2000 to 800x600 gives 3.75 → 3 and 3.33 → 3
        // for a result of 3. Math.max with 1 keeps the sample size at least 1 when the image is
        // already smaller than the target.
        int widthMaxSampleSize = (int)((float)originalWidth / targetWidth);
        int heightMaxSampleSize = (int)((float)originalHeight / targetHeight);
        int result = Math.max(1, Math.max(widthMaxSampleSize, heightMaxSampleSize));
        log.dfmt("originalWidth=%s, originalHeight=%s, targetWidth=%s, targetHeight=%s, result=%s",
                originalWidth, originalHeight, targetWidth, targetHeight, result);
        return result;
    }

    public static Bitmap decodeSampledImage(Context context, Uri imageUri,
            int maxWidth, int maxHeight)
            throws IOException {
        log.dfmt("uri=%s, maxWidth=%s, maxHeight=%s", imageUri, maxWidth, maxHeight);
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds are read in a separate pass because decoding consumes the stream, so
        // decodeImageUri opens the URI a second time for the pixels.
        ImageDimensions dim = getImageDimensions(context, imageUri);
        opts.inSampleSize = sampleSizeForImage(dim.width, dim.height, maxWidth, maxHeight);
        opts.inDither = false;
        // With inScaled false there is no density scaling, so inSampleSize is the only size
        // reduction. ARGB_8888 uses four bytes per pixel.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap result = decodeImageUri(context, imageUri, opts);
        log.dfmt("uri=%s, options=%s, result_dim=%sx%s",
                imageUri, opts, result.getWidth(), result.getHeight());
        return result;
    }

    private static String timeBasedSuffix() {
        Calendar cal = Calendar.getInstance();
        String timeStr = Long.toString(cal.getTimeInMillis());
        // Keeps the last six digits of the current epoch milliseconds, so a value ending in 123456
        // gives "123456". Names therefore repeat every 1,000,000 ms, about 16.7 minutes.
        return timeStr.substring(Math.max(0, timeStr.length() - 6));
    }

    private static String getImageName(Context context, Uri uri) {
        // Only the file and content schemes yield a name: file takes the last path segment and
        // content queries the TITLE column. Any other scheme gives null.
        if (uri.getScheme().equals("file")) {
            return uri.getLastPathSegment();
        } else if (uri.getScheme().equals("content")) {
            return getImageNameFromContentResolver(context, uri);
        } else {
            return null;
        }
    }

    private static String getImageNameFromContentResolver(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[] { MediaStore.Images.ImageColumns.TITLE },
                null,  // selection
                null,  // selectionArgs
                null); // sortOrder
        try {
            // A null cursor or one with no rows gives null. The cursor is closed in finally on
            // every path, including an exception from getColumnIndexOrThrow.
            if ((cursor != null) && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
                return cursor.getString(columnIndex);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static File getFileForResizedImage(Context context, Uri uri) {
        // timeBasedSuffix is computed on every call but used only when no name can be found from
        // the URI.
        final String ORIGINAL_FILENAME =
                Objects.firstNonNull(getOriginalFilename(context, uri), timeBasedSuffix());
        final String NEW_FILENAME = FileUtils.removeExtension(ORIGINAL_FILENAME) + "_optimized.jpg";

        final File targetDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // save the file to the public pictures directory
        return new File(targetDirectory, NEW_FILENAME);
    }

    private static String getOriginalFilename(Context context, Uri uri) {
        String result = getImageName(context, uri);
        // Falls back to the URI's last path segment when the scheme gives no name. The result can
        // still be null, which getFileForResizedImage covers with a time-based suffix.
        if (result == null) {
            String lastPath = uri.getLastPathSegment();
            if (lastPath != null) {
                result = lastPath;
            }
        }
        return result;
    }

    private static long getImageSizeFromUri(Context context, Uri imageUri)
            throws IOException {
        ContentResolver cr = context.getContentResolver();
        // Opened read-only just to learn the length, then closed in finally; getLength may report
        // AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider does not know the size.
        AssetFileDescriptor afd = cr.openAssetFileDescriptor(imageUri, "r");
        try {
            return afd.getLength();
        } finally {
            afd.close();
        }
    }

    /**
     * The square root of the pixel-count ratio gives a factor for each axis: 4,000,000 pixels to a
     * 1,000,000 target gives sqrt(0.25) = 0.5 for width and height. Dividing by zero pixels in
     * double arithmetic gives Infinity instead of throwing.
     */
    public static double calcAxisFactor(int numPixels, int targetNumPixels) {
        return Math.sqrt(((double)targetNumPixels) / numPixels);
    }

}
