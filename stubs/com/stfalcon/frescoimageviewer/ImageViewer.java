// Stand-in for the FrescoImageViewer library (not served by any registry): a full-screen dialog
// that pages through the images of a list, starting at a given position.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageViewer {

    public static class Builder {
        private final Context context;
        private final List<Uri> images;
        private int startPosition = 0;

        public Builder(Context context, List<Uri> images) {
            this.context = context;
            this.images = images;
        }

        public Builder setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public void show() {
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // A plain ImageView with no pinch zoom, unlike the library's zoomable Fresco
                    // views. This stub also has no swipe-to-dismiss; only closing the dialog ends
                    // it.
                    ImageView image = new ImageView(context);
                    image.setImageURI(images.get(position));
                    container.addView(image);
                    return image;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition);
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
