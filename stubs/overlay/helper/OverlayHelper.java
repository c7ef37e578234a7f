/*
 * Stand-in for the explosion overlay library (not served by any registry here), written from the
 * calls the match adapters make. with(Activity) lays a transparent overlay view over the
 * activity's window; apply(View) takes a snapshot of the view, breaks it into small squares that
 * fly apart and fade on the overlay, and shrinks and fades the view itself.
 */
package overlay.helper;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OverlayHelper extends View {

    private static final long DURATION = 1000;
    private static final int GRID = 12;

    private final List<Burst> bursts = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final int[] overlayLocation = new int[2];

    private OverlayHelper(Context context) {
        super(context);
    }

    /**
     * Adds a new overlay covering the activity's decor view.
     */
    public static OverlayHelper with(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        OverlayHelper overlay = new OverlayHelper(activity);
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Explodes the view: its snapshot scatters over the overlay while the view shrinks away.
     */
    public void apply(final View view) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(snapshot));
            int[] location = new int[2];
            view.getLocationInWindow(location);
            getLocationInWindow(overlayLocation);
            start(new Burst(snapshot, location[0] - overlayLocation[0], location[1] - overlayLocation[1]));
        }
        view.animate().setDuration(DURATION / 6).scaleX(0f).scaleY(0f).alpha(0f).start();
    }

    private void start(final Burst burst) {
        bursts.add(burst);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                burst.progress = (Float) animation.getAnimatedValue();
                if (burst.progress >= 1f) {
                    bursts.remove(burst);
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Burst burst : bursts) {
            for (Particle p : burst.particles) {
                float x = burst.left + p.x + p.dx * burst.progress;
                float y = burst.top + p.y + p.dy * burst.progress + p.size * 8 * burst.progress * burst.progress;
                paint.setColor(p.color);
                paint.setAlpha((int) (Color.alpha(p.color) * (1f - burst.progress)));
                canvas.drawRect(x, y, x + p.size, y + p.size, paint);
            }
        }
    }

    private static class Particle {
        float x, y, dx, dy, size;
        int color;
    }

    private class Burst {
        final int left, top;
        final List<Particle> particles = new ArrayList<>();
        float progress;

        Burst(Bitmap snapshot, int left, int top) {
            this.left = left;
            this.top = top;
            float cellW = snapshot.getWidth() / (float) GRID;
            float cellH = snapshot.getHeight() / (float) GRID;
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    Particle p = new Particle();
                    p.x = i * cellW;
                    p.y = j * cellH;
                    p.size = Math.max(2f, Math.min(cellW, cellH));
                    p.color = snapshot.getPixel((int) (p.x + cellW / 2), (int) (p.y + cellH / 2));
                    p.dx = (random.nextFloat() - 0.5f) * snapshot.getWidth();
                    p.dy = (random.nextFloat() - 0.5f) * snapshot.getHeight();
                    particles.add(p);
                }
            }
            snapshot.recycle();
        }
    }
}
