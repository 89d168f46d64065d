/*
 * Shows the Asset list passed as the "images" extra in a ViewPager, one page per image, inside the
 * modal base activity.
 */
package com.valtelix.veelio;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.valtelix.veelio.adapters.ImageViewGalleryPagerAdapter;
import com.valtelix.veelio.models.general.Asset;
import com.valtelix.veelio.utils.MyModalActivity;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_imageview_gallery)
public class ImageViewGalleryActivity extends MyModalActivity {

    private List<Asset> images;

    @ViewById
    ViewPager pagerImages;


    /**
     * The base init runs first. With no extras or an empty list, no adapter is set and the pager
     * stays empty.
     */
    @Override
    @AfterViews
    protected void init() {
        super.init();

        // Get info from previous activity
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            images = extras.getParcelableArrayList("images");
        }

        if( images != null && images.size() > 0 ) {
            ImageViewGalleryPagerAdapter imagesAdapter = new ImageViewGalleryPagerAdapter(images);
            pagerImages.setAdapter(imagesAdapter);
        }
    }
}
