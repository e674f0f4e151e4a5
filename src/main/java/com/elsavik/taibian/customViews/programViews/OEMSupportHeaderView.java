/*
 * Shows the image for an OEMInfo, or a placeholder panel with a message when there is none.
 * setOemInfo stores the model and calls setupViews. setupViews either shows the no-photos
 * placeholder for a null URL or hands the URL to Glide. Glide's callback then calls
 * loadImageFinished, which switches between the image and the placeholder.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hutool.core.io.FileUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.ContextVal;

public class OEMSupportHeaderView extends FrameLayout {
    private OEMInfo oemInfo;
    private ImageView imageView;
    private View emptyView;
    private TextView emptyTV;

    public OEMSupportHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    public OEMSupportHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OEMSupportHeaderView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context){
        View rootView = inflate(context, R.layout.view_support_header_view, null);
        addView(rootView);

        imageView = rootView.findViewById(R.id.image_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyTV = rootView.findViewById(R.id.empty_tv);
    }

    public void setOemInfo(OEMInfo info){
        this.oemInfo = info;
        setupViews();
    }

    /**
     * oemInfo must already be set; setOemInfo sets it just before calling this.
     */
    public void setupViews(){
        String url = oemInfo.getImageUrl();

        if(url == null){
            imageView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);

            String no_photos = getContext().getString(R.string.no_photos);
            emptyTV.setText(no_photos);
        }else{
            setImageWithUrl(url);
        }
    }

    /**
     * Joins the program destination path from ProramDataManager to img_path without adding a
     * separator, then decodes that file. Returns null when no file exists at the path.
     */
    private Bitmap getBitmap(){
        ProramDataManager mgr = ProramDataManager.getInstance();
        String path = mgr.getProgramDestinationPath();
        String fileUrl = path + oemInfo.img_path;

        Bitmap bitmap = null;
        if(FileUtil.exist(fileUrl)){
            bitmap = BitmapFactory.decodeFile(fileUrl);
        }
        return bitmap;
    }

    /**
     * Loading is asynchronous. It starts only when ContextVal's context passes the Glide validity
     * check; if it fails, the views stay as they were. Any exception thrown while starting the
     * request is swallowed and also leaves the views unchanged.
     */
    public void setImageWithUrl(String url) {
        Context context = ContextVal.getContext();
        if(!ContextVal.isValidContextForGlide(context)){
            return;
        }

        try{
            Glide.with(this.getContext()).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    loadImageFinished(resource);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    loadImageFinished(null);
                }
            });

        }catch (Exception ignored){

        }
    }

    /**
     * A null bitmap means the load failed. The image view is made INVISIBLE rather than GONE, so
     * it keeps its layout space while the placeholder shows the network failure message.
     */
    private void loadImageFinished(Bitmap bitmap){
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);

            String text = getContext().getString(R.string.loading_img_failed_check_net);
            emptyTV.setText(text);
        }
    }
}
