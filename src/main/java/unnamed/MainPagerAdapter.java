/*
 * Supplies two pager pages, the detail fragment at position 0 and the file list at 1, and returns
 * null for any other position. setPageCount changes the count the pager sees; a count of 1 leaves
 * only the detail page.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class MainPagerAdapter extends FragmentPagerAdapterBase {
    private int pageCount = 2;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return FileDetailFragment.getInstance();
        }
        if (position != 1) {
            return null;
        }
        return FileListFragment.getInstance();
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
