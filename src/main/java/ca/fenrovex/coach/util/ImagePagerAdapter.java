/*
 * Pages through SimulatorResult images in a ViewPager. Each page inflates pager_image and loads
 * the result's photoUrl with Glide, center-cropped. When there is no URL, it shows the result's
 * local drawable resource instead. The page view itself is the key object: instantiateItem returns
 * it, isViewFromObject compares by identity, and destroyItem removes it.
 */
package ca.fenrovex.coach.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.fenrovex.coach.R;
import ca.fenrovex.coach.model.SimulatorResult;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private Context mContext;
    ArrayList<SimulatorResult> mItems;

    public ImagePagerAdapter(Context context, ArrayList<SimulatorResult> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.pager_image, container, false);
        // PagerAdapter requires instantiateItem to add the page to the container itself.
        container.addView(layout);

        // Tags the page view with its position so it can be found later by position.
        layout.setTag(position);

        ImageView imageView = layout.findViewById(R.id.serverImage);

        String photoUrl = mItems.get(position).photoUrl;
        if (photoUrl != null) {
            Glide.with(mContext).load(photoUrl).centerCrop().into(imageView);
        } else {
            imageView.setImageResource(mItems.get(position).localImageResourceId);
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page shows a title.
        return "";
    }

}
