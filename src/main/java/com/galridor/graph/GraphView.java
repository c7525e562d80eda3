package com.galridor.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Level graph: draws the most recent points as a waveform, newest at the right edge.
 */
public class GraphView extends FrameLayout {

    /**
     * Readings to draw, oldest first. The newest that fit the width are kept.
     */
    public final List<DataPoint> points = new ArrayList<>();

    public final PlotView plotView;

    int maxAmplitude = 1;
    int waveLengthPX = 1;
    int canvasColor = Color.TRANSPARENT;
    final Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        graphPaint.setColor(Color.BLACK);
        plotView = new PlotView(context);
        addView(plotView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Amplitude drawn at full height; larger values are drawn at full height too.
     */
    public void setMaxAmplitude(int maxAmplitude) {
        this.maxAmplitude = Math.max(1, maxAmplitude);
    }

    public void setCanvasColor(int canvasColor) {
        this.canvasColor = canvasColor;
    }

    /**
     * Distance in pixels between two points.
     */
    public void setWaveLengthPX(int waveLengthPX) {
        this.waveLengthPX = Math.max(1, waveLengthPX);
        graphPaint.setStrokeWidth(Math.max(1f, this.waveLengthPX / 3f));
    }

    public void setGraphColor(int graphColor) {
        graphPaint.setColor(graphColor);
    }

    /**
     * The view the waveform is drawn on. It draws only between start and stop.
     */
    public class PlotView extends View {

        /**
         * Time in ms of the last point added (the feeder adds at most one every 100 ms).
         */
        public long lastUpdateTime;

        boolean plotting;

        PlotView(Context context) {
            super(context);
        }

        public void start() {
            plotting = true;
            postInvalidate();
        }

        public void stop() {
            stopPlotting();
        }

        public void stopPlotting() {
            plotting = false;
        }

        /**
         * Drops the points that no longer fit and redraws while plotting.
         */
        public void refresh() {
            int capacity = getWidth() / waveLengthPX + 1;
            if (getWidth() > 0 && points.size() > capacity) {
                points.subList(0, points.size() - capacity).clear();
            }
            if (plotting) {
                postInvalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!plotting) {
                return;
            }
            canvas.drawColor(canvasColor);
            float middle = getHeight() / 2f;
            float x = getWidth();
            // Newest point at the right edge, each older one waveLengthPX further left, drawn
            // as a bar mirrored around the middle line.
            for (int i = points.size() - 1; i >= 0 && x >= 0; i--) {
                float half = Math.min(points.get(i).value, maxAmplitude) * middle / maxAmplitude;
                canvas.drawLine(x, middle - half, x, middle + half, graphPaint);
                x -= waveLengthPX;
            }
        }
    }
}
