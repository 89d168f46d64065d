package com.valtelix.veelio.adapters;

import com.valtelix.veelio.models.general.Asset;

import java.util.ArrayList;

/**
 * The room detail's gallery: the same pages as the fullscreen gallery.
 */
public class RoomDetailPagerAdapter extends ImageViewGalleryPagerAdapter {

    public RoomDetailPagerAdapter(ArrayList<Asset> images) {
        super(images);
    }
}
