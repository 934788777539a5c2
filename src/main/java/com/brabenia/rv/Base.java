/*
 * Hosts a React Native RecyclerView that takes one adapter, decorates it by list type and relays
 * adapter events to JavaScript. setAdapter attaches the adapter, hands this view to it as
 * dispatcher and records the item count; refresh, refreshOne, applyFilters and applyTheme then
 * forward to that adapter. For notification lists a decoration keeps a header view pinned in the
 * RecyclerView's parent and rebinds it as header rows scroll beneath. Rows of that list are
 * recognised through the StickyHeaderItem stored as each row view's tag.
 */
package com.brabenia.rv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class Base extends RecyclerView implements Abstract.EventDispatcher {
    private final ThemedReactContext ctx;
    /**
     * Time per inch for smooth scrolling; calculateSpeedPerPixel divides it by densityDpi, so at
     * 480 dpi a pixel costs about 0.0042 ms and a 1000 px scroll takes about 4 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 2f;
    private Abstract.RefreshableAdapter mAdapter;
    /**
     * Adapter type codes given to setAdapter; they decide which item decoration is added.
     */
    public static int Adapter_DailyRide = 1;
    public static int Adapter_Notification = 2;
    public static int Adapter_Test = 3;

    private final LinearSmoothScroller linearSmoothScroller;

    public Base(ThemedReactContext context) {
        // Wraps the React context in the ScrollbarRecyclerView style so the view is built under
        // that theme.
        super(new ContextThemeWrapper(context, R.style.ScrollbarRecyclerView));
        ctx = context;

        this.setHasFixedSize(true);

        LinearLayoutManager lm = new LinearLayoutManager(ctx);
        this.setLayoutManager(lm);
        this.setVerticalScrollBarEnabled(true);
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        this.setItemAnimator(null);

        linearSmoothScroller = new LinearSmoothScroller(ctx) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
    }

    /**
     * Only the first non-null adapter is taken; later calls return at once, so a view never
     * switches adapters. prevCount is seeded here so a later refresh(false) redraws only if the
     * count has changed since. The notification type casts the adapter to StickyHeaderInterface,
     * so that adapter must implement it.
     */
    public void setAdapter(Abstract.RefreshableAdapter adapter, int adapterType) {
        if(mAdapter!=null) return;
        if(adapter==null) return;
        mAdapter = adapter;
        super.setAdapter(adapter);
        mAdapter.setDispatcher(this);
        prevCount = mAdapter.getItemCount();
        if (adapterType == Adapter_DailyRide)
            addItemDecoration(new SpacesItemDecoration(ctx, 18));
        else if (adapterType == Adapter_Notification)
            addItemDecoration(new HeaderItemDecoration((StickyHeaderInterface) mAdapter));
    }

    /**
     * Item count at the last setAdapter or refresh; going from 10 to 12 items redraws, while 12 to
     * 12 redraws only when triggerScroll is true.
     */
    private int prevCount = 0;
    public void refresh(boolean triggerScroll) {
        if (mAdapter == null) return;
        int curcount = mAdapter.getItemCount();
        // Redraw when the item count changed or a redraw is forced
        if (curcount != prevCount || triggerScroll) {
            mAdapter.notifyDataSetChanged();
            this.requestLayout();
            smoothScrollBy(0, 1);
        }
        prevCount = curcount;
    }

    public void refreshOne(Boolean isOpen, ReadableMap config){
        if (mAdapter == null) return;
        mAdapter.updateSingleItem(isOpen,config);
    }

    @Override
    public void sendToJS(String event, WritableMap data) {
        // Events are addressed by this view's React tag, so they reach the JS component that
        // rendered it; Manager exports the event names JS can listen for.
        ctx.getJSModule(RCTEventEmitter.class).receiveEvent(
                this.getId(), event, data);
    }

    public void applyFilters(ReadableMap params) {
        if (mAdapter == null) return;
        mAdapter.applyFilters(params);
        // Filtering can change the contents without changing the count, so the redraw is forced.
        refresh(true);
    }

    public void scrollToTop() {
        RecyclerView.LayoutManager manager = this.getLayoutManager();
        if (manager == null) return;
        // The one shared smooth scroller is retargeted to the first row on every call.
        this.linearSmoothScroller.setTargetPosition(0);
        manager.startSmoothScroll(this.linearSmoothScroller);
    }

    public void applyTheme(ReadableMap theme, RecyclerView mRV) {
        // Module passes this same view as mRV; its layout manager must be a LinearLayoutManager
        // for the cast to hold.
        mAdapter.applyTheme(theme, (LinearLayoutManager) mRV.getLayoutManager());
    }

    /**
     * Gives every row the spacing on left, right and bottom but only the first row a top gap, so
     * neighbouring rows are separated by one gap rather than two.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        SpacesItemDecoration(Context context, int space) {
            // Converts dp to pixels: 18 dp at density 2.0 gives 36 px.
            this.space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, space, context.getResources().getDisplayMetrics());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = (parent.getChildLayoutPosition(view) == 0) ? space : 0;
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }

    public interface StickyHeaderInterface {
        View getHeaderView(ViewGroup parent);
        void bindHeaderData(View header, int headerPosition);
        void setDecorationInAdapter(HeaderItemDecoration decoration);
    }

    /**
     * Keeps one header view pinned above the list, filling it from the adapter and moving its top
     * edge when the next header row reaches it.
     */
    public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
        private StickyHeaderInterface mListener;
        private String TAG = HeaderItemDecoration.class.getCanonicalName();

        /**
         * Adapter position the header was last bound for; starting at -1 lets the first bind
         * through, since real positions are 0 or more.
         */
        int lastHeaderPos = -1;
        int lastItemPosition = 0;

        HeaderItemDecoration(StickyHeaderInterface listener) {
            this.mListener = listener;
            // Gives the adapter a reference to this decoration as soon as it is built.
            mListener.setDecorationInAdapter(this);
        }

        View header = null;

        /**
         * Whether the row under the header's bottom edge was a header row on the previous draw; it
         * allows one more rebind after that row has scrolled past.
         */
        boolean wasPrevElementBelowFHeaderAnHeader = false;

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            View topChild = parent.getChildAt(0);

            if (topChild == null) return;

            int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == RecyclerView.NO_POSITION) return;


            // The header is created on the first draw and added to the RecyclerView's parent,
            // which must be a ViewGroup, so it is drawn over the list rather than as a row.
            if (header == null) {
                header = mListener.getHeaderView(parent);
                ((ViewGroup) parent.getParent()).addView(header);
                header.setTop(0);
                header.bringToFront();
            }

            // Finds the row crossing the header's bottom edge; with no such row nothing moves or
            // rebinds this frame.
            View childInContact = getChildInContact(parent, header.getBottom());
            if(childInContact == null) return;


            // the view we are bundling - header or a list item
            int childInContactTop = childInContact.getTop();
            // Every row view must carry a StickyHeaderItem tag, since the tag is cast and read
            // without a check.
            StickyHeaderItem sItem = (StickyHeaderItem) childInContact.getTag();
            boolean isElementHeader = sItem.isHeader;

            // A header row below the top sets the pinned header's top to that row's top minus the
            // header height: a row at 30 px with a 50 px header gives -20.
            if (isElementHeader) {
                if (childInContactTop > 0)
                    header.setTop(childInContactTop - header.getMeasuredHeight());
                else header.setTop(0);
            } else header.setTop(0);


            // Rebinding is attempted while a header row touches the pinned header and for one draw
            // after, so the header content follows section changes.
            if (isElementHeader || wasPrevElementBelowFHeaderAnHeader){
                bindHeaderDataForItem(topChildPosition, parent);
            }

            wasPrevElementBelowFHeaderAnHeader = isElementHeader;

        }

        /**
         * Binds only when the top child's adapter position differs from the last bound one, then
         * re-measures because new data can change the header's size.
         */
        private void bindHeaderDataForItem(int topChildPosition, RecyclerView parent) {
            //if new header or just scrolled up to sticker - header
            if (lastItemPosition != topChildPosition) {
                lastItemPosition = topChildPosition;
            }

            if (lastHeaderPos != topChildPosition) {
                lastHeaderPos = topChildPosition;
                mListener.bindHeaderData(header, topChildPosition);
                fixLayoutSize(parent, header);
            }
        }

        /**
         * Scans attached children in order and returns the first whose range, top inclusive and
         * bottom exclusive, contains the contact point, or null if none does.
         */
        @Nullable
        private View getChildInContact(RecyclerView parent, int contactPoint) {
            View childInContact = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getBottom() > contactPoint) {
                    if (child.getTop() <= contactPoint) {
                        childInContact = child;
                        break;
                    }
                }
            }
            return childInContact;
        }


        /**
         * Measures the header at the RecyclerView's exact width less padding and an unbounded
         * height less padding, then lays it out at the origin so its size matches the newly bound
         * content.
         */
        private void fixLayoutSize(ViewGroup parent, View view) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
            view.measure(childWidthSpec, childHeightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }




    }

    /**
     * Row holder that stores itself as its view's tag, letting the decoration read isHeader from a
     * bare child view; isHeader is false unless the adapter sets it.
     */
    static class StickyHeaderItem extends RecyclerView.ViewHolder {
        boolean isHeader = false;
        StickyHeaderItem(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }
}
