/*
 * Stand-in for the foldable card layout library (not served by any registry here), written from
 * the calls the match and preference adapters make. A card holds a cover and a detail layout:
 * folded it shows the cover at the cover height, unfolded it shows the detail at twice that
 * height. The animated forms grow or shrink the detail's height and report start and end to the
 * FoldListener.
 */
package foldable.card.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FoldableCard extends LinearLayout {

    private static final long DURATION = 300;

    public interface FoldListener {
        void onUnfoldStart();
        void onUnfoldEnd();
        void onFoldStart();
        void onFoldEnd();
    }

    private View cover;
    private View detail;
    private int coverHeight;
    private boolean folded = true;
    private ValueAnimator animator;
    private FoldListener foldListener;

    public FoldableCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the cover and detail layouts into the card and shows it folded.
     */
    public void setupViews(int coverLayout, int detailLayout, int coverHeightDimen, Context context) {
        removeAllViews();
        coverHeight = context.getResources().getDimensionPixelSize(coverHeightDimen);
        LayoutInflater inflater = LayoutInflater.from(context);
        cover = inflater.inflate(coverLayout, this, false);
        detail = inflater.inflate(detailLayout, this, false);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, coverHeight));
        addView(detail, new LayoutParams(LayoutParams.MATCH_PARENT, 2 * coverHeight));
        foldWithoutAnimation();
    }

    public void setFoldListener(FoldListener listener) {
        this.foldListener = listener;
    }

    public boolean isFolded() {
        return folded;
    }

    public void foldWithoutAnimation() {
        cancelAnimation();
        folded = true;
        showFolded();
    }

    public void unfoldWithoutAnimation() {
        cancelAnimation();
        folded = false;
        showUnfolded(2 * coverHeight);
    }

    public void foldWithAnimation() {
        if (folded || detail == null) return;
        cancelAnimation();
        folded = true;
        if (foldListener != null) foldListener.onFoldStart();
        animateDetail(2 * coverHeight, coverHeight, new Runnable() {
            @Override
            public void run() {
                showFolded();
                if (foldListener != null) foldListener.onFoldEnd();
            }
        });
    }

    public void unfoldWithAnimation() {
        if (!folded || detail == null) return;
        cancelAnimation();
        folded = false;
        if (foldListener != null) foldListener.onUnfoldStart();
        showUnfolded(coverHeight);
        animateDetail(coverHeight, 2 * coverHeight, new Runnable() {
            @Override
            public void run() {
                if (foldListener != null) foldListener.onUnfoldEnd();
            }
        });
    }

    private void showFolded() {
        if (cover == null) return;
        detail.setVisibility(GONE);
        cover.setVisibility(VISIBLE);
    }

    private void showUnfolded(int detailHeight) {
        if (cover == null) return;
        cover.setVisibility(GONE);
        detail.getLayoutParams().height = detailHeight;
        detail.setVisibility(VISIBLE);
        detail.requestLayout();
    }

    private void animateDetail(int from, int to, final Runnable atEnd) {
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                detail.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                detail.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!cancelled) atEnd.run();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) animator.cancel();
    }
}
