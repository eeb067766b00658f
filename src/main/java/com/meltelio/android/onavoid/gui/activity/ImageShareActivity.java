package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.service.proxy.cache.AppCacheSavingsSubmitter;
import com.meltelio.android.onavoid.utils.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageShareActivity extends MeltelioBaseActivity {
    private static final LogInterface log = Logger.NORMAL_LOG;

    private final ImageShareActivity activity = this;
    private SizeFormatter sizeFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sizeFormatter = new SizeFormatter(getResources());
        // get intent and start if it's of type "send"
        Intent intent = getIntent();
        // Only ACTION_SEND intents are handled. For any other intent, no layout is loaded and the
        // activity shows nothing.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            handleShareIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the decoded preview bitmap before the base class tears the activity down. There is
        // no image view when no layout was loaded (an intent other than ACTION_SEND).
        if (getShareImageView() != null) {
            recycleImageViewBitmap(getShareImageView());
        }
        super.onDestroy();
    }

    private ImageView getShareImageView() {
        return (ImageView) findViewById(R.id.shareImgView);
    }

    /**
     * Processes and shares the image. Runs a chosen share intent with the
     * onavoless chosen intent populated with the resized image and its type
     *
     * @param width                 the new image's width
     * @param height                the new image's height
     * @param originalImageMetadata metadata of the original image
     * @throws IOException Something went wrong.
     */
    protected void processImageAndShare(int width, int height, ImageUtils.ImageMetadata originalImageMetadata) throws IOException {

        // perform image resizing and save the image to disk,
        // android's share intent transfers uri between apps, so a uri is needed
        ImageUtils.ImageMetadata resizedImageMetadata = ImageUtils.resizeImageOnDisk(
                this, originalImageMetadata, width, height);

        // get file sizes
        long savedInBytes = Math.max(originalImageMetadata.fileSizeInBytes - resizedImageMetadata.fileSizeInBytes, 0);

        log.dfmt("resized image: output=%s, byte sizes, original=%s, resized=%s, saved=%s",
                resizedImageMetadata.uri,
                originalImageMetadata.fileSizeInBytes,
                resizedImageMetadata.fileSizeInBytes,
                savedInBytes
        );

        // hide the selection list of options
        findViewById(R.id.sizesAskerView).setVisibility(View.GONE);

        // start the onavoless chooser
        Intent onavolessIntent = createOnavolessChooser("Share Optimized Image", resizedImageMetadata);
        // A null chooser means no app outside the "com.meltelio" prefix accepts the image, so the
        // user gets an error dialog instead.
        if (onavolessIntent != null) {
            startActivity(onavolessIntent);

            // savedInBytes was clamped at zero, so savings are submitted only when the resized
            // file is smaller than the original. For example, 2,000,000 → 800,000 bytes submits
            // 1,200,000.
            if (savedInBytes > 0) {
                // everything is going okay - save and
                // submit the newly gained savings data
                AppCacheSavingsSubmitter.getInstance(this)
                        .updateAppCacheSavings("com.meltelio.vapp.imagesharing", savedInBytes);
            }

            // The chooser runs as its own activity, so this one ends as soon as it is started.
            finish();
        } else {
            log.d("onavoless intess is null, no apps to share the image?");
            showDialogAndExit("Error sharing the image", "Couldn't find an app that can share the optimized image");
        }
    }

    /**
     * Drops every responder whose package starts with "com.meltelio", so the chooser never routes the
     * image back into one of those apps.
     */
    private List<ResolveInfo> respondingActivitiesExceptUs(Intent shareIntent) {
        List<ResolveInfo> allRespondingActivities = getPackageManager().queryIntentActivities(shareIntent, 0);
        List<ResolveInfo> respondingActivitiesExceptUs = Lists.newArrayList();
        for (ResolveInfo resolveInfo : allRespondingActivities) {
            if (!resolveInfo.activityInfo.packageName.startsWith("com.meltelio")) {
                respondingActivitiesExceptUs.add(resolveInfo);
            }
        }
        return respondingActivitiesExceptUs;
    }

    /**
     * Creates an onavoless share action chooser, i.e. a chooser that offers
     * every app able to share the image except meltelio's own apps.
     *
     * @param dialogTitle   title to the share action chooser dialog
     * @param imageMetadata image metadata
     * @return the onavoless intent, or null if no activities are available
     */
    public Intent createOnavolessChooser(String dialogTitle, ImageUtils.ImageMetadata imageMetadata) {

        // prepare the initial intents
        // we'll create them in the loop below
        List<Intent> targetedShareIntents;

        // prepare the original share intent
        Intent originalSharingIntent = new Intent(Intent.ACTION_SEND);
        // When the task is reset, the activity started with this intent is cleared from the task.
        originalSharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        originalSharingIntent.setType(imageMetadata.type);
        originalSharingIntent.putExtra(Intent.EXTRA_STREAM, imageMetadata.uri);

        // find the apps that respond to the share intent, except ours;
        // an intent is created for each of them below

        List<ResolveInfo> respondingActivities =
                respondingActivitiesExceptUs(originalSharingIntent);

        Intent onavolessChooser;

        // Callers must handle null here. Intent.createChooser is never called with an empty target
        // list.
        if (respondingActivities.isEmpty()) {
            log.dfmt("no activities responsd to intent=%s, not creating chooser", originalSharingIntent);
            onavolessChooser = null;
        } else {
            targetedShareIntents = new ArrayList<Intent>();
            // create the new targeted sharing intent for each app defined
            for (ResolveInfo respondingApp : respondingActivities) {
                // Each copy keeps the type, stream extra and flags, but is pinned to one package.
                // The chooser therefore lists each filtered app once.
                targetedShareIntents.add(
                        new Intent(originalSharingIntent).setPackage(respondingApp.activityInfo.packageName));
            }

            // call the system intent chooser and send all activities as
            // parameters via EXTRA_INITIAL_INTENTS

            Intent firstIntent = targetedShareIntents.remove(0);
            // The first targeted intent becomes the chooser's base, and the rest go in
            // EXTRA_INITIAL_INTENTS. For example, with 3 apps: 1 base plus 2 initial intents. No
            // unfiltered intent reaches the chooser.
            onavolessChooser = Intent.createChooser(firstIntent, dialogTitle)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[0]));
        }
        return onavolessChooser;
    }

    /**
     * Displays the image, sampled down to the screen dimensions
     *
     * @param imageFileUri uri to the image
     * @throws IOException Something went wrong.
     */
    private void displayShareImageFromUri(Uri imageFileUri) throws IOException {
        // The preview is sampled to the screen size, which bounds the bitmap's memory by the
        // display rather than by the source image.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Bitmap bmp = ImageUtils.decodeSampledImage(
                this, imageFileUri, metrics.widthPixels, metrics.heightPixels);
        // The new bitmap is decoded before the old one is recycled. If decoding throws, the
        // current preview stays intact.
        recycleImageViewBitmap(getShareImageView());
        getShareImageView().setImageBitmap(bmp);
    }

    private void recycleImageViewBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Only a BitmapDrawable's bitmap is recycled. Other drawables are left alone.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Handle image size reduction requests made by apps target at sharing images.
     * The starting point of the activity.
     * Shared data will be stored as an Uri inside the intent.
     */
    private void handleShareIntent(Intent intent) {
        // An IOException from any step, including the preview and metadata reads, ends in a dialog
        // that finishes the activity.
        try {
            // load the layout
            setContentView(R.layout.image_share_layout);

            // get the stream address, will be used later on to access the
            // image's content
            Uri imageFileUri = ((Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM));

            displayShareImageFromUri(imageFileUri);

            ImageUtils.ImageMetadata imageMetadata = ImageUtils.ImageMetadata.createFromUriAndType(
                    this, imageFileUri, intent.getType());

            // interface allowing the user to select the new image's size
            provideSelectionView(imageMetadata);
        } catch (IOException e) {
            handleErrorAndFinishActivity(e, "There was an error preparing the optimized image, please try again");
        }
    }

    private void handleErrorAndFinishActivity(Throwable throwable, String userMessage) {
        log.e(throwable);
        showDialogAndExit("Error preparing image", userMessage);
    }

    /**
     * The activity finishes only when Dismiss is pressed.
     */
    private void showDialogAndExit(String title, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // and end this activity
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Present selection view and upon a selection, process image
     * Register new selection view
     */
    private void provideSelectionView(final ImageUtils.ImageMetadata originalImageMetadata) {
        // The list is empty for images of 240x240 pixels (57,600) or fewer.
        List<SizeOption> sizeOptions = createSizeOptions(originalImageMetadata);

        // check if the image is unfit to resize
        if (sizeOptions.isEmpty()) {
            log.d("--> Image too small to compress/resize, alerting the user");
            // notify the user and finish this activity
            showDialogAndExit(getString(R.string.image_too_small), getString(R.string.image_too_small_message));
        } else {
            // show the selection view
            ((LinearLayout) findViewById(R.id.sizesAskerView)).setVisibility(View.VISIBLE);

            // An IOException only shows a toast and leaves the list open so the user can pick
            // again. An OutOfMemoryError ends the activity.
            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // The tag is the SizeOption that SizesListAdapter.getView attached to this
                        // row.
                        SizeOption sizeOption = (SizeOption) view.getTag();
                        log.dfmt("--> size chosen! (%s) width %s height %s",
                                sizeOption.description, sizeOption.width, sizeOption.height);
                        processImageAndShare(sizeOption.width, sizeOption.height, originalImageMetadata);
                    } catch (IOException e) {
                        log.e(e);
                        Toast.makeText(activity, "Error processing image", Toast.LENGTH_LONG).show();
                    } catch (OutOfMemoryError e) {
                        handleErrorAndFinishActivity(e, "There was not enough memory to optimize the image");
                    }
                }
            };

            // the list view
            ListView sizesListView = (ListView) findViewById(R.id.sizesListView);
            // add the click listener
            sizesListView.setOnItemClickListener(clickListener);
            // set the adapter
            sizesListView.setAdapter(new SizesListAdapter(this, sizeOptions));
        }
    }

    /**
     * Given an image, create the resizing options to present.
     * Notice the this might return an empty list if the image is non-resizable.
     *
     * @param imageMetadata image metadata
     * @return list of option, might be empty
     */
    private List<SizeOption> createSizeOptions(ImageUtils.ImageMetadata imageMetadata) {

        // For example, a 4000x3000 image gives 12,000,000 pixels.
        int numPixels = imageMetadata.width * imageMetadata.height;
        log.dfmt("original_dimensions=%sx%s, num_pixels=%s", imageMetadata.width, imageMetadata.height, numPixels);

        List<SizeOption> sizeOptions = Lists.newArrayList();
        for (Label label : getLabels(numPixels)) {
            log.dfmt("Adding %s with axisFactor %s", label.label, label.axisFactor);
            sizeOptions.add(getSizeOption(
                    imageMetadata.width,
                    imageMetadata.height,
                    imageMetadata.fileSizeInBytes,
                    label.axisFactor,
                    label.label));
        }

        return sizeOptions;
    }

    private Iterable<Label> getLabels(int numPixels) {
        ImmutableList<Label> labels;
        // Pixel thresholds: up to 57,600 gives no options; up to 230,400 gives Small; up to
        // 921,600 gives Small and Medium; anything larger gives three options.
        if (numPixels <= 240 * 240) {
            // not much to show...
            labels = ImmutableList.<Label>of();
        } else if (numPixels <= 480 * 480) {
            labels = ImmutableList.of(
                    new Label("Small", 0.8)
            );
        } else if (numPixels <= 960 * 960) {
            labels = ImmutableList.of(
                    new Label("Medium", 0.8),
                    new Label("Small", 0.6)
            );
        } else {
            // Large is capped at 0.8 per axis. Medium and Small are 75% and 50% of Large, so with
            // a cap of 0.8 the factors are 0.8, 0.6 and 0.4.
            double maxFactor = ImageUtils.calcAxisFactor(numPixels, 2900000);
            double largeFactor = Math.min(0.8, maxFactor);
            labels = ImmutableList.of(
                    new Label("Large", largeFactor),
                    new Label("Medium", 0.75 * largeFactor),
                    new Label("Small", 0.50 * largeFactor)
            );
        }
        return labels;
    }

    private SizeOption getSizeOption(int actualWidth, int actualHeight, long actualSize,
                                     double axisReductionFactor, String description) {
        SizeOption ret;
        // The factor scales each side, and the size estimate scales by its square. For example,
        // 1000x800 at 0.6 gives 600x480, and a 2,000,000-byte file is estimated at 720,000 bytes.
        // Dimensions truncate toward zero.
        int width = (int) (actualWidth * axisReductionFactor);
        long size = (long) (actualSize * axisReductionFactor * axisReductionFactor);
        int height = (int) (actualHeight * axisReductionFactor);
        ret = new SizeOption(description, width, height, size, sizeFormatter);
        return ret;
    }

    private static final class Label {
        public final String label;
        public final double axisFactor;

        public Label(String label, double axisFactor) {
            this.label = label;
            this.axisFactor = axisFactor;
        }
    }

    /**
     * A class containing metadata about a size option
     */
    private static class SizeOption {
        public final int width;
        public final int height;
        public final String description;

        /**
         * The description is formatted once, here, from the estimated size, not from the real
         * resized output.
         */
        public SizeOption(String label, int width, int height, long estimatedSize, SizeFormatter sizeFormatter) {
            this.width = width;
            this.height = height;
            String estimatedSizeStr = sizeFormatter.legacyFormat(estimatedSize);
            description = String.format("%s (around %s)", label, estimatedSizeStr);
        }
    }

    /**
     * An adapter to create a widget to present a list of resizing options
     */
    public class SizesListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<SizeOption> mSizeItems;

        public SizesListAdapter(Context context, List<SizeOption> sizeItems) {
            mInflater = LayoutInflater.from(context);
            mSizeItems = sizeItems;
        }

        @Override
        public int getCount() {
            // A null list behaves as an empty one.
            return mSizeItems != null ? mSizeItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Preconditions.checkPositionIndex(position, getCount());
            return mSizeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, since the list never changes after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Preconditions.checkPositionIndex(position, getCount());

            // create the view holder
            SizeOption holder = (SizeOption) getItem(position);

            // compose the view
            View v = mInflater.inflate(R.layout.image_share_size_item, null);
            // The click listener reads this tag to find the chosen size. A fresh row is inflated
            // on every call, and convertView is not reused.
            v.setTag(holder);
            TextView sizeNameTextView = (TextView) v.findViewById(R.id.sizesListItemTextView);
            sizeNameTextView.setText(holder.description);

            // return it
            return v;
        }
    }
}
