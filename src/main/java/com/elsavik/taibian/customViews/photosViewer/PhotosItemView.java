/*
 * One page of the photo viewer. It shows an OEMInfo image in a zoomable PhotoView, or a text label
 * when there is no image or the image fails to load. setOemInfo stores the item and runs
 * setupViews, which either shows the no-photo label or starts a Glide bitmap load. Glide's
 * callback passes the bitmap, or null on failure, to loadImageFinished, which switches visibility
 * between the photo and the label.
 */
package com.elsavik.taibian.customViews.photosViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.hutool.core.io.FileUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.photoview.PhotoView;
import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.ContextVal;

public class PhotosItemView extends FrameLayout  {

    private PhotoView photoView;
    private TextView emptyTV;

    private OEMInfo oemInfo;

    public PhotosItemView(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    public PhotosItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public PhotosItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        View containerView = View.inflate(context, R.layout.view_photos_viewer_item_view, null);

        this.addView(containerView);

        this.photoView = containerView.findViewById(R.id.photo_view);
        this.emptyTV = containerView.findViewById(R.id.empty_tv);
    }

    public void setOemInfo(OEMInfo oemInfo) {
        this.oemInfo = oemInfo;

        setupViews();
    }

    public void setupViews() {

        // This dereferences oemInfo, so it must follow setOemInfo.
        String imgUrl = this.oemInfo.getImageUrl();

        if (imgUrl == null) {
            // INVISIBLE keeps the photo view's space in the layout while the label shows.
            photoView.setVisibility(INVISIBLE);
            emptyTV.setVisibility(VISIBLE);

            String  textLabel = this.getContext().getString(R.string.no_photos);

            this.emptyTV.setText(textLabel);
        }
        else {
            setImageWithUrl(imgUrl);
        }
    }

    /**
     * Builds a local file path from the program destination path plus img_path and decodes it.
     * Returns null when the file is absent, and BitmapFactory also yields null for data it cannot
     * decode.
     */
    private Bitmap getBitmap() {
        String destinationPath = ProramDataManager.getInstance().getProgramDestinationPath();
        String localPath = destinationPath + oemInfo.img_path;

        if (FileUtil.exist(localPath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            return bitmap;
        }

        return null;
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void setImageWithUrl(String url) {

        // Checks the global context from ContextVal rather than this view's own. When the check
        // fails, nothing is loaded and the views keep their current state.
        if (ContextVal.isValidContextForGlide(ContextVal.getContext())) {
            try {
                // Glide ties the request to this view's context. Exceptions thrown while starting
                // the request are dropped, which leaves the views unchanged.
                Glide.with(this.getContext())
                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                loadImageFinished(resource);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // A null bitmap leads to the failure label.
                                loadImageFinished(null);
                            }
                        });

            } catch (Exception e) {
            }
        }
    }

    private void loadImageFinished(Bitmap bitmap) {

        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);

            photoView.setVisibility(VISIBLE);
            // GONE removes the label from the layout entirely once an image is shown.
            emptyTV.setVisibility(GONE);
        }
        else {
            photoView.setVisibility(INVISIBLE);
            emptyTV.setVisibility(VISIBLE);

            String  textLabel = this.getContext().getString(R.string.loading_img_failed_check_net);

            this.emptyTV.setText(textLabel);
        }
    }
}
