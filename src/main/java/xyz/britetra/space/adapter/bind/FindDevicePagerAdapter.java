/*
 * Backs a ViewPager of found-box pages. instantiateItem inflates one page per position and records
 * it in itemViews. When a device is present, it tags that page's bind and exit buttons with the
 * position so onClick can pass the position to the listener. setLoading later finds pages through
 * itemViews to switch a bind button between its busy and idle look, and instantiateItem calls it
 * to start each page idle. ScaleTransformer shrinks pages as they move away from the centre.
 */
package xyz.britetra.space.adapter.bind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.BritetraBoxExtraInfo;
import xyz.britetra.space.util.AnimationUtil;

/**
 * Pager adapter with one page per found box, whether a Bluetooth device or a box on the LAN. Clicks
 * on a page's bind button or exit button go to the listener with the page position, which is read
 * from the clicked view's tag.
 */
public class FindDevicePagerAdapter extends PagerAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Elements are never cast: the adapter only reads the size, checks an entry for null and calls
     * indexOf, so any element type works here.
     */
    private List<?> devices;
    /**
     * One value for the whole list: when present, its isBind result sets the hint visibility on
     * every page; when null, every hint is invisible.
     */
    private BritetraBoxExtraInfo extraInfo;
    private OnItemClickListener itemClickListener;

    /**
     * Holds page views by pager position, so setLoading can reach a page after it is inflated.
     * Entries are added in instantiateItem.
     */
    private Map<Integer, View> itemViews = new HashMap<>();

    public FindDevicePagerAdapter(Context context, List<?> devices, BritetraBoxExtraInfo extraInfo) {
        this.context = context;
        this.devices = devices;
        this.extraInfo = extraInfo;
    }

    public FindDevicePagerAdapter(Context context, List<?> devices) {
        this(context, devices, null);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * Switches the bind button of an item between busy and idle; an index of -1 applies to all items.
     */
    public void setLoading(int index, boolean busy) {
        // A non-negative index with no inflated page, or any negative index other than -1, does
        // nothing.
        if (index >= 0 && itemViews.containsKey(index)) {
            View itemView = itemViews.get(index);
            if (itemView != null) {
                LottieAnimationView loadingAnimation = itemView.findViewById(R.id.loading_animation);
                TextView loadingContent = itemView.findViewById(R.id.loading_content);
                if (loadingAnimation != null && loadingContent != null) {
                    if (busy) {
                        loadingContent.setText(R.string.binding);
                        loadingAnimation.setVisibility(View.VISIBLE);
                        AnimationUtil.playAnimation(loadingAnimation, "loading_button.json");
                    } else {
                        AnimationUtil.cancelAnimation(loadingAnimation);
                        loadingAnimation.setVisibility(View.GONE);
                        loadingContent.setText(R.string.confirm_bind);
                    }
                }
            }
        } else if (index == -1) {
            // Every key is a non-negative position, so each recursive call takes the first branch
            // and never comes back to this loop.
            Set<Integer> keys = itemViews.keySet();
            for (int key : keys) {
                setLoading(key, busy);
            }
        }
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.britetra_device_found_item, null);
        // Registered before the range check, so even a page without a device is reachable by
        // setLoading.
        itemViews.put(position, view);

        if (devices != null && devices.size() > position) {
            Object device = devices.get(position);
            if (device != null) {
                TextView name = view.findViewById(R.id.name);
                TextView deviceHint = view.findViewById(R.id.device_hint);

                ImageButton itemExit = view.findViewById(R.id.item_exit);

                LinearLayout loadingButtonContainer = view.findViewById(R.id.loading_button_container);

                boolean isBound = false;
                if (extraInfo != null) {
                    isBound = extraInfo.isBind();
                }

                name.setText(R.string.box_name);
                deviceHint.setVisibility(isBound ? View.VISIBLE : View.INVISIBLE);

                loadingButtonContainer.setTag(position);

                // Resets the button to idle, so a page recreated at a position that was busy
                // starts with the confirm text and no animation.
                setLoading(position, false);
                loadingButtonContainer.setOnClickListener(this);

                // This branch only runs when the list holds at least one device, so the exit
                // button is shown and clickable only when there is exactly one; with two or more
                // it is hidden and made unclickable on every page.
                if (devices.size() <= 1) {
                    itemExit.setVisibility(View.VISIBLE);
                    itemExit.setTag(position);
                    itemExit.setOnClickListener(this);
                } else {
                    itemExit.setVisibility(View.INVISIBLE);
                    itemExit.setClickable(false);
                }
            }

            view.setTag(position);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        } else {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Looks the page object up in devices; a miss returns POSITION_NONE, which tells ViewPager
        // to destroy and recreate that page on the next notifyDataSetChanged.
        int index = devices == null ? -1 : devices.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Object positionTag = v.getTag();
            if (positionTag instanceof Integer) {
                int index = (int) positionTag;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, index);
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Scales each page linearly with its distance from the centre: with minScale 0.8, a page at
     * position 0 is 1.0, at 0.5 it is 1 - 0.2 * 0.5 = 0.9, and at ±1 or beyond it is 0.8.
     */
    public static class ScaleTransformer implements ViewPager.PageTransformer {
        private float minScale;

        public ScaleTransformer(float minScale) {
            this.minScale = minScale;
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            if ((position < -1) || (position > 1)) {
                page.setScaleX(minScale);
                page.setScaleY(minScale);
            } else {
                float scaleFactor = 1 - (1 - minScale) * Math.abs(position);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            }
        }
    }
}
