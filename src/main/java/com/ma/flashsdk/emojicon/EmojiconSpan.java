/*
 * Draws an emoji inside text as a square drawable whose bounds are mSize by mSize. The drawable in
 * mDrawable is set in one of three ways: passed to a constructor, loaded lazily from a resource id
 * in getDrawable, or replaced later by the download that getDrawables starts. getDrawable returns
 * that shared field whenever DynamicDrawableSpan asks for the image.
 */
package com.ma.flashsdk.emojicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public class EmojiconSpan extends DynamicDrawableSpan {
    
    /**
     * This span's own drawable, set by the constructor, the resource lookup or the download.
     */
    public Drawable mDrawable=null;
    private final Context mContext;
    private final int mResourceId;
    private final int mSize;
    public EmojiconSpan(Context context,int img, int size){
        mContext = context;
        mResourceId = img;
        mSize = size;
    }

    /**
     * d must be non-null, because setBounds is called on it directly.
     */
    public EmojiconSpan(Context context,Drawable d, int img, int size){
        mContext = context;
        // Resized to this span's size.
        mDrawable=d;
        mDrawable.setBounds(0, 0, size, size);
        mSize = size;
        mResourceId = img;
    }

    @Override
    public Drawable getDrawable() {
        // The resource is looked up only while this span's drawable is null. If the lookup fails,
        // null is returned.
        if (mDrawable==null)
        {

            try {
                // A failed lookup, or a null result that makes setBounds throw, is swallowed and
                // leaves mDrawable null, so the next call tries again.
                mDrawable = mContext.getResources().getDrawable(mResourceId);
                mDrawable.setBounds(0, 0, mSize, mSize);
            }
            catch (Exception e){

            }

        }
        return mDrawable;
    }


    // Starts an asynchronous download; this span's drawable is replaced once it completes.
    public Drawable getDrawables() {
        // This call returns at once. The callback runs later, after the file has been fetched, and
        // does not touch any drawable already handed out.
        try {
            Glide.with(mContext)
                    .load("https://avatar.example/u/0000000?s=460&v=4")
                    .downloadOnly(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            Log.e("getDrawable","onResourceReady");
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath(), bmOptions);
                            // The decoded bitmap is scaled to 52 by 52 pixels, but the bounds set
                            // on the next lines stretch or shrink it to mSize when drawn.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 52, 52, true);
                            mDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                            mDrawable.setBounds(0, 0, mSize, mSize);
                        }
                    });
        } catch (Exception e) {

        }
        // The value returned is whatever mDrawable holds before the download finishes, which can
        // be null or an older drawable.
        return mDrawable;
    }

}
