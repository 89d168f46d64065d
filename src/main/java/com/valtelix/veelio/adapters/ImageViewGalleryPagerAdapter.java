/*
 * Shows a list of assets as swipeable pages. Each page is a new ImageView that Glide fills from
 * the asset's URL; it is added to the pager's container and removed again when the pager drops it.
 */
package com.valtelix.veelio.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valtelix.veelio.R;
import com.valtelix.veelio.models.general.Asset;

import java.util.List;

/**
 * One page per image, loaded from its URL with Glide.
 */
public class ImageViewGalleryPagerAdapter extends PagerAdapter {

    /**
     * Kept as passed in. getCount and instantiateItem read it directly.
     */
    private List<Asset> images;

    public ImageViewGalleryPagerAdapter(List<Asset> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key of each page is the ImageView itself, because instantiateItem returns it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        // Cropped to fill the view; the placeholder shows until the image arrives.
        Glide.with(container.getContext())
                .load(images.get(position).getUrlImage())
                .centerCrop()
                .placeholder(R.mipmap.placeholder_room)
                .crossFade()
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
