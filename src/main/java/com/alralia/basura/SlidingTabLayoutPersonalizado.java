package com.alralia.basura;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.psapp_bodyfactory.R;

/**
 * Horizontally scrolling tab strip bound to a ViewPager.
 */
public class SlidingTabLayoutPersonalizado extends HorizontalScrollView {

	
	/**
	 * Allows complete control over the colors drawn in the tab layout. Set with
	 * {@link #setCustomTabColorizer(TabColorizer)}.
	 */
	public interface TabColorizer {
		/**
		 * @return return the color of the indicator used when {@code position}
		 *         is selected.
		 */
		int getIndicatorColor(int position);

		/**
		 * @return return the color of the divider drawn to the right of
		 *         {@code position}.
		 */
		int getDividerColor(int position);

	}

	private int tabLayoutResId;
	private int tabTitleResId;

	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Defaults: two tabs share the screen width and are sized evenly.
	 */
	private int tabsPerPage = 2;
	private boolean distributeEvenly = true;

	private final TabStrip tabStrip;
	private final int selectedIndicatorColor;
	
	private int lastScrollX;
	private int tabPadding;

	public SlidingTabLayoutPersonalizado(Context context) {
		this(context, null);
	}

	public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		
		// 24dp in pixels, e.g. 48 px at density 2.0.
		tabPadding = (int)(24 * getResources().getDisplayMetrics().density);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The cast needs an Activity context, and the theme must define colorPrincipal for the
		// colour lookup.
		TypedValue typedValue = new TypedValue();
        ((Activity) context).getTheme().resolveAttribute(R.attr.colorPrincipal, typedValue, true);
        selectedIndicatorColor = context.getResources().getColor(typedValue.resourceId);
	}

	/**
	 * Keeps the strip in step with the pager, then forwards every call to pageChangeListener if
	 * one is set.
	 */
	private class InternalPageListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageSelected(int position) {
			if (scrollState == ViewPager.SCROLL_STATE_IDLE)
			{
				// Acts only when the pager is idle; while it scrolls, the offset callback already
				// positions the strip.
				tabStrip.onViewPagerPageChanged(position, 0);
				scrollToTab(position, 0);
			}

			if (pageChangeListener != null)
				pageChangeListener.onPageSelected(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabCount = tabStrip.getChildCount();
			// Ignores positions outside the strip, e.g. before tabs are added.
			if (tabCount == 0 || position < 0 || position >= tabCount)
				return;

			tabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			int selectedWidth = (selectedTitle != null) ? selectedTitle.getWidth() : 0;
			View nextTitle = tabStrip.getChildAt(position + 1);
			// Moves by half the combined widths of this tab and the next, e.g. widths 100 and 120
			// at offset 0.5 give 55 px.
			int extraOffset = (int)((selectedWidth + ((nextTitle != null) ? nextTitle.getWidth() : 0)) * positionOffset * .5f);
			
			scrollToTab(position, extraOffset);

			if (pageChangeListener != null)
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Stored so the one-argument callback can tell whether the pager is idle.
			scrollState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-centres the strip on the pager's current page each time the view is attached.
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Centres the tab: its left edge plus offset, minus half this view's width, plus half the
	 * tab's width.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabCount = tabStrip.getChildCount();
		if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		// A tab with no measured width has not been laid out yet, so its position is not used.
		if (selectedChild != null && selectedChild.getMeasuredWidth() != 0)
		{
			int targetScrollX = selectedChild.getLeft() + positionOffset - (getWidth() / 2);
			targetScrollX += selectedChild.getWidth() / 2;

			// Skips scrollTo when the target equals the last one applied.
			if (targetScrollX != lastScrollX)
			{
				scrollTo(targetScrollX, 0);
				lastScrollX = targetScrollX;
			}
		}
	}

	/**
	 * Sets the associated view pager. Note that the assumption here is that the
	 * pager content (number of tabs and tab titles) does not change after this
	 * call has been made.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Removes old tabs first so repeated calls don't duplicate them.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// Takes over the pager's listener; other code should register through
			// setOnPageChangeListener on this view.
			viewPager.setOnPageChangeListener(new InternalPageListener());
			populateTabStrip();
		}
	}

	/**
	 * Set the {@link TabColorizer} to be used when colorizing the tabs.
	 * 
	 * @param tabColorizer
	 *            - the {@link TabColorizer} to be used
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Sets the colors to be used for tab dividers. These will be used in
	 * preference to the
	 * either the <code>colors</code> passed in the constructor, or to the
	 * default colors.
	 * 
	 * @param colors
	 *            - the colors in which the dividers will be drawn
	 */
	public void setDividerColors(int... colors) {
		tabStrip.setDividerColors(colors);
	}

	/**
	 * Tabs sharing the screen width when distributing evenly; used as a divisor, so it must not be
	 * 0.
	 */
	public void setMenusEnUnaSolaPagina(int tabsPerPage) {
		this.tabsPerPage = tabsPerPage;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	/**
	 * Sets the colors to be used for the tab selection indicator line. These
	 * will be used in preference to the
	 * either the <code>colors</code> passed in the constructor, or to the
	 * default colors.
	 * 
	 * @param colors
	 *            - the colors in which the selection indicator line will be
	 *            drawn
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	protected TextView createDefaultTabView(Context context)
	{
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTypeface(Typeface.DEFAULT_BOLD);

		// Each tab gets an equal share of the screen width, e.g. 1080 px over 2 tabs gives 540 px.
		if (distributeEvenly)
		{
		    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    final Display display = windowManager.getDefaultDisplay();
		    Point size = new Point();
		    // Display.getSize exists from API 13; older devices use the width and height getters.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		        display.getSize(size);
		    }
		    else
		    {
		        size.set(display.getWidth(), display.getHeight());
		    }
			
			textView.setWidth((size.x/tabsPerPage));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// If we're running on Honeycomb or newer, then we can use the
			// Theme's
			// selectableItemBackground to ensure that the View has a pressed
			// state
			TypedValue outValue = new TypedValue();
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			textView.setBackgroundResource(outValue.resourceId);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// If we're running on ICS or newer, enable all-caps to match the
			// Action Bar tab style
			textView.setAllCaps(true);
		}

		// 16dp padding on all sides, e.g. 32 px at density 2.0.
		int padding = (int)(16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}
	
	private ViewPager viewPager;

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			View tabView = null;
			TextView tabTitleView = null;

			// A custom layout is inflated only when tabLayoutResId is non-zero; otherwise the
			// default TextView is built.
			if (tabLayoutResId != 0)
			{
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			// Uses the tab itself as the title when it is a TextView.
			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			// Every title gets the theme's colorPrincipal, selected or not.
			tabTitleView.setTextColor(selectedIndicatorColor);
			
			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	/**
	 * Finds the tapped view's index in the strip and selects that page; views not in the strip are
	 * ignored.
	 */
	private class TabClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			for (int i = 0; i < tabStrip.getChildCount(); i++)
			{
				if (v == tabStrip.getChildAt(i))
				{
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}


	/** The row of tabs: draws the selected tab's indicator line and the dividers between tabs. */
	private static class TabStrip extends android.widget.LinearLayout {
		private final android.graphics.Paint paint = new android.graphics.Paint();
		private int[] indicatorColors = {0xFF33B5E5};
		private int[] dividerColors = {0x20000000};
		private TabColorizer tabColorizer;
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		void setCustomTabColorizer(TabColorizer tabColorizer) {
			this.tabColorizer = tabColorizer;
			invalidate();
		}

		void setSelectedIndicatorColors(int... colors) {
			tabColorizer = null;
			indicatorColors = colors;
			invalidate();
		}

		void setDividerColors(int... colors) {
			tabColorizer = null;
			dividerColors = colors;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		private int indicatorColor(int position) {
			return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : indicatorColors[position % indicatorColors.length];
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			int height = getHeight();
			float density = getResources().getDisplayMetrics().density;
			View selected = getChildAt(selectedPosition);
			if (selected != null) {
				float left = selected.getLeft();
				float right = selected.getRight();
				View next = getChildAt(selectedPosition + 1);
				if (selectionOffset > 0f && next != null) {
					left += selectionOffset * (next.getLeft() - left);
					right += selectionOffset * (next.getRight() - right);
				}
				paint.setColor(indicatorColor(selectedPosition));
				canvas.drawRect(left, height - 3 * density, right, height, paint);
			}
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				paint.setColor(tabColorizer != null ? tabColorizer.getDividerColor(i) : dividerColors[i % dividerColors.length]);
				canvas.drawRect(child.getRight(), height / 4f, child.getRight() + density, height * 3 / 4f, paint);
			}
		}
	}
}
