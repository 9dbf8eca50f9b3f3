/*
 * Supplies a fixed five-page ViewPager, inflating one layout per page and adding it straight into
 * the container, so the inflated view itself is the page key that isViewFromObject compares and
 * destroyItem removes. The page whose pos value is 3 is also wired up: a toggle button switches
 * that page's background, and six buttons are sized from PageDx scaled by the shared hScale/vScale
 * values and routed to mainFunc.OnClickBGuitarButtons with a sound resource. The shared
 * viewpagerScrolling flag is raised while each page is built.
 */
package com.pelrivex.app;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class MyPagerAdapter extends PagerAdapter {
    MainActivity.MainFunctions mainFunc = MainActivity.MainFunctions.getInstance();
    /**
     * getCount reports this value, so pos and PageDx need an entry for every position from 0 up to
     * this count minus one.
     */
    int maxpages=5;
    /**
     * Maps a pager position to a case in instantiateItem; with this identity order, position n
     * shows layout swipe(n+1).
     */
    int[] pos = new int[] {0,1,2,3,4};

    /**
     * Unscaled button widths, one row per page and one column per button number (No-1); the calls
     * in instantiateItem use row 3.
     */
    public int[][] PageDx =
            new int [][] {
                {133,133,135,135,   0,  0,  0},
                {110,105,100, 95,  90,  0,  0},
                { 88, 86, 82, 76,  74, 74,  0},
                { 85, 85, 85, 77,  76, 75,  0},
                { 70, 69, 68, 67,  66, 65, 65}
            };

    @Override
    public int getCount() {
        return maxpages;
    }

    Button Button1, Button2, Button3, Button4, Button5, Button6, Button7, StandartBtn;
    LinearLayout LL4;
    boolean StandartBtnSet = false;
    LinearLayout.LayoutParams params;

    /**
     * Width is PageDx[Page][No-1] × hScale and height is 460 × vScale, both truncated to int; e.g.
     * Page 3, No 1 and hScale 1.5 give 85 × 1.5 = 127.5, so 127 px. No must be 1..7 and Page 0..4,
     * or the array index throws.
     */
    public void SetButton(Button ButtonX, final int ButtonID, View v, final int xMp3, final int No, final int Page) {
        ButtonX = v.findViewById(ButtonID);
        ButtonX.setLayoutParams(new LinearLayout.LayoutParams((int)(PageDx[Page][No-1]*mainFunc.GetDouble("hScale")),(int)(460*mainFunc.GetDouble("vScale"))));
        ButtonX.setSoundEffectsEnabled(false);
        ButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFunc.OnClickBGuitarButtons(ButtonID, v, xMp3, No);
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        int resId = 0;
        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        try {
            // The flag is cleared again both after addView and in the catch, so it stays raised
            // only while the page is being built.
            mainFunc.SetBol("viewpagerScrolling", true);
            switch (pos[position]) {
                case 0: resId = R.layout.swipe1; break;
                case 1: resId = R.layout.swipe2; break;
                case 2: resId = R.layout.swipe3; break;
                case 3: resId = R.layout.swipe4; break;
                case 4: resId = R.layout.swipe5; break;
            }
            v = inflater.inflate(resId, null);
            if (pos[position]==3) {
                LL4 = v.findViewById(R.id.linearlayout4);
                StandartBtn = v.findViewById(R.id.standartbtn);
                params = new LinearLayout.LayoutParams((int)(240*mainFunc.GetDouble("hScale")),(int)(386*mainFunc.GetDouble("vScale")));
                // The left margin pulls the button left by half the screen width minus 456 scaled
                // pixels; e.g. ScreenWidth 1080 and hScale 1 give -(540 - 456) = -84.
                params.setMargins(-(int)((mainFunc.GetInt("ScreenWidth")/2)-456*mainFunc.GetDouble("hScale")),-(int)(60*mainFunc.GetDouble("hScale")),0,0);
                StandartBtn.setLayoutParams(params);
                StandartBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // StandartBtnSet records which of the two backgrounds LL4 currently shows;
                        // each click flips it and swaps the drawable.
                        if(StandartBtnSet){
                            StandartBtnSet=false;
                            LL4.setBackgroundResource(R.drawable.guitar6_back);
                        }else {
                            StandartBtnSet=true;
                            LL4.setBackgroundResource(R.drawable.guitar6_back_open);
                        }
                    }
                });
                SetButton(Button1, R.id.button16, v, R.raw.guitar2, 1, 3);
                SetButton(Button2, R.id.button17, v, R.raw.guitar3, 2, 3);
                SetButton(Button3, R.id.button18, v, R.raw.guitar4, 3, 3);
                SetButton(Button4, R.id.button19, v, R.raw.guitar5, 4, 3);
                SetButton(Button5, R.id.button20, v, R.raw.guitar6, 5, 3);
                SetButton(Button6, R.id.button21, v, R.raw.guitar7, 6, 3);
            };
            // Index 0 places the new page first among the container's children; the same view is
            // returned as the page key.
            collection.addView(v, 0);
            mainFunc.SetBol("viewpagerScrolling", false);
        } catch (Exception e) {
            mainFunc.SetBol("viewpagerScrolling", false);
            // Any failure while inflating or wiring the page yields null instead of a page.
            return null;
        }
        return v;
    }

    public boolean onTouchEvent(MotionEvent event){
        if(onTouchEvent(event));
        return false;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the key.
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved, so nothing is restored when the pager is recreated.
        return null;
    }

}
