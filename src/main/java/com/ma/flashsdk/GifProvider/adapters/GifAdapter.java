/*
 * Shows each GifFile as an item_gif cell: onCreateViewHolder inflates the cell and keeps its image
 * view, and onBindViewHolder has Glide fetch the item's GIF URL into that view and wires the tap.
 * getItemCount reads the shared list's size each time it is asked. A click passes the bound
 * GifFile to the listener given at construction.
 */
package com.ma.flashsdk.GifProvider.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.GifProvider.models.GifFile;
import com.ma.flashsdk.R;

import java.util.ArrayList;

/**
 * Grid of GIFs or stickers. The list is shared with the activity, which appends later pages to it
 * and then calls notifyDataSetChanged.
 */
public class GifAdapter extends RecyclerView.Adapter<GifAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(GifFile item);
    }

    private final ArrayList<GifFile> mGifFiles;
    private final Context mContext;
    private final OnItemClickListener mListener;

    public GifAdapter(ArrayList<GifFile> gifFiles, Context context, OnItemClickListener listener) {
        mGifFiles = gifFiles;
        mContext = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_gif, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GifFile item = mGifFiles.get(position);
        // Glide cancels any earlier load into the same ImageView, so a recycled cell does not end
        // up showing the image of the item it held before.
        Glide.with(mContext).load(item.getGifURL()).into(holder.mImageView);
        // Set again on each bind so the tap reports the item now at this position, not the one the
        // recycled holder showed first.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGifFiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageView;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.imageview_gif);
        }
    }
}
