/*
 * Routes every paging decision through one callback object: getCount asks it for the number of
 * pages, getItem asks it to build a fragment, and instantiateItem hands it each page object the
 * FragmentPagerAdapter returns, together with that page's position.
 */
package object.p2pipcam.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * FragmentPagerAdapter whose pages and page count come from its owner through the callback.
 * The callback must be set before the adapter is handed to a ViewPager.
 */
public class LuFragmentPagerAdapter extends FragmentPagerAdapter {
    private LuFragmentPagerAdapterCallback mInterface = null;

    public LuFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void setInterface(LuFragmentPagerAdapterCallback callback) {
        mInterface = callback;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mInterface.willGetItem(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass calls getItem only when the FragmentManager holds no fragment for this
        // position yet, so willInstantiateItem is the hook that also sees pages that were
        // reattached rather than rebuilt.
        Object obj = super.instantiateItem(container, position);
        if (mInterface != null) {
            mInterface.willInstantiateItem(obj, position);
        }
        return obj;
    }

    @Override
    public int getCount() {
        return mInterface == null ? 0 : mInterface.willGetCount();
    }

    public interface LuFragmentPagerAdapterCallback {
        Fragment willGetItem(int position);
        void willInstantiateItem(Object obj, int position);
        int willGetCount();
    }
}
