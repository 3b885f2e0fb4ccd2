/*
 * Keyboard view with a swipeable ViewPager of key pages above a bar holding one row of three keys.
 * KeyboardLayouts supplies the pages through setPages, and setKeys builds the bar row; each key
 * view carries its Key as the view tag, and one click listener reads it back and passes the Key to
 * the single KeyListener, normally a KeyHandler that registered itself. The PageControlView dots
 * follow the pager through a page change listener, and the left, middle and right text setters
 * relabel the bar row last built.
 */
package cn.dradeno.like3phone.widget.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.key.KeyGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyKeyboard extends LinearLayout {
    private LinearLayout currentRow;
    private KeyboardStyle style;
    private ViewPager pager;
    private PageControlView pageControl;
    private KeyboardPagerAdapter pagerAdapter;

    private LinearLayout controlBar;

    /**
     * The three bar keys from the last accepted setKeys; empty until then, which keeps setKeyText
     * from touching the still-null currentRow.
     */
    private List<Key> keys;
    /**
     * Starts empty so the adapter reports zero pages before setPages runs.
     */
    private List<KeyGroup> pages = Collections.emptyList();

    public interface KeyListener {

        void onKey(MyKeyboard keyboard, Key key);

    }

    public KeyListener keyListener;
    private Context context;

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * Runs from the constructor, so the pager, page dots and control bar found in the inflated
     * item_keyboard layout exist before setPages or setKeys use them.
     */
    private void init(Context context) {
        keys = new ArrayList<Key>(3);
        style = new KeyboardStyle();
        style.keyBackground = R.drawable.keyboard_item_selector;

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.item_keyboard, null, false);
        addView(layout);

        pager = (ViewPager) findViewById(R.id.page_view);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageControl.showPages(position, pages.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerAdapter = new KeyboardPagerAdapter();
        pager.setAdapter(pagerAdapter);

        pageControl = (PageControlView) findViewById(R.id.page_control);
        controlBar = (LinearLayout) findViewById(R.id.keyboard_control_bar);
    }

    /**
     * The list is stored before the adapter is asked for its count, since getCount reads pages;
     * one page hides the dots, more shows them with page 0 focused, and notifyDataSetChanged then
     * rebuilds every page because getItemPosition returns POSITION_NONE.
     */
    void setPages(List<KeyGroup> pages) {
        this.pages = pages;
        if (pagerAdapter.getCount() <= 1) {
            pageControl.setVisibility(GONE);
        } else {
            pageControl.setVisibility(VISIBLE);
            pageControl.showPages(0, pagerAdapter.getCount());
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * A list that is null or not exactly three keys is ignored and the old row stays. Otherwise
     * the bar is emptied and a fresh row of three equal-weight keys is built, with a
     * split_line_size margin before every key but the first.
     */
    public void setKeys(List<Key> keys) {
        if (keys == null || keys.size() != 3) {
            return;
        }

        this.keys.clear();
        this.keys.addAll(keys);

        int splitLine = getResources().getDimensionPixelSize(R.dimen.split_line_size);
        // A dialog that is shown again calls this again, so the row of the last call replaces the
        // bar's row; currentRow is the row on screen that the text setters change.
        controlBar.removeAllViews();
        currentRow = new LinearLayout(context);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowParams.setMargins(0, splitLine, 0, 0);
        currentRow.setLayoutParams(rowParams);

        // A zero colour leaves the bar's own background untouched; init never sets this colour.
        if (style.backgroundColor != 0) {
            controlBar.setBackgroundColor(style.backgroundColor);
        }

        int index = 0;
        for (Key key : keys) {
            View keyView = createKeyView(key);

            keyView.setOnClickListener(keyClickListener);

            if (style.keyBackground != 0) {
                keyView.setBackground(getResources().getDrawable(style.keyBackground));
            }

            LayoutParams params = new LayoutParams(
                    0, LayoutParams.MATCH_PARENT
            );
            if (index != 0) {
                params.setMargins(splitLine, 0, 0, 0);
            }
            params.weight = 1;

            currentRow.addView(keyView, params);
            index++;
        }

        controlBar.addView(currentRow);
    }

    /**
     * Pages are built on demand from pages; instantiateItem returns the page view itself as the
     * key object, which is why isViewFromObject compares by identity.
     */
    private class KeyboardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = buildPage(pages.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages, which
         * setPages needs because it replaces the whole list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * The group's row index is the number of keys per row, and the row count is the key count
     * divided by it with integer division, e.g. 30 keys at 10 per row give 3 rows; keys past the
     * last full row are not drawn, and the row index must be above zero.
     */
    private View buildPage(KeyGroup keyGroup) {
        List<Key> keyList = keyGroup.getKeys();
        int rowKeyCnt = keyGroup.getRowIndex();

        LinearLayout pageLayout = new LinearLayout(context);
        pageLayout.setOrientation(LinearLayout.VERTICAL);

        if (style.backgroundColor != 0) {
            pageLayout.setBackgroundColor(style.backgroundColor);
        }

        int rowCnt = keyList.size() / rowKeyCnt;

        int splitLine = getResources().getDimensionPixelSize(R.dimen.split_line_size);

        for (int i = 0; i < rowCnt; ++i) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < rowKeyCnt; ++j) {
                int keyIndex = j + i * rowKeyCnt;
                Key key = keyList.get(keyIndex);

                View keyView = createKeyView(key);

                keyView.setOnClickListener(keyClickListener);

                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                if (j != 0) {
                    params.setMargins(splitLine, 0, 0, 0);
                }
                params.weight = 1;
                row.addView(keyView, params);
            }

            // Rows share the page height equally, with a split_line_size gap above every row but
            // the first.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            if (i != 0) {
                params.setMargins(0, splitLine, 0, 0);
            }
            params.weight = 1;

            pageLayout.addView(row, params);
        }

        return pageLayout;
    }

    /**
     * A repeat count of 0 gives a text key labelled from its label resource, or from toString()
     * when that id is 0; a count of 1 gives an icon key; any other count returns null, and both
     * callers set a click listener on the result, so keys here need count 0 or 1.
     */
    private View createKeyView(Key key) {
        View keyView = null;

        if (key.getRepeatCount() == 0) {

            TextView keyText = new TextView(context);
            keyText.setGravity(Gravity.CENTER);
            keyText.setTextColor(getResources().getColor(
                    R.color.light_green_select));
            int labelRes = key.getLabelRes();
            if (labelRes != 0) {
                keyText.setText(getResources().getString(labelRes));
            } else {
                keyText.setText(key.toString());
            }
            keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_24));
            keyView = keyText;
        } else if (key.getRepeatCount() == 1) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(getResources().getDrawable(key.getIconRes()));
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            keyView = iconView;
        }

        if (keyView != null) {
            keyView.setTag(key);
            if (style.keyBackground != 0) {
                Drawable drawable = getResources().getDrawable(style.keyBackground);
                keyView.setBackground(drawable);
            }
        }

        return keyView;
    }

    /**
     * Reads the Key back from the tag set in createKeyView; a view without a tag, or a keyboard
     * without a listener, does nothing.
     */
    private final OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Object keyObj = view.getTag();
            if (keyObj != null && keyListener != null) {
                Key key = (Key) keyObj;
                // keys with code 0x18 are not passed on to the listener
                if (key.getCode() != '\u0018') {
                    keyListener.onKey(MyKeyboard.this, key);
                }
            }
        }
    };

    public void setOnKeyPressListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setLeftKeyText(String string) {
        setKeyText(0, string);
    }

    public void setMiddleKeyText(String string) {
        setKeyText(1, string);
    }

    public void setRightKeyText(String string) {
        setKeyText(2, string);
    }

    /**
     * Index 0, 1 and 2 address the left, middle and right bar keys; only text keys (repeat count
     * 0) are relabelled, and the label lasts until setKeys builds a new row.
     */
    private void setKeyText(int index, String string) {
        if (index < keys.size() && keys.get(index).getRepeatCount() == 0) {
            TextView view = (TextView) currentRow.getChildAt(index);
            if (view != null) {
                view.setText(string);
            }
        }
    }
}
