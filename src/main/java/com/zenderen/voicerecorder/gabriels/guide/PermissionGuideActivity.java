/*
 * Shows a two-page swipeable guide that tells the user how to exempt the app from battery
 * optimization, then opens the system settings for it. onCreate builds both pages as
 * GuidePageFragment instances and hands them to GuidePagerAdapter. A page-change listener keeps
 * the page dots, the back arrow and the action button in step with the selected page. On the first
 * page the action button moves on; on the second it tries two system settings screens in turn,
 * falls back to PermissionGuideMoreActivity, and closes this guide. Each page fragment reads its
 * index and image from its arguments and renders highlighted HTML instructions.
 */
package com.zenderen.voicerecorder.gabriels.guide;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecorderApp;
import com.zenderen.voicerecorder.gabriels.utils.ViewPagerPlayer;

import java.util.ArrayList;

import unnamed.FragmentPagerAdapterBase;

public class PermissionGuideActivity extends FragmentActivity {
    private ViewPagerPlayer pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The style is set before the layout is inflated, so the views and the theme attributes
        // read later in onPageSelected resolve against it. The three known theme values choose the
        // same style, and any other value keeps the manifest theme.
        int theme = RecorderPreference.getThemeApplication(this);
        switch (theme) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;
            case 1:
                setTheme(R.style.My_Theme_Light);
                break;
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
        }
        setContentView(R.layout.activity_permission_guide);
        ImageView finishGuide=(ImageView) findViewById(R.id.finish_guide);
        finishGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionGuideActivity.this.finish();
            }
        });
        final ImageView backGuide= (ImageView) findViewById(R.id.back_guide);
        backGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow is visible only on the second page, so it always returns to the
                // first.
                pager.setCurrentItem(0);
            }
        });
        final TextView goButton= (TextView) findViewById(R.id.tv_go_to);
        // pager is a field rather than a local so the click listeners can reach it when they run
        // after onCreate, including the back listener registered above this assignment.
        pager= (ViewPagerPlayer) findViewById(R.id.pager);
        final ImageView firstDot= (ImageView) findViewById(R.id.ic_dot_first);
        final ImageView secondDot= (ImageView) findViewById(R.id.ic_dot_second);
        // Page order matters: the fragment index 0 or 1 selects which instruction text and page
        // number it shows, and the button logic below treats item 0 and item 1 differently.
        ArrayList<Fragment> pageList=new ArrayList<>();
        pageList.add(GuidePageFragment.newInstance(0,R.drawable.guide_1));
        pageList.add(GuidePageFragment.newInstance(1,R.drawable.guide_2));
        GuidePagerAdapter adapter=new GuidePagerAdapter(getSupportFragmentManager(),pageList);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any position from 1 up counts as the last page: the back arrow is shown, the
                // button switches to the settings label, and the filled and unselected dot icons
                // swap places.
                if(position >= 1) {
                    backGuide.setVisibility(View.VISIBLE);
                    goButton.setText(R.string.bo_goto_set);
                    // The dot icons come from theme attributes, so each theme can supply its own
                    // pair; getResourceId returns 0 when the attribute is missing, which leaves
                    // the dot without an image.
                    TypedArray styledAttributes = PermissionGuideActivity.this.obtainStyledAttributes(new int[]{R.attr.IconPage});
                    int iconDark = styledAttributes.getResourceId(0, 0);
                    secondDot.setImageResource(iconDark);
                    styledAttributes = PermissionGuideActivity.this.obtainStyledAttributes(new int[]{R.attr.IconPageUnselect});
                    int iconLight = styledAttributes.getResourceId(0, 0);
                    firstDot.setImageResource(iconLight);
                }else{
                    backGuide.setVisibility(View.INVISIBLE);
                    goButton.setText(R.string.next);
                    TypedArray styledAttributes = PermissionGuideActivity.this.obtainStyledAttributes(new int[]{R.attr.IconPage});
                    int iconDark = styledAttributes.getResourceId(0, 0);
                    firstDot.setImageResource(iconDark);
                    styledAttributes = PermissionGuideActivity.this.obtainStyledAttributes(new int[]{R.attr.IconPageUnselect});
                    int iconLight = styledAttributes.getResourceId(0, 0);
                    secondDot.setImageResource(iconLight);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 only moves to page 1; only page 1 launches settings.
                switch (pager.getCurrentItem()){
                    case 0:
                        pager.setCurrentItem(1);
                        break;
                    case 1:
                        // startActivity throws when no activity handles the action, so each
                        // failure drops to the next target: the battery-optimization list, then
                        // the battery saver screen, then the in-app per-device guide. The finally
                        // block closes this guide whichever branch ran.
                        try {
                            startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
                            } catch (Exception e1) {
                                startActivity(new Intent(PermissionGuideActivity.this, PermissionGuideMoreActivity.class));
                            }
                        } finally {
                            finish();
                        }

                        break;
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with localizedContext makes getString and layout resources in
        // this screen follow the app's chosen language.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }

    /**
     * Serves the fragments built in onCreate from a fixed list, so getItem hands back the same
     * instance for a position and getCount is the list size, two here.
     */
    class GuidePagerAdapter extends FragmentPagerAdapterBase{
        private ArrayList<Fragment> pages;
        private GuidePagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> pageList) {
            super(fragmentManager);
            this.pages=pageList;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * One guide page. Its index and image resource travel in the arguments bundle, so the values
     * given to newInstance are still there if the system recreates the fragment.
     */
    public static class GuidePageFragment extends Fragment{
        public static GuidePageFragment newInstance(int position, int drawable){
            GuidePageFragment fragment=new GuidePageFragment();
            Bundle bundle=new Bundle();
            bundle.putInt("index", position);
            bundle.putInt("drawable", drawable);
            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Opening font tag that wraps highlighted words; theme 2 switches it to a different
            // color, and every other value keeps the default.
            String boderColor="<font color='#ff1844'>";
            View view =inflater.inflate(R.layout.fragment_guide,null);
            // Without arguments there is no index or image, so the bare layout is returned
            // unfilled.
            if (this.getArguments()==null){
                return view;
            }
            int index=this.getArguments().getInt("index");
            TextView pageNumberText= (TextView) view.findViewById(R.id.number_page);
            TextView titleGuide= (TextView) view.findViewById(R.id.title_guide);
            int theme = RecorderPreference.getThemeApplication(getActivity());
            switch (theme) {
                case 0:
                    boderColor = "<font color='#ff1844'>";
                    break;
                case 1:
                    boderColor = "<font color='#ff1844'>";
                    break;
                case 2:
                    boderColor = "<font color='#1e88e5'>";
                    break;
            }
            ImageView imageView= (ImageView) view.findViewById(R.id.video_content_guide);
            imageView.setImageResource(this.getArguments().getInt("drawable"));
            String origin;
            // Index 0 shows page "1" with the settings path to the battery optimization list. Any
            // other index shows "2" with the step to pick this app and mark it not optimized. The
            // font tags close after each highlighted item.
            if (index==0){
                pageNumberText.setText(String.valueOf(1));
                origin =getString(R.string.action_settings)
                        +" -> "+getString(R.string.bo_battery)+" -> "
                        +getString(R.string.bo_battery_optimization)
                        +". "+getString(R.string.bo_click)+" "+boderColor+getString(R.string.bo_all_apps)+"</font>";
            }else{
                pageNumberText.setText(String.valueOf(2));
                origin = getString(R.string.bo_find)+" "+boderColor
                        +getString(R.string.app_name)+"</font>, "+getString(R.string.bo_then)+" "
                        +boderColor+getString(R.string.bo_not_optimized)+"</font>";
            }
            // Html.fromHtml turns the font tags into colored spans, so the highlight shows in the
            // TextView instead of the raw markup.
            titleGuide.setText(Html.fromHtml(origin));
            return view;
        }
    }

}
