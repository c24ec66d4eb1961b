/*
 * Turns a list of Category values into RecyclerView rows: onCreateViewHolder inflates
 * item_category and keeps its text view in a ViewHolder, onBindViewHolder fills that view by
 * position, and getItemCount reads the list's size at call time. The adapter keeps the list it is
 * given rather than a copy, so the caller must notify the adapter after changing it.
 */
package com.ma.flashsdk.GifProvider.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ma.flashsdk.GifProvider.models.Category;
import com.ma.flashsdk.R;

import java.util.ArrayList;

/**
 * Row of category names; a tap hands the category to the listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Category item);
    }

    private final ArrayList<Category> mCategories;
    private final Context mContext;
    private final OnItemClickListener mListener;

    public CategoryAdapter(ArrayList<Category> categories, Context context, OnItemClickListener listener) {
        mCategories = categories;
        mContext = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category item = mCategories.get(position);
        holder.mTextView.setText(item.getName());
        // A new click listener is set on every bind because holders are recycled; without it a
        // reused row would still report the category it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree on every scroll.
            mTextView = itemView.findViewById(R.id.textview_category);
        }
    }
}
